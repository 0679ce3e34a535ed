package com.norvevia.zdzf.constant;

/**
 * 广播性常量集合类
 */
public class BroadCast {
	 
	
	/**
	 * 广播名称
	 */
	public static final String BROADCAST_NAME = "broadcast_name";
	
	/**
	 * 获取登录用户名的广播字符串
	 */
	public static final String LOGIN_BROADCAST = "com.norvevia.zdzf.LOGIN_USERNAME";
	
	/**
	 * 待办列表的广播字符串
	 */
	public static final String TODO_LIST = "com.norvevia.zdzf.TODO_LIST";
	
	/**
	 * 指派任务的广播字符串
	 */
	public static final String TASK_ASSIGN = "com.norvevia.zdzf.TASK_ASSIGN";
	
	/**
	 * 处理请假的广播字符串
	 */
	public static final String DEAL_LEAVE = "com.norvevia.zdzf.LEAVEDEAL";
	
	/**
	 * 请假的广播字符串
	 */
	public static final String LEAVE = "com.norvevia.zdzf.LEAVE";
	
	/**
	 * 初始化目标的广播字符串
	 */
	public static final String TARGET_POSITION = "com.norvevia.zdzf.TARGET_POSITION_BROADCAST";
	
	/**
	 * 任务的广播字符串
	 */
	public static final String TASK_BROADCAST = "com.norvevia.zdzf.TASK_BROADCAST";
	
	/**
	 * 明日任务的广播字符串
	 */
	public static final String TOMORROW_TASK_BROADCAST = "com.norvevia.zdzf.TOMORROW_TASK_BROADCAST";
	
	/**
	 * 接收新消息的广播字符串
	 */
	public static final String MESSAGE_BROADCAST = "com.norvevia.zdzf.MESSAGE_BROADCAST";
	
	/**
	 * 考试列表的广播字符串
	 */
	public static final String EXAM_LIST = "com.norvevia.zdzf.EXAM_LIST";
	
	/**
	 * 新增考试的广播字符串
	 */
	public static final String EXAM_GAME_ADD = "com.norvevia.zdzf.EXAM_GAME_ADD";
	
	/**
	 * 更新主页面未读消息的广播
	 */
	public static final String MAIN_UNREAD_MSG_COUNT = "com.norvevia.zdzf.MAIN_UNREAD_MSG";
	
	/**
	 * 任务检查列表的广播
	 */
	public static final String TASKCHECK_LIST = "com.norvevia.zdzf.TASKCHECK_LIST";
	/**
	 * 评分操作的广播
	 */
	public static final String SCORE_OPERAT = "com.norvevia.zdzf.SCORE_OPERAT";
	
	/**
	 * 通知管理者的信件详情
	 */
	public static final String MANANGER_MAILBOX_DETAIL = "com.norvevia.zdzf.MANANGER_MAILBOX_DETAIL";

	/**
	 * 信件下派的广播
	 */
	public static final String MAILBOX_XIAPAI = "com.norvevia.zdzf.MAILBOX_XIAPAI";
}
