/*
 * Holds the app's fixed strings as compile-time constants: one server host value, relative
 * endpoint paths, and local cache file names. `SERVER_IP` holds a host name rather than a numeric
 * address. Almost all endpoint paths start with "/interface"; exam endpoints sit under
 * "/interface/exam" and company-name checking sits under "/reg". Every path begins with a slash,
 * so each is a suffix to join after a host, never a full address. The names ending in ".dat" are
 * bare file names with no directory, separate from the network paths. Because each field is a
 * public static final String literal, Java inlines the value into every class that reads it, so
 * changing a value means recompiling those classes too. `DEAL_LEAVE` here shares its name with a
 * constant in `BroadCast` but holds a different value, so code that uses both must qualify it with
 * its class.
 */
package com.norvevia.zdzf.constant;

/**
 * 服务器接口
 */
public class Constant {

	/**
	 * 服务器地址
	 */
	public static final String SERVER_IP = "api.host.example";

	/**
	 * 接口
	 */
	public static final String INTERFACE_API = "/interface";

	/**
	 * 登陆接口
	 */
	public static final String LOGIN_API = "/interface/login";

	/**
	 * 注册接口
	 */
	public static final String REGIST = "/interface/regist";

	/**
	 * 检测公司有效性接口
	 */
	public static final String GET_CPNAME = "/reg/checkcpname";

	/**
	 * 每日一语
	 */
	public static final String EVERY_WORD = "/interface/eword";

	/**
	 * 从服务器获取自己的梦想信息
	 */
	public static final String GET_DREAM_INFO = "/interface/getdream";
	
	/**
	 * 背景图片缓存文件的名字
	 */
	public static final String BACKGROUND_IMG = "bg_img.dat";
	
	/**
	 * 上次登录用户名的文件名
	 */
	public static final String LAST_LOGIN_NAME = "lln.dat";
	
	/**
	 * 缓存用户梦想文件的名字
	 */
	public static final String DREAM_LAST_SHOW = "dreams.dat";
	
	/**
	 * 记住密码的文件名
	 */
	public static final String REMEBER_FILE = "al.dat";
	
	/**
	 * 保存用户个人信息的文件名
	 */
	public static final String USER_INFO_FILE = "u_inf.dat";
	
	/**
	 * 保存用工作下的 所有同事的信息
	 */
	public static final String WORK_MEMBER_FILE = "work_member.dat";
	
	/**
	 * 保存用目标下的 所有成员的信息
	 */
	public static final String TARGET_MEMBER_FILE = "target_member.dat";
	
	/**
	 * 获取待办列表
	 */
	public static final String TODOLIST = "/interface/todo";

	/**
	 * 添加一条待办
	 */
	public static final String TODOADD = "/interface/todoadd";

	/**
	 * 删除一条待办
	 */
	public static final String TODODEL = "/interface/deltodo";

	/**
	 * 获取所有同事列表
	 */
	public static final String GET_ALL_WORKMATES = "/interface/findAllEmpsByCom";
	
	/**
	 * 获取岗位描述的接口
	 */
	public static final String GET_POSITIONDESP = "/interface/findPositionDespName";
	
	/**
	 * 从待办列表移动到任务
	 */
	public static final String TODO2TASK = "/interface/send2task";

	/**
	 * 创建新的指派任务
	 */
	public static final String ASSIGN_TASK_ADD = "/interface/assigntask";

	/**
	 * 获取各种请假类型
	 */
	public static final String GET_LEAVE_TYPE = "/interface/leavelist";

	/**
	 * 提交请假信息
	 */
	public static final String SUBMIT_LEAVE = "/interface/leaveadd";

	/**
	 * 我的请假记录
	 */
	public static final String GET_MINE_LEAVES = "/interface/myLeaveList";

	/**
	 * 获取一条请假详细
	 */
	public static final String GET_ONE_LEAVES = "/interface/toLeaveDetail";

	/**
	 * 提交任务
	 */
	public static final String SUBMIT_TASK = "/interface/submitask";

	/**
	 * 获取主页消息列表的接口
	 */
	public static final String GET_MESSAGE_LIST = "/interface/messagelist";

	/**
	 * 获取自己当前的任务
	 */
	public static final String MY_TASKLIST = "/interface/mytasklist";

	/**
	 * 处理请假信息
	 */
	public static final String DEAL_LEAVE = "/interface/leavexamine";

	/**
	 * 结束我的任务
	 */
	public static final String TO_CANCEL_MY_TASK = "/interface/taskover";

