package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 任务
 * @ClassName: Task 
 * @Description: TODO(任务) 
 *
 */
public class Task implements Serializable{
	private static final long serialVersionUID = 1L;
	//本地id
	private Long id;
	//服务器任务id(tetId)
	private Long tid;
	//执行人id
	private Long uid;
	//任务名称
	private String title;
	//状态(1:进行中 2:已完成 3:已交付 4:执行成功 5:执行失败 6:任务取消)
	private Integer status;
	//执行结果
	private String result;
	//添加日期
	private String date;
	//任务描述
	private String desc;
	//任务要求
	private String require;
	//截止时间 yyyy-MM-dd HH:mm:ss
	private String endTime;
	//开始时间
	private String startTime;
	//状态文字
	private String statusText;
	//执行人
	private String executor;
	//评价
	private String tetEvalDesp;
	//评价结果
	private String tetResultType;
	//执行人信息
	private Employee emp;

	public Task() {
		super();
	}

	public Task(Long id, Long tid, Long uid, String title, Integer status,
			String result, String date, String desc, String require,
			String endTime, String startTime, String statusText) {
		super();
		this.id = id;
		this.tid = tid;
		this.uid = uid;
		this.title = title;
		this.status = status;
		this.result = result;
		this.date = date;
		this.desc = desc;
		this.require = require;
		this.endTime = endTime;
		this.startTime = startTime;
		this.statusText = statusText;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTid() {
		return tid;
	}

	public void setTid(Long tid) {
		this.tid = tid;
	}

	public Long getUid() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDate() {
		return date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getRequire() {
		return require;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getTetEvalDesp() {
		return tetEvalDesp;
	}

	public void setTetEvalDesp(String tetEvalDesp) {
		this.tetEvalDesp = tetEvalDesp;
	}

	public String getTetResultType() {
		return tetResultType;
	}

	public void setTetResultType(String tetResultType) {
		this.tetResultType = tetResultType;
	}

	public Employee getEmp() {
		return emp;
	}

	public void setEmp(Employee emp) {
		this.emp = emp;
	}

}
