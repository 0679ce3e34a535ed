package com.norvevia.zdzf.entity;

/**
 * 总经理信箱处理记录
 * @ClassName: TbMailBoxDeal 
 * @Description: TODO(总经理信箱处理记录) 
 *
 */
public class TbMailBoxDeal {
	//记录id
	private String id;
	//信件id
	private String mid;
	//处理人id
	private String empId;
	//处理类型
	private String dealType;
	//处理内容
	private String content;
	//处理时间
	private String createdOn;
	//处理人
	private Employee emp;

	public TbMailBoxDeal(String id, String mid, String empId, String dealType,
			String content, String createdOn, Employee emp) {
		super();
		this.id = id;
		this.mid = mid;
		this.empId = empId;
		this.dealType = dealType;
		this.content = content;
		this.createdOn = createdOn;
		this.emp = emp;
	}

	public String getDealType() {
		return dealType;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public Employee getEmp() {
		return emp;
	}

}