	/**
	 * 从主页点击进入 我的任务界面
	 */
	public static final String TO_MY_TASKLIST = "/interface/fromytask";

	/**
	 * 签到或签退的接口
	 */
	public static final String SIGN_IN_OUT = "/interface/signinout";
	
	/**
	 * 添加任务
	 */
	public static final String CREATE_TASK = "/interface/addtask";
	
	/**
	 * 获取明日任务
	 */
	public static final String GET_TOMORROW_TASK = "/interface/tomorrowtask";
	
	/**
	 * 排行榜
	 */
	public static final String SCORE_RANKING = "/interface/getRanking";

	/**
	 * 获取任务检查列表的接口
	 */
	public static final String GET_TASK_CHECKLIST = "/interface/checklist";
	
	/**
	 * 评价的接口
	 */
	public static final String ADD_CHECKRESULT = "/interface/addCheckResult";
	
	/**
	 * 任务评分的接口
	 */
	public static final String ADD_TASK_SCORE = "/interface/toTaskScore";
	
	/**
	 * 添加评分操作的接口
	 */
	public static final String ADD_SCORE_OPERAT = "/interface/addScoreOperat";
	
	/**
	 * 查看工作情况的接口
	 */
	public static final String CHECK_WORK = "/interface/checkwork";
	
	/**
	 * 获取登录用户信息
	 */
	public static final String GET_USER_INFO = "/interface/userinf";
	
	/**
	 * 获取一条目标信息
	 */
	public static final String GET_ONE_TARGET = "/interface/findOneTarget";
	
	/**
	 * 获取自己的目标列表信息
	 */
	public static final String GET_TARGET_LIST = "/interface/targetlist";
	
	/**
	 * 获取自己的任务
	 */
	public static final String GET_USER_TASK = "/interface/mytask";
	
	/**
	 * 获取全部的检查项
	 */
	public static final String GET_ALL_CHECKLIST = "/interface/checklistall";
	
	/**
	 * 获取任务具体明细
	 */
	public static final String GET_MY_TASKLIST_DETAIL = "/interface/getwork";

	/**
	 * 添加评论留言接口
	 */
	public static final String ADD_WORK_COMM = "/interface/addworkcomm";
	
	/**
	 * 获取评论留言接口
	 */
	public static final String GET_WORK_COMM = "/interface/getworkcomm";
	
	/**
	 * 从岗位待办添加任务
	 */
	public static final String ADD_TASK_FROM_POS_TODO = "/interface/addTaskFromPosTodo";
	
	/**
	 * 获取考试
	 */
	public static final String GET_EXAM = "/interface/exam/getExamine";
	
	/**
	 * 获取我的考试
	 */
	public static final String GET_MY_EXAMS = "/interface/exam/getMyExams";
	
	/**
	 * 加载考试列表
	 */
	public static final String LOAD_EXAMS = "/interface/exam/examList";
	
	/**
	 * 考试处理接口
	 */
	public static final String EXAM_DEAL = "/interface/exam/deal";
	
	/**
	 * 新建考试
	 */
	public static final String ADD_EXAM_GAME = "/interface/exam/addgame";
	
	/**
	 * 新建考试目标
	 */
	public static final String ADD_EXAM_GOODS = "/interface/exam/addgoods";
	
	/**
	 * 新建考试淘汰
	 */
	public static final String ADD_EXAM_WIPEOUT = "/interface/exam/addwipeout";
	
	/**
	 * 处理目标
	 */
	public static final String TARGET_DEAL = "/interface/targetdeal";
	
	/**
	 * 发送信件
	 */
	public static final String SENDMAILBOX = "/interface/sendmail";
	
	/**
	 * 信件列表
	 */
	public static final String MAILBOXLIST = "/interface/mailist";
	
	/**
	 * 删除一条信件
	 */
	public static final String MAILBOXDEL = "/interface/maildel";
	
	/**
	 * 获取信件明细
	 */
	public static final String MAILBOX_DETAIL = "/interface/mailboxinfo";

	/**
	 * 处理信件
	 */
	public static final String MAILBOX_DEAL = "/interface/mailboxdeal";
	
	/**
	 * 获取处理的的信件
	 */
	public static final String MAILBOX_DEALIST = "/interface/mailboxdealist";
	
	/**
	 * 信件下派
	 */
	public static final String MAILBOX_XIAPIA = "/interface/mailboxiapai";
	
	/**
	 * Mailbox endpoint path, relative under "/interface" like the mailbox paths above it, and the
	 * only field in the class without a description.
	 */
	public static final String MAILBOX_JL = "/interface/mailboxjl";
	
}
