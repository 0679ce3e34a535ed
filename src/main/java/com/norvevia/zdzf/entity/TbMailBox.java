/*
 * Holds one mailbox message as a serializable bean: title, type, background, content and
 * attachments, sender and receiver ids, the handling plan, an assessment, a status code and its
 * creation time. Below the --附加 marker sit values for display: the sender and receiver as Employee
 * objects, a readable status text, and two String flags for whether the mail can be handled and
 * whether it contains a petition. Nothing in the class ties status to statusText or empId to emp,
 * so callers must fill each pair consistently.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 邮件箱
 * @ClassName: TbMailBox 
 * @Description: TODO(邮件箱) 
 *
 */
public class TbMailBox implements Serializable {
	/**
	 * Fixed serialVersionUID; keep it unchanged while stored or transferred instances must stay
	 * readable.
	 */
	private static final long serialVersionUID = -235887431L;
	/**id:主键id  */
	private String id;
	/**title:邮件标题  */
	private String title;
	/**mailType:邮件类型（[0]:普通邮件 [1]:信访）*/
	private String mailType;
	/**background:邮件背景  */
	private String background;
	/**content:邮件内容  */
	private String content;
	/**accessories:邮件附件  */
	private String accessories;
	/**empId:发件人  */
	private String empId;
	/**receiveId:收件人  */
	private String receiveId;
	/**dealContent:处理方案  */
	private String dealContent;
	/**assess:评价[1]满意 [2]不满意 [3]一般 */
	private String assess;
	/**status:处理结果[1]已处理(发件人)[2]已受理（收件人）[3]转发(疑似舞弊)[4]转发(疑似渎职)[5]转发(疑似侵占)[6]转发(疑似挪用)[7]转发(反腐)[8]转发(经销员)*/
	private String status;
	/**createdOn:创建日期  */
	private String createdOn;
	
	
	//--附加
	/** emp:emp_id实体  */
	private Employee emp;
	/** receiver:receive_id实体  */
	private Employee receiver;
	/** statusText:处理结果名称  */
	private String statusText;
	/**canDeal:是否可以被处理 */
	private String canDeal;
	/**haveXp:是否含有信访 */
	private String haveXp;
	
	
	//无参的
	public TbMailBox() {}

	/**
	 * The seventeen parameters do not follow field order: statusText comes right after status and
	 * before createdOn, then emp, receiver, canDeal and haveXp. Positional calls must follow this
	 * signature and not the field list.
	 */
	public TbMailBox(String id, String title, String mailType, String background, String content, String accessories,
			String empId, String receiveId, String dealContent, String assess, String status, String statusText,
			String createdOn, Employee emp, Employee receiver, String canDeal, String haveXp) {
		super();
		this.id = id;
		this.title = title;
		this.mailType = mailType;
		this.background = background;
		this.content = content;
		this.accessories = accessories;
		this.empId = empId;
		this.receiveId = receiveId;
		this.dealContent = dealContent;
		this.assess = assess;
		this.status = status;
		this.statusText = statusText;
		this.createdOn = createdOn;
		this.emp = emp;
		this.receiver = receiver;
		this.canDeal = canDeal;
		this.haveXp = haveXp;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMailType() {
		return mailType;
	}

	public void setMailType(String mailType) {
		this.mailType = mailType;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAccessories() {
		return accessories;
	}

	public void setAccessories(String accessories) {
		this.accessories = accessories;
	}

	public String getEmpId() {
		return empId;
	}

	public void setEmpId(String empId) {
		this.empId = empId;
	}

	public String getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(String receiveId) {
		this.receiveId = receiveId;
	}

	public String getDealContent() {
		return dealContent;
	}

	public void setDealContent(String dealContent) {
		this.dealContent = dealContent;
	}

	public String getAssess() {
		return assess;
	}

	public void setAssess(String assess) {
		this.assess = assess;
	}

	/**
	 * status and assess are String codes, so checks against their values need equals, and an unset
	 * value is null.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public Employee getEmp() {
		return emp;
	}

	public void setEmp(Employee emp) {
		this.emp = emp;
	}

	public Employee getReceiver() {
		return receiver;
	}

	public void setReceiver(Employee receiver) {
		this.receiver = receiver;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getCanDeal() {
		return canDeal;
	}

	public void setCanDeal(String canDeal) {
		this.canDeal = canDeal;
	}

	/**
	 * haveXp and canDeal are Strings rather than booleans, so how they encode true and false is up
	 * to the code that sets them.
	 */
	public String getHaveXp() {
		return haveXp;
	}

	public void setHaveXp(String haveXp) {
		this.haveXp = haveXp;
	}
	
	
}
