package com.norvevia.zdzf.entity;

/**
 * 待审批任务
 * @ClassName: ExamTask 
 * @Description: TODO(待审批任务) 
 *
 */
public class ExamTask {
	//任务id
	private String taskId;
	//流程实例id（含申请类型：leave/goods/wipeout/game）
	private String executionId;
	//任务名称
	private String name;
	//创建时间
	private String createTime;

	public ExamTask(String taskId, String executionId, String name, String createTime) {
		super();
		this.taskId = taskId;
		this.executionId = executionId;
		this.name = name;
		this.createTime = createTime;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getName() {
		return name;
	}

	public String getCreateTime() {
		return createTime;
	}

}
