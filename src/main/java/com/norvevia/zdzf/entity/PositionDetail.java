/*
 * Holds one position record as a serializable bean: an id, a name, a description and an Integer
 * selection flag. Values are read and written only through plain getters and setters, with no
 * validation.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 岗位详情
 * @ClassName: PositionDetail 
 * @Description: TODO(岗位详情) 
 *
 */
public class PositionDetail implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
	 * this value and the field layout stay compatible.
	 */
	private static final long serialVersionUID = -823747431L;
	//岗位id
	private String tepddId;
	//岗位名称
	private String tepddName;
	//岗位介绍
	private String tepddDesp;
	/**onSelect:选择状态*/
	private Integer onSelect;
	
	public PositionDetail() {
		super();
	}
	public PositionDetail(String tepddId, String tepddName, String tepddDesp,Integer onselect) {
		super();
		this.tepddId = tepddId;
		this.tepddName = tepddName;
		this.tepddDesp = tepddDesp;
		this.onSelect = onselect;
	}
	public String getTepddId() {
		return tepddId;
	}
	public void setTepddId(String tepddId) {
		this.tepddId = tepddId;
	}
	public String getTepddName() {
		return tepddName;
	}
	public void setTepddName(String tepddName) {
		this.tepddName = tepddName;
	}
	public String getTepddDesp() {
		return tepddDesp;
	}
	public void setTepddDesp(String tepddDesp) {
		this.tepddDesp = tepddDesp;
	}
	public Integer getOnSelect() {
		return onSelect;
	}
	public void setOnSelect(Integer onSelect) {
		this.onSelect = onSelect;
	}
	
}
