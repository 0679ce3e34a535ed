package com.norvevia.zdzf.entity;

import java.io.Serializable;

/**
 * 员工
 * @ClassName: Employee 
 * @Description: TODO(员工) 
 *
 */
public class Employee implements Serializable{
	private static final long serialVersionUID = 1L;
	//员工id
	private String teId;
	//员工姓名
	private String teName;
	//头像文件名
	private String tePic;

	public Employee(String teId, String teName, String tePic) {
		super();
		this.teId = teId;
		this.teName = teName;
		this.tePic = tePic;
	}

	public String getTeId() {
		return teId;
	}

	public String getTeName() {
		return teName;
	}

	public String getTePic() {
		return tePic;
	}

}
