/*
 * Holds one leave request as a serializable bean covering the applicant, dates, length, reason,
 * watchers, type, and a two-level approval by a department leader and then a boss. Each stage
 * keeps its own result code and time, while tlIsPass holds the final outcome and tlIsBoss marks a
 * request sent on to the boss before department review finished. Every field, including dates, day
 * counts and codes, is a String, so ordering or summing them needs parsing by the caller. The
 * applicant and watcher are also carried as Employee objects beside their id strings.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 员工请假实体
 * @ClassName: TbLeave 
 * @Description: TODO(员工请假实体) 
 *
 */
public class TbLeave implements Serializable {
	/**
	 * serialVersionUID of 1 is fixed; changing it makes earlier serialized requests unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**tlId:Long主键id  */
	private String tlId;
	/**tlEmplId:员工id  */
	private String tlEmplId;
	/**tlStartDate:开始日期  */
	private String tlStartDate;
	/**tlEndDate:截止日期  */
	private String tlEndDate;
	/**tlJoinEmpl:监督人（参与员工）多个用"_"分隔  */
	private String tlJoinEmpl;
	/**tlDays:请假时长  */
	private String tlDays;
	/**tlCause:请假原因 */
	private String tlCause;
	/**tlAdddate:添加日期  */
	private String tlAdddate;
	/**tlStatus:员工申请状态[0]:已提交[1]:草稿[2]：已删除，默认0]  */
	private String tlStatus;
	/**tlIsBoss:是否被部门领导审核直接转boss[0]:不转，默认0](尚未审核完的，转Boss审批转为1)  */
	private String tlIsBoss;
	/**tlDepLeader:部门领导id  */
	private String tlDepLeader;
	/**tlDepExamineTime:部门领导审核时间  */
	private String tlDepExamineTime;
	/**tlDepExamine:部门领导审核情况[1]同意[2]驳回，默认[0]  */
	private String tlDepExamine;
	/**tlBossExamineTime:boss审核时间  */
	private String tlBossExamineTime;
	/**tlBossExamine:boss审核情况[1]同意[2]驳回，默认[0]  */
	private String tlBossExamine;
	/**tlIsPass:是否已经最终审批通过[0]默认	[1]通过	[2]驳回】  */
	private String tlIsPass;
	/**tlTypeId:"0"上次日报，“1”事假 “2”病假  */
	private String tlTypeId;
	
	/**empl:申请人实体  */
	private Employee empl;
	/**joinEmpl:被知会人  */
	private Employee joinEmpl;
	
	
	//无参的
	public TbLeave() {
		// The no-argument form leaves every field null, not at the default codes listed above; any
		// defaults come from whoever fills the bean.
		super();
	}

	//有参的
	public TbLeave(String tlId, String tlEmplId, String tlStartDate, String tlEndDate, String tlJoinEmpl, String tlDays,
			String tlCause, String tlAdddate, String tlStatus, String tlIsBoss, String tlDepLeader,
			String tlDepExamineTime, String tlDepExamine, String tlBossExamineTime, String tlBossExamine,
			String tlIsPass,String tlTypeId, Employee empl, Employee joinEmpl) {
		super();
		// All seventeen String arguments precede the two Employee objects and are assigned
		// strictly by position, so a swapped pair of codes such as tlDepExamine and tlBossExamine
		// compiles silently.
		this.tlId = tlId;
		this.tlEmplId = tlEmplId;
		this.tlStartDate = tlStartDate;
		this.tlEndDate = tlEndDate;
		this.tlJoinEmpl = tlJoinEmpl;
		this.tlDays = tlDays;
		this.tlCause = tlCause;
		this.tlAdddate = tlAdddate;
		this.tlStatus = tlStatus;
		this.tlIsBoss = tlIsBoss;
		this.tlDepLeader = tlDepLeader;
		this.tlDepExamineTime = tlDepExamineTime;
		this.tlDepExamine = tlDepExamine;
		this.tlBossExamineTime = tlBossExamineTime;
		this.tlBossExamine = tlBossExamine;
		this.tlIsPass = tlIsPass;
		this.tlTypeId = tlTypeId;
		this.empl = empl;
		this.joinEmpl = joinEmpl;
	}

