/*
 * Holds one organization node as a serializable bean, a company or a department according to
 * orgType, with its name, initials, code, leader, function, sales and agent flags, creation data
 * and status. Hierarchy is expressed only through id strings: teoTopId names the top-level company
 * and teoUpId the direct parent, and the class holds no references to parent or child objects. No
 * constructor is declared, so the implicit no-argument one leaves every field null and all values
 * arrive through the setters.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 组织维度
 * @ClassName: TbEnpOrg 
 * @Description: TODO(组织维度) 
 *
 */
public class TbEnpOrg implements Serializable {
	/**
	 * Fixed serialVersionUID so serialized instances stay compatible while the value is unchanged.
	 */
	private static final long serialVersionUID = -762342341L;
	/**teoId:主键id  */
	private String teoId;
	//组织名称
	private String teoName;
	//组织名称简拼
	private String teoNameLetter;
	//头级id(子公司id)
	private String teoTopId;
	//上级组织id
	private String teoUpId;
	//组织编码：子公司编码-部门编码
	private String teoCode;
	//负责人
	private String teoLeaderId;
	//部门职能
	private String teoFunction;
	//可否销售([0]:不可销售 [1]:可以销售)
	private String teoIsale;
	//是否有居间方(0:没有 1:有)
	private String teoAdoragent;
	//添加时间
	private String teoAddDate;
	//添加人ID
	private String teoAddPerson;
	//销售公司状态
	private String teoStatus;
	
	//--附加
	/** orgType:组织类型 [0]:公司 [1]:部门*/
	private String orgType;
	
	public String getTeoId() {
		return teoId;
	}
	public void setTeoId(String teoId) {
		this.teoId = teoId;
	}
	public String getTeoName() {
		return teoName;
	}
	public void setTeoName(String teoName) {
		this.teoName = teoName;
	}
	public String getTeoNameLetter() {
		return teoNameLetter;
	}
	public void setTeoNameLetter(String teoNameLetter) {
		this.teoNameLetter = teoNameLetter;
	}
	public String getTeoTopId() {
		return teoTopId;
	}
	public void setTeoTopId(String teoTopId) {
		this.teoTopId = teoTopId;
	}
	public String getTeoUpId() {
		return teoUpId;
	}
	public void setTeoUpId(String teoUpId) {
		this.teoUpId = teoUpId;
	}
	public String getTeoCode() {
		return teoCode;
	}
	public void setTeoCode(String teoCode) {
		this.teoCode = teoCode;
	}
	public String getTeoLeaderId() {
		return teoLeaderId;
	}
	public void setTeoLeaderId(String teoLeaderId) {
		this.teoLeaderId = teoLeaderId;
	}
	public String getTeoFunction() {
		return teoFunction;
	}
	public void setTeoFunction(String teoFunction) {
		this.teoFunction = teoFunction;
	}
	/**
	 * teoIsale and teoAdoragent hold string flags, not booleans; an unset field is null rather
	 * than either of the documented values.
	 */
	public String getTeoIsale() {
		return teoIsale;
	}
	public void setTeoIsale(String teoIsale) {
		this.teoIsale = teoIsale;
	}
	public String getTeoAdoragent() {
		return teoAdoragent;
	}
	public void setTeoAdoragent(String teoAdoragent) {
		this.teoAdoragent = teoAdoragent;
	}
	public String getTeoAddDate() {
		return teoAddDate;
	}
	public void setTeoAddDate(String teoAddDate) {
		this.teoAddDate = teoAddDate;
	}
	public String getTeoAddPerson() {
		return teoAddPerson;
	}
	public void setTeoAddPerson(String teoAddPerson) {
		this.teoAddPerson = teoAddPerson;
	}
	public String getTeoStatus() {
		return teoStatus;
	}
	public void setTeoStatus(String teoStatus) {
		this.teoStatus = teoStatus;
	}
	
	/**
	 * orgType holds a String code, so comparisons against its values need equals rather than ==,
	 * and it is null until setOrgType is called.
	 */
	public String getOrgType() {
		return orgType;
	}
	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}
	
}
