/*
 * Holds one to-do or system notice as a serializable bean with display text, add time, read
 * status, a look target and a jump type that decides what the view button does. All six fields are
 * Strings, and the full constructor sets each of them in declaration order.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 待办和系统通知表
 * @ClassName: TbMessage 
 * @Description: TODO(待办和系统通知表) 
 *
 */
public class TbMessage implements Serializable {
	/**
	 * Fixed serialVersionUID; changing it breaks reading of instances serialized with the old
	 * value.
	 */
	private static final long serialVersionUID = -535223546541L;
	/**tmId:主键id  */
	private String tmId;
	/**tmMessage:显示出的文本  */
	private String tmMessage;
	//添加时间
	private String tmAdddate;
	//信息状态(0:未读，1:已读)
	private String tmStatus;
	/**tmLookInfo:查看界面(或参数)  */
	private String tmLookInfo;
	/**jumpType:跳转类型 [0]:关闭弹窗 [1]:跳转页面(查看按钮)  */
	private String jumpType;
	
	//无参的
	public TbMessage() {
		super();
	}

	//有参的
	public TbMessage(String tmId, String tmMessage, String tmAdddate, String tmStatus, String tmLookInfo,
			String jumpType) {
		super();
		this.tmId = tmId;
		this.tmMessage = tmMessage;
		this.tmAdddate = tmAdddate;
		this.tmStatus = tmStatus;
		this.tmLookInfo = tmLookInfo;
		this.jumpType = jumpType;
	}

	public String getTmId() {
		return tmId;
	}

	public void setTmId(String tmId) {
		this.tmId = tmId;
	}

	public String getTmMessage() {
		return tmMessage;
	}

	public void setTmMessage(String tmMessage) {
		this.tmMessage = tmMessage;
	}

	public String getTmAdddate() {
		return tmAdddate;
	}

	public void setTmAdddate(String tmAdddate) {
		this.tmAdddate = tmAdddate;
	}

	public String getTmStatus() {
		return tmStatus;
	}

	public void setTmStatus(String tmStatus) {
		this.tmStatus = tmStatus;
	}

	public String getTmLookInfo() {
		return tmLookInfo;
	}

	public void setTmLookInfo(String tmLookInfo) {
		this.tmLookInfo = tmLookInfo;
	}

	/**
	 * jumpType is a String code; compare it with equals, and expect null from the no-argument
	 * constructor.
	 */
	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}
	
}