	public String getTlId() {
		return tlId;
	}

	public void setTlId(String tlId) {
		this.tlId = tlId;
	}

	public String getTlEmplId() {
		return tlEmplId;
	}

	public void setTlEmplId(String tlEmplId) {
		this.tlEmplId = tlEmplId;
	}

	public String getTlStartDate() {
		return tlStartDate;
	}

	public void setTlStartDate(String tlStartDate) {
		this.tlStartDate = tlStartDate;
	}

	public String getTlEndDate() {
		return tlEndDate;
	}

	public void setTlEndDate(String tlEndDate) {
		this.tlEndDate = tlEndDate;
	}

	public String getTlJoinEmpl() {
		return tlJoinEmpl;
	}

	public void setTlJoinEmpl(String tlJoinEmpl) {
		this.tlJoinEmpl = tlJoinEmpl;
	}

	public String getTlDays() {
		return tlDays;
	}

	public void setTlDays(String tlDays) {
		this.tlDays = tlDays;
	}

	public String getTlCause() {
		return tlCause;
	}

	public void setTlCause(String tlCause) {
		this.tlCause = tlCause;
	}

	public String getTlAdddate() {
		return tlAdddate;
	}

	public void setTlAdddate(String tlAdddate) {
		this.tlAdddate = tlAdddate;
	}

	public String getTlStatus() {
		return tlStatus;
	}

	public void setTlStatus(String tlStatus) {
		this.tlStatus = tlStatus;
	}

	public String getTlIsBoss() {
		return tlIsBoss;
	}

	public void setTlIsBoss(String tlIsBoss) {
		this.tlIsBoss = tlIsBoss;
	}

	public String getTlDepLeader() {
		return tlDepLeader;
	}

	public void setTlDepLeader(String tlDepLeader) {
		this.tlDepLeader = tlDepLeader;
	}

	public String getTlDepExamineTime() {
		return tlDepExamineTime;
	}

	public void setTlDepExamineTime(String tlDepExamineTime) {
		this.tlDepExamineTime = tlDepExamineTime;
	}

	public String getTlDepExamine() {
		return tlDepExamine;
	}

	public void setTlDepExamine(String tlDepExamine) {
		this.tlDepExamine = tlDepExamine;
	}

	public String getTlBossExamineTime() {
		return tlBossExamineTime;
	}

	public void setTlBossExamineTime(String tlBossExamineTime) {
		this.tlBossExamineTime = tlBossExamineTime;
	}

	public String getTlBossExamine() {
		return tlBossExamine;
	}

	public void setTlBossExamine(String tlBossExamine) {
		this.tlBossExamine = tlBossExamine;
	}

	public String getTlIsPass() {
		return tlIsPass;
	}

	public void setTlIsPass(String tlIsPass) {
		this.tlIsPass = tlIsPass;
	}

	/**
	 * Serializing a TbLeave also serializes these Employee references, which requires Employee to
	 * be Serializable as well.
	 */
	public Employee getEmpl() {
		return empl;
	}

	public void setEmpl(Employee empl) {
		this.empl = empl;
	}

	/**
	 * joinEmpl holds a single Employee while tlJoinEmpl can list several ids joined by
	 * underscores, so this reference can stand for at most one of those ids.
	 */
	public Employee getJoinEmpl() {
		return joinEmpl;
	}

	public void setJoinEmpl(Employee joinEmpl) {
		this.joinEmpl = joinEmpl;
	}

	/**
	 * tlTypeId is the last String parameter of the full constructor, placed after tlIsPass rather
	 * than beside the other codes.
	 */
	public String getTlTypeId() {
		return tlTypeId;
	}

	public void setTlTypeId(String tlTypeId) {
		this.tlTypeId = tlTypeId;
	}
	
}
