package com.norvevia.zdzf.entity;

/**
 * 积分排名
 * @ClassName: ScoreDetail 
 * @Description: TODO(积分排名) 
 *
 */
public class ScoreDetail {
	//员工id
	private String empId;
	//员工姓名
	private String teName;
	//头像文件名
	private String tePic;
	//岗位
	private String position;
	//排名
	private String pm;
	//积分
	private String score;
	//总积分
	private String totalScore;

	public ScoreDetail() {
		super();
	}

	public ScoreDetail(String empId, String teName, String tePic, String position,
			String pm, String score, String totalScore) {
		super();
		this.empId = empId;
		this.teName = teName;
		this.tePic = tePic;
		this.position = position;
		this.pm = pm;
		this.score = score;
		this.totalScore = totalScore;
	}

	public String getEmpId() {
		return empId;
	}

	public void setEmpId(String empId) {
		this.empId = empId;
	}

	public String getTeName() {
		return teName;
	}

	public String getTePic() {
		return tePic;
	}

	public String getPosition() {
		return position;
	}

	public String getPm() {
		return pm;
	}

	public String getScore() {
		return score;
	}

	public String getTotalScore() {
		return totalScore;
	}

}
