/*
 * Holds one work entry as a serializable bean: a Long id, the employee id, the add and work dates,
 * the weekday, a pictures value, a description and a review flag. Below the --附加 marker it also
 * carries the employee object, the selected module name and a review result for display. The
 * six-argument constructor fills only id, employee id, dates, weekday and pictures; description,
 * review fields, emp and tewModel stay null until set.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 日目表
 * @ClassName: Work 
 * @Description: TODO(日目表) 
 *
 */
public class Work implements Serializable{
	/**
	 * Fixed serialVersionUID; serializing a Work also needs Employee to be Serializable.
	 */
	private static final long serialVersionUID = -635238591L;
	/**tewId:长主键id  */
	private Long tewId;
	/**tewEmployeeId:员工id  */
	private String tewEmployeeId;
	/**addate:添加日期  */
	private String addate;
	/**tewWorkDate:工作日期  */
	private String tewWorkDate;
	/**week:星期几  */
	private String week;
	/**lookPics:查看照片  */
	private String lookPics;
	/**tewDesp:描述  */
	private String tewDesp;
	/**tewCheck:是否有审核(0没有,1有)  */
	private String tewCheck;
	//--附加
	private Employee emp;
	/** tewModel:当前选择模块的标题名称(每日工作:worklist,每周工作列表:weekworklist,每周工作内容:weekwork) */
	private String tewModel;
	/**tewCheckResult:审核结果  */
	private String tewCheckResult;
	
	//无参的
	public Work() {
		super();
	}
	
	//有参的
	public Work(Long tewId, String tewEmployeeId, String addate, String tewWorkDate,
			String week, String lookPics) {
		super();
		this.tewId = tewId;
		this.tewEmployeeId = tewEmployeeId;
		this.addate = addate;
		this.tewWorkDate = tewWorkDate;
		this.week = week;
		this.lookPics = lookPics;
	}

	/**
	 * Unlike the other ids, tewId is a Long and may be null, so unboxing it to long without a
	 * check throws NullPointerException.
	 */
	public Long getTewId() {
		return tewId;
	}

	public void setTewId(Long tewId) {
		this.tewId = tewId;
	}

	public String getTewEmployeeId() {
		return tewEmployeeId;
	}

	public void setTewEmployeeId(String tewEmployeeId) {
		this.tewEmployeeId = tewEmployeeId;
	}

	public String getAddate() {
		return addate;
	}

	public void setAddate(String addate) {
		this.addate = addate;
	}

	public String getTewWorkDate() {
		return tewWorkDate;
	}

	public void setTewWorkDate(String tewWorkDate) {
		this.tewWorkDate = tewWorkDate;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getLookPics() {
		return lookPics;
	}

	public void setLookPics(String lookPics) {
		this.lookPics = lookPics;
	}

	public String getTewDesp() {
		return tewDesp;
	}

	public void setTewDesp(String tewDesp) {
		this.tewDesp = tewDesp;
	}

	public String getTewCheck() {
		return tewCheck;
	}

	public void setTewCheck(String tewCheck) {
		this.tewCheck = tewCheck;
	}

	public Employee getEmp() {
		return emp;
	}

	public void setEmp(Employee emp) {
		this.emp = emp;
	}

	/**
	 * tewModel holds one of the module names listed above as a plain String; nothing in this class
	 * restricts it to them.
	 */
	public String getTewModel() {
		return tewModel;
	}

	public void setTewModel(String tewModel) {
		this.tewModel = tewModel;
	}

	public String getTewCheckResult() {
		return tewCheckResult;
	}

	public void setTewCheckResult(String tewCheckResult) {
		this.tewCheckResult = tewCheckResult;
	}
	
}
