/*
 * Holds one to-do item as a serializable bean with name, content, add time, adding user and a
 * completion status, plus an Integer selection flag. The full constructor sets the six String
 * fields but not onSelect, which stays null until setOnSelect is called.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 待办实体
 * @ClassName: TbTodo 
 * @Description: TODO(待办实体) 
 *
 */
public class TbTodo implements Serializable{
	/**
	 * serialVersionUID of 1 is fixed; changing it makes earlier serialized items unreadable.
	 */
	private static final long serialVersionUID = 1L;

	// Fields
	private String ttId;
	//待办内容
	private String ttContent;
	//待办添加时间
	private String ttAddtime;
	//待办添加人
	private String ttAdduser;
	//待办名称
	private String ttName;
	//待办状态(0:未完成 1:已完成)
	private String status;
	
	//选择
	private Integer onSelect;

	// Constructors

	/** default constructor */
	public TbTodo() {
	}

	/** full constructor */
	public TbTodo(String ttId, String ttContent, String ttAddtime, String ttAdduser,
			String ttName, String status) {
		super();
		this.ttId = ttId;
		this.ttContent = ttContent;
		this.ttAddtime = ttAddtime;
		this.ttAdduser = ttAdduser;
		this.ttName = ttName;
		this.status = status;
	}

	public String getTtId() {
		return this.ttId;
	}

	public void setTtId(String ttId) {
		this.ttId = ttId;
	}

	public String getTtContent() {
		return this.ttContent;
	}

	public void setTtContent(String ttContent) {
		this.ttContent = ttContent;
	}


	public String getTtAddtime() {
		return this.ttAddtime;
	}

	public void setTtAddtime(String ttAddtime) {
		this.ttAddtime = ttAddtime;
	}

	public String getTtAdduser() {
		return this.ttAdduser;
	}

	public void setTtAdduser(String ttAdduser) {
		this.ttAdduser = ttAdduser;
	}

	public String getTtName() {
		return this.ttName;
	}

	public void setTtName(String ttName) {
		this.ttName = ttName;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the boxed Integer as is, so a caller unboxing it into an int gets a
	 * NullPointerException when it was never set.
	 */
	public Integer getOnSelect() {
		return onSelect;
	}

	public void setOnSelect(Integer onSelect) {
		this.onSelect = onSelect;
	}
	
	

}
