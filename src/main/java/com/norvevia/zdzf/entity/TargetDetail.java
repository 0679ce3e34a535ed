/*
 * Holds one detail line of a target as a serializable bean: content, weight, standard, strategy,
 * linked position ids, score, completion text and a manager's change. Weight and score are kept as
 * Strings, so any arithmetic on them needs parsing by the caller. The five-argument constructor
 * fills only content, weight, standard, strategy and the position-id list, leaving the id,
 * pdDetails, score, completion and manager fields null.
 */
package com.norvevia.zdzf.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 明细实体类
 * @ClassName: TargetDetail 
 * @Description: TODO(明细实体类) 
 *
 */
public class TargetDetail implements Serializable{
	/**
	 * Fixed serialVersionUID; changing it breaks deserialization of instances written with the old
	 * value.
	 */
	private static final long serialVersionUID = -2323231L;
	/**明细id  */
	private String ttdId;
	//明细内容
	private String ttdContent;
	//权重
	private String ttdPercent;
	//标准
	private String ttdStandard;
	//策略
	private String ttdStrategy;
	//岗位id
	private List<String> ttdPddId;
	/**
	 * pdDetails is a single String kept beside the ttdPddId list; nothing in this class keeps the
	 * two in step.
	 */
	private String pdDetails;
	//明细分值
	private String ttdScore;
	//明细完成情况
	private String ttdDesp;
	//明细管理人修改
	private String ttdComment;
	
	
	//无参构造
	public TargetDetail() {
		super();
	}
	//有参构造
	public TargetDetail(String ttdContent, String ttdPercent, String ttdStandard, String ttdStrategy, List<String> ttdPddId) {
		super();
		this.ttdContent = ttdContent;
		this.ttdPercent = ttdPercent;
		this.ttdStandard = ttdStandard;
		this.ttdStrategy = ttdStrategy;
		// The list is stored by reference, not copied, so later changes to the caller's list show
		// through getTtdPddId, and a null argument stays null.
		this.ttdPddId = ttdPddId;
	}
	public String getTtdId() {
		return ttdId;
	}
	public void setTtdId(String ttdId) {
		this.ttdId = ttdId;
	}
	public String getTtdContent() {
		return ttdContent;
	}
	public void setTtdContent(String ttdContent) {
		this.ttdContent = ttdContent;
	}
	public String getTtdPercent() {
		return ttdPercent;
	}
	public void setTtdPercent(String ttdPercent) {
		this.ttdPercent = ttdPercent;
	}
	public String getTtdStandard() {
		return ttdStandard;
	}
	public void setTtdStandard(String ttdStandard) {
		this.ttdStandard = ttdStandard;
	}
	public String getTtdStrategy() {
		return ttdStrategy;
	}
	public void setTtdStrategy(String ttdStrategy) {
		this.ttdStrategy = ttdStrategy;
	}
	public List<String> getTtdPddId() {
		return ttdPddId;
	}
	public void setTtdPddId(List<String> ttdPddId) {
		this.ttdPddId = ttdPddId;
	}
	public String getPdDetails() {
		return pdDetails;
	}
	public void setPdDetails(String pdDetails) {
		this.pdDetails = pdDetails;
	}
	public String getTtdScore() {
		return ttdScore;
	}
	public void setTtdScore(String ttdScore) {
		this.ttdScore = ttdScore;
	}
	public String getTtdDesp() {
		return ttdDesp;
	}
	public void setTtdDesp(String ttdDesp) {
		this.ttdDesp = ttdDesp;
	}
	public String getTtdComment() {
		return ttdComment;
	}
	public void setTtdComment(String ttdComment) {
		this.ttdComment = ttdComment;
	}
	
}
