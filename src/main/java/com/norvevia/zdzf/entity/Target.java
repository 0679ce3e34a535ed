/*
 * Describes one target record as a serializable bean carrying identity, type, draft or formal
 * state, review progress, year, month, owning employee, several comment and summary texts, and the
 * submitter's name and picture. Every value is a String, including codes such as type and status,
 * so callers compare them as strings with equals. The seven-argument constructor sets only id,
 * name, type, status, review state, ttComment and ttCommentManager; every other field stays null
 * until its setter is called.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 目标表
 * @ClassName: Target 
 * @Description: TODO(目标表) 
 *
 */
public class Target implements Serializable { 
	/**
	 * Changing this fixed serialVersionUID makes previously serialized Target instances fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -92382361L;
	//目标id
	private String ttId;
	//目标名称
	private String ttName;
	//目标类型(0/有权限修改]/1:[管理人员])
	private String ttType;
	//目标暂存状态(0:[草稿]/1:[正式])
	private String ttStatus;
	//目标提交审核状态([未提交]/[管理者已转发]/[已提交])
	private String ttUpExamine;
	/**年*/
	private String ttYear;
	/**月*/
	private String ttMonth;
	/**员工id*/
	private String ttEmpId;
	/**
	 * Filled by the sixth constructor argument and kept apart from the employee and manager
	 * comment fields below, so setting one of them does not touch the others.
	 */
	private String ttComment;
	/**ttCommentEmpl:员工评论 */
	private String ttCommentEmpl;
	/**ttCommentManager:管理者评论 */
	private String ttCommentManager;
	/**ttSelfSummary:个人总结 */
	private String ttSelfSummary;
	
	//提交人
	private String teName;
	//提交人头像
	private String tePic;
	
	//无参的
	public Target() {
		super();
	}

	//有参的
	public Target(String ttId, String ttName, String ttType, String ttStatus, String ttUpExamine,
			String ttComment,String ttCommentManager) {
		super();
		// Arguments map to fields by position and all are String, so swapping two of them compiles
		// without any error.
		this.ttId = ttId;
		this.ttName = ttName;
		this.ttType = ttType;
		this.ttStatus = ttStatus;
		this.ttUpExamine = ttUpExamine;
		this.ttComment = ttComment;
		this.ttCommentManager = ttCommentManager;
	}

	public String getTtId() {
		return ttId;
	}

	public void setTtId(String ttId) {
		this.ttId = ttId;
	}

	public String getTtName() {
		return ttName;
	}

	public void setTtName(String ttName) {
		this.ttName = ttName;
	}

	public String getTtType() {
		return ttType;
	}

	public void setTtType(String ttType) {
		this.ttType = ttType;
	}

	public String getTtStatus() {
		return ttStatus;
	}

	public void setTtStatus(String ttStatus) {
		this.ttStatus = ttStatus;
	}

	public String getTtYear() {
		return ttYear;
	}

	public void setTtYear(String ttYear) {
		this.ttYear = ttYear;
	}

	public String getTtMonth() {
		return ttMonth;
	}

	public void setTtMonth(String ttMonth) {
		this.ttMonth = ttMonth;
	}

	public String getTtEmpId() {
		return ttEmpId;
	}

	public void setTtEmpId(String ttEmpId) {
		this.ttEmpId = ttEmpId;
	}

	public String getTtComment() {
		return ttComment;
	}

	public void setTtComment(String ttComment) {
		this.ttComment = ttComment;
	}

	public String getTtCommentEmpl() {
		return ttCommentEmpl;
	}

	public void setTtCommentEmpl(String ttCommentEmpl) {
		this.ttCommentEmpl = ttCommentEmpl;
	}

	public String getTtSelfSummary() {
		return ttSelfSummary;
	}

	public void setTtSelfSummary(String ttSelfSummary) {
		this.ttSelfSummary = ttSelfSummary;
	}

	public String getTeName() {
		return teName;
	}

	public void setTeName(String teName) {
		this.teName = teName;
	}

	public String getTePic() {
		return tePic;
	}

	public void setTePic(String tePic) {
		this.tePic = tePic;
	}

	public String getTtUpExamine() {
		return ttUpExamine;
	}

	public void setTtUpExamine(String ttUpExamine) {
		this.ttUpExamine = ttUpExamine;
	}

	public String getTtCommentManager() {
		return ttCommentManager;
	}

	public void setTtCommentManager(String ttCommentManager) {
		this.ttCommentManager = ttCommentManager;
	}
	
}
