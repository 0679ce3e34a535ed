/*
 * Drives the log-check, assigned-task and points-ranking screens under Robolectric against the
 * stub backend from TestSupport.server, then reads results back from that backend's Store. Each
 * test logs in, builds a screen with start or follow, acts on views by id and waits on
 * asynchronous loads through TestSupport.until, via said for toasts and row for list counts.
 * follow builds whatever screen the previous one last started, from its recorded intent, so steps
 * must run in the order the app starts screens. The Store is the shared state: tests seed rows
 * before opening screens and assert on rows afterwards.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import backend.Store;
import java.time.LocalDate;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log checks, tasks assigned to others, ranking and points. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

	/**
	 * Login of employee 2, the supervisor most cases act as; tasks it assigns are stored with
	 * tetAssignerId 2.
	 */
	private static final String LINA = "13800000002";
	/**
	 * Backend state of the current test, replaced in each setUp.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.server();
		// the ranking cases count only the points they give: which period a seed record falls in moves with today
		store.table("scores").clear();
	}

	/**
	 * setup runs the create, start and resume steps before the activity is handed back.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so the screen to follow must have
		// been started since the last follow on the same activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Matches only the latest toast; an earlier toast with the same text would still satisfy a
	 * later check, which is why some cases reset ShadowToast between two checks.
	 */
	private static void said(String toast) throws Exception {
		TestSupport.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Row i of an AutoListView, once it holds n rows. */
	private static View row(Activity a, int listId, int n, int i) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		// The count includes the AutoListView header and footer, so n data rows make n + 2;
		// waiting for the exact count also lets a case see that a page was not added twice.
		TestSupport.until(() -> list.getAdapter().getCount() == n + 2);
		// Data row i sits at adapter position i + 1, after the header; a null convert view builds
		// a fresh row view.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static void swipeRight(View row) {
		// Down, move and up events sharing one down time drag 190 pixels to the right; the cases
		// use it to reveal a row's cancel button, to_task_list_right.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 20, 0));
	}

	/** Picks colleagues by name in the WorkmateActivity the screen started, and confirms. */
	private static void pick(Activity from, String... names) throws Exception {
		TestSupport.pick(follow(from), names);
	}

	private static void date(ToTaskAssign a, int id, LocalDate d) throws Exception {
		click(a, id);
		// The field's click is expected to show the date dialog, so the latest dialog is the one
		// to fill.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		// DatePicker months are zero-based, hence the minus one above: a LocalDate in May is set
		// as month 4.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for the dialog to close keeps it from being taken as the latest dialog by the
		// next date call.
		TestSupport.until(() -> !dialog.isShowing());
	}

	private JSONObject find(String table, String key, String value) {
		return store.find(table, key, value);
	}

	@Test
	public void supervisedLogsPagedAndAllUsersLogs() throws Exception {
		// Sixteen April logs of employee 4, ids 110 to 125 dated 2024-04-10 to 2024-04-25, and one
		// log of employee 1; with the four seed logs the supervised list ends at 20 rows, so
		// employee 1's log is left out.
		for (int d = 10; d < 26; d++) {
			store.table("works").add(new JSONObject().put("tewId", String.valueOf(100 + d)).put("tewEmployeeId", "4")
					.put("tewWorkDate", "2024-04-" + d).put("tewDesp", "四月日志"));
		}
		store.table("works").add(new JSONObject().put("tewId", "200").put("tewEmployeeId", "1").put("tewWorkDate", "2024-05-09")
				.put("tewDesp", "总经理日志"));
		TestSupport.login(LINA);
		MyTaskCheckListActivity list = start(MyTaskCheckListActivity.class, new Intent());
		// Rows come newest first: the four seed logs of May fill rows 0 to 3, then row 4 + k holds
		// 2024-04-(25 - k), so row 15 is the 14th and row 19, the last, is the 10th.
		View first = row(list, R.id.checklist, 15, 0);
		assertEquals("王强", text(first, R.id.checklist_name));
		assertEquals("2024-05-08", text(first, R.id.checklist_addate));
		// Row 3 is drawn in gray, the colour a log takes once evaluated in the next case.
		assertEquals(Color.GRAY, ((TextView) row(list, R.id.checklist, 15, 3).findViewById(R.id.checklist_name)).getCurrentTextColor());
		// A failed second-page load, then a retry from the more footer, must bring the list from
		// 15 to exactly 20 rows.
		TestSupport.moreAfterAFailure(store, "/interface/checklist", list.findViewById(R.id.more), "获取管辖日志失败");
		assertEquals("2024-04-14", text(row(list, R.id.checklist, 20, 15), R.id.checklist_addate));
		assertEquals("赵敏", text(row(list, R.id.checklist, 20, 19), R.id.checklist_name));
		// A refresh drops back to the first page of 15.
		TestSupport.pull((ListView) list.findViewById(R.id.checklist));
		row(list, R.id.checklist, 15, 0);

		((ViewGroup) list.findViewById(R.id.function_menu)).getChildAt(0).performClick();
		// The first title-bar menu item starts another MyTaskCheckListActivity for every user;
		// employee 1's log of 2024-05-09, newer than each seed log, heads it.
		MyTaskCheckListActivity all = follow(list);
		assertEquals("全部用户日志", ((TextView) all.findViewById(R.id.title_name)).getText().toString());
		assertEquals("张伟", text(row(all, R.id.checklist, 15, 0), R.id.checklist_name));
	}

	@Test
	public void evaluateOpensTheNextLogThenSaysAllDone() throws Exception {
		TestSupport.login(LINA);
		MyTaskCheckListActivity list = start(MyTaskCheckListActivity.class, new Intent());
		// Data row 2 is seed log 2, written by employee 3 and not yet evaluated.
		row(list, R.id.checklist, 4, 2).performClick();
		MyTaskCheckDetail d = follow(list);
		TestSupport.until(() -> "王强".equals(text(d.getWindow().getDecorView(), R.id.checklist_detail_top_name)));
		View v = d.getWindow().getDecorView();
		assertEquals("2024-05-07", text(v, R.id.checklist_detail_top_addate));
		assertEquals("未评", text(v, R.id.checklist_detail_top_status));
		assertTrue(text(v, R.id.checklist_detail_buttom_comment).contains("回款流程"));
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.checklist_detail_items)).getChildCount());
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.checklist_detail_buttom_lpll)).getChildCount());

		((RadioButton) d.findViewById(R.id.checklist_detail_good)).setChecked(true);
		((Spinner) d.findViewById(R.id.checklist_detail_buttom_fb_sp)).setSelection(1);
		// The checked radio button and spinner position 1 end up as tewCheck 1 and tewModel 1 on
		// log 2, beside the typed text.
		type(d, R.id.checklist_detail_buttom_zd_content, "跟进及时");
		click(d, R.id.checklist_detail_buttom_submit);
		TestSupport.until(d::isFinishing);
		JSONObject w = find("works", "tewId", "2");
		assertEquals("1", w.getString("tewCheck"));
		assertEquals("1", w.getString("tewModel"));
		assertEquals("跟进及时", w.getString("tewCheckResult"));
		// The evaluation also sends employee 3, the log's author, a message pointing at log 2; the
		// latest message of that receiver is checked.
		List<JSONObject> msgs = store.where("messages", "tmReceiver", "3");
		JSONObject m = msgs.get(msgs.size() - 1);
		assertEquals("4", m.getString("jumpType"));
		assertEquals("2", m.getString("tmLookInfo"));
		// Running the main looper lets the list behind the detail redraw before row 2's colour is
		// read, now gray.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.GRAY, ((TextView) row(list, R.id.checklist, 4, 2).findViewById(R.id.checklist_name)).getCurrentTextColor());

		// Submitting started the next log to evaluate, wid 4, as well as finishing the detail.
		MyTaskCheckDetail next = follow(d);
		assertEquals("4", next.getIntent().getStringExtra("wid"));
		ViewGroup items = (ViewGroup) next.findViewById(R.id.checklist_detail_items);
		TestSupport.until(() -> items.getChildCount() == 3);
		assertEquals("整理客户资料", text(items.getChildAt(0), R.id.checklist_item_name));
		// Log 3 is marked evaluated first, so once log 4 is submitted no unevaluated log is left
		// and a toast comes instead of another screen; log 4, sent with no choice made, stores
		// tewCheck 3 and tewModel 2.
		find("works", "tewId", "3").put("tewCheck", "3");
		click(next, R.id.checklist_detail_buttom_submit);
		said("所有日志已点评！");
		assertEquals("3", find("works", "tewId", "4").getString("tewCheck"));
		assertEquals("2", find("works", "tewId", "4").getString("tewModel"));
	}

	@Test
	public void commentsOnAnEvaluatedLogAndNoEvaluatingOnesOwn() throws Exception {
		// Logs in as employee 3, the author of logs 1 and 2, and opens log 1 as a message would,
		// with from set to message.
		TestSupport.login("13800000003");
		Intent i = new Intent().putExtra("wid", "1").putExtra("from", "message");
		MyTaskCheckDetail d = start(MyTaskCheckDetail.class, i);
		ViewGroup comms = (ViewGroup) d.findViewById(R.id.my_task_checkdetail_commlist);
		TestSupport.until(() -> comms.getChildCount() == 1);
		View v = d.getWindow().getDecorView();
		assertEquals("王强（2024-05-07 10:00:00）", text(comms.getChildAt(0), R.id.mytask_checkdetail_commitem_name));
		assertEquals("表扬", text(v, R.id.checklist_detail_buttom_pj_text));
		assertEquals("拜访记录完整，继续保持。", text(v, R.id.checklist_detail_buttom_zd_text));
		// Log 1 is already evaluated, so its evaluate button is hidden while replies stay open.
		assertEquals(View.GONE, d.findViewById(R.id.checklist_detail_buttom_submit).getVisibility());

		// An empty reply is refused with a toast before anything is stored.
		click(d, R.id.my_task_checkdetail_comm_submit);
		said("请填写回复内容");
		type(d, R.id.my_task_check_detail_comm_content, "收到，谢谢");
		click(d, R.id.my_task_checkdetail_comm_submit);
		TestSupport.until(() -> comms.getChildCount() == 2);
		assertEquals("收到，谢谢", text(comms.getChildAt(1), R.id.mytask_checkdetail_commitem_content));
		// The reply becomes the second workcomms row of log 1.
		assertEquals("收到，谢谢", store.where("workcomms", "wid", "1").get(1).getString("content"));

		// Log 2 is the user's own unevaluated log: evaluate button, choice row and reply area are
		// all hidden.
		MyTaskCheckDetail own = start(MyTaskCheckDetail.class, new Intent().putExtra("wid", "2"));
		TestSupport.until(() -> "未评".equals(text(own.getWindow().getDecorView(), R.id.checklist_detail_top_status)));
		assertEquals(View.GONE, own.findViewById(R.id.checklist_detail_buttom_submit).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.checklist_detail_choose).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.my_task_checkdetail_comm).getVisibility());
	}

	@Test
	public void assignedTasksCancelOnceOnly() throws Exception {
		TestSupport.login(LINA);
		ToTaskActivity a = start(ToTaskActivity.class, new Intent());
		// Rows hold task 23 (completed), task 22 and task 21, in that order.
		View first = row(a, R.id.to_task_listview, 3, 0);
		assertEquals("回访老客户", text(first, R.id.to_task_list_item_name));
		assertEquals("执行人：王强", text(first, R.id.to_task_list_item_emp));
		assertEquals("结束时间：2024-05-09", text(first, R.id.to_task_list_item_endtime));
		assertEquals("已完成", text(first, R.id.to_task_list_item_status));

		View r = row(a, R.id.to_task_listview, 3, 2);
		View other = row(a, R.id.to_task_listview, 3, 1);
		// Both rows are swiped open; only r's cancel is confirmed, setting task 21's tetStatus to
		// 6 and relabelling r at once.
		swipeRight(r);
		swipeRight(other);
		r.findViewById(R.id.to_task_list_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		said("取消成功，请下拉刷新");
		assertEquals("6", find("tasks", "tetId", "21").getString("tetStatus"));
		assertEquals("任务取消", text(r, R.id.to_task_list_item_status));
		// reset clears the last dialog, so a null afterwards proves the button raised none once
		// the task was cancelled.
		ShadowAlertDialog.reset();
		r.findViewById(R.id.to_task_list_right).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Swiped open again, the cancelled task answers with a toast instead of a confirmation.
		swipeRight(r);
		r.findViewById(R.id.to_task_list_right).performClick();
		said("已取消的任务无法再次取消");

		// the row is reused for another task while the cancel is on its way
		ListView lv = (ListView) a.findViewById(R.id.to_task_listview);
		swipeRight(other);
		other.findViewById(R.id.to_task_list_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Adapter position 1 is data row 0, task 23, so task 22's view is rebound to the completed
		// task before the cancel reply lands.
		lv.getAdapter().getView(1, other, lv);
		said("取消成功，请下拉刷新");
		// The late reply must not relabel the reused view: it keeps task 23's status while the
		// store records task 22 as cancelled.
		assertEquals("已完成", text(other, R.id.to_task_list_item_status));
		assertEquals("6", find("tasks", "tetId", "22").getString("tetStatus"));
		lv.getAdapter().getView(1, r, lv); // the swiped row reused for a task not swiped offers no cancel
		// Resetting first means the dialog of the earlier confirm cannot make the check pass.
		ShadowAlertDialog.reset();
		r.findViewById(R.id.to_task_list_right).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Thirteen copies of task 23, ids 100 to 112, make 16 tasks; the first page shows 15 and
		// the one row added after the failed and retried page is task 21.
		for (int i = 0; i < 13; i++) {
			store.table("tasks").add(new JSONObject(find("tasks", "tetId", "23").toString()).put("tetId", String.valueOf(100 + i)));
		}
		TestSupport.pull(lv);
		row(a, R.id.to_task_listview, 15, 0);
		TestSupport.moreAfterAFailure(store, "/interface/fromytask", a.findViewById(R.id.more), "获取我下派的任务超时");
		assertEquals("整理季度销售报表", text(row(a, R.id.to_task_listview, 16, 15), R.id.to_task_list_item_name));
	}

	@Test
	public void assignATaskTheExecutorSees() throws Exception {
		TestSupport.login(LINA);
		ToTaskActivity list = start(ToTaskActivity.class, new Intent());
		((ViewGroup) list.findViewById(R.id.function_menu)).getChildAt(0).performClick();
		// The first title-bar menu item opens an empty ToTaskAssign.
		ToTaskAssign a = follow(list);
		// Validation runs in order: name, then executor, then an end date not before the start.
		click(a, R.id.to_task_assign_submit);
		said("请填写任务名称");
		type(a, R.id.to_task_assign_1_name, "拜访新客户");
		click(a, R.id.to_task_assign_submit);
		said("请选择执行人");
		click(a, R.id.to_task_assign_2);
		// peek leaves the intent queued so pick can still follow it; multiSelect 0 asks the picker
		// for one colleague.
		Intent pickIntent = shadowOf(a).peekNextStartedActivity();
		assertEquals(0, pickIntent.getIntExtra("multiSelect", 1));
		pick(a, "赵敏");
		// The picked name shows as the second child of the executor row.
		assertEquals("赵敏", ((TextView) ((ViewGroup) a.findViewById(R.id.to_task_assign_2_linear)).getChildAt(1)).getText());
		LocalDate today = LocalDate.now();
		date(a, R.id.to_task_assign_3_choosedate, today);
		// An end one day before the start is refused.
		date(a, R.id.to_task_assign_4_choosedate, today.minusDays(1));
		click(a, R.id.to_task_assign_submit);
		said("结束时间不能小于开始时间");
		date(a, R.id.to_task_assign_4_choosedate, today.plusDays(2));
		type(a, R.id.to_task_assign_desc, "带上新品资料");
		click(a, R.id.to_task_assign_submit);
		said("任务下派成功，请下拉刷新");
		assertTrue(a.isFinishing());
		JSONObject t = find("tasks", "tetName", "拜访新客户");
		// Picking employee 4 sets the executor, and the logged-in employee 2 is stored as
		// assigner.
		assertEquals("4", t.getString("tetOperId"));
		assertEquals("2", t.getString("tetAssignerId"));

		// Under employee 4's login the new task is the one row of its task list, titled with the
		// description typed above.
		TestSupport.login("zhaomin@norvevia.example");
		ActivityController<TaskActivity> mine = Robolectric.buildActivity(TaskActivity.class, new Intent()).setup();
		ListView tasks = (ListView) mine.get().findViewById(R.id.tasklist);
		TestSupport.until(() -> tasks.getAdapter().getCount() == 1);
		assertEquals("带上新品资料", text(tasks.getAdapter().getView(0, null, tasks), R.id.tv_task_title));
		mine.destroy();
	}

	@Test
	public void changeAnInProgressTask() throws Exception {
		TestSupport.login(LINA);
		ToTaskActivity list = start(ToTaskActivity.class, new Intent());
		// Row 2 is task 21, still in progress, so the form opens editable with its stored name and
		// end date.
		row(list, R.id.to_task_listview, 3, 2).performClick();
		ToTaskAssign a = follow(list);
		assertEquals("整理季度销售报表", ((EditText) a.findViewById(R.id.to_task_assign_1_name)).getText().toString());
		assertEquals("2024-05-10", ((EditText) a.findViewById(R.id.to_task_assign_4_choosedate)).getText().toString());
		type(a, R.id.to_task_assign_1_name, "整理季度及月度销售报表");
		click(a, R.id.to_task_assign_submit);
		said("任务下派成功，请下拉刷新");
		// Saving the edit keeps the executor, employee 3.
		JSONObject t = find("tasks", "tetId", "21");
		assertEquals("整理季度及月度销售报表", t.getString("tetName"));
		assertEquals("3", t.getString("tetOperId"));
	}

	@Test
	public void rateCompletedTasksOneAfterAnother() throws Exception {
		TestSupport.login(LINA);
		ToTaskActivity list = start(ToTaskActivity.class, new Intent());
		// Row 0 is task 23, completed: the form shows read-only texts, the executor's result and
		// the rating bar.
		row(list, R.id.to_task_listview, 3, 0).performClick();
		ToTaskAssign a = follow(list);
		assertEquals("回访老客户", ((TextView) a.findViewById(R.id.to_task_assign_1_text)).getText().toString());
		assertEquals("回访五家，两家追加订单", ((TextView) a.findViewById(R.id.to_task_assign_result_text)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.to_task_buttom_pj).getVisibility());
		((RadioButton) a.findViewById(R.id.to_task_good)).setChecked(true);
		type(a, R.id.sadfasdfergdfbdszgvszdgvdavdfv, "回访记录清楚");
		click(a, R.id.to_task_assign_submit);
		TestSupport.until(a::isFinishing);
		// A good rating is stored as tetResultType 2 and the typed text as tetEvalDesp.
		assertEquals("2", find("tasks", "tetId", "23").getString("tetResultType"));
		assertEquals("回访记录清楚", find("tasks", "tetId", "23").getString("tetEvalDesp"));

		// Finishing the rating started the next completed task, 22; rated normal it stores 1, and
		// with none left no further screen starts.
		ToTaskAssign next = follow(a);
		assertEquals("准备客户拜访资料", ((TextView) next.findViewById(R.id.to_task_assign_1_text)).getText().toString());
		((RadioButton) next.findViewById(R.id.to_task_normal)).setChecked(true);
		click(next, R.id.to_task_assign_submit);
		said("任务下派成功，请下拉刷新");
		assertEquals("1", find("tasks", "tetId", "22").getString("tetResultType"));
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	/**
	 * Opens the title-bar menu and clicks row item of the latest popup window's list; position 2
	 * switches the ranking period and 4 opens ScoreOperatActivity.
	 */
	private static void menu(ScoreRankingActivity r, int item) {
		((ViewGroup) r.findViewById(R.id.function_menu)).getChildAt(0).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) p.getContentView().findViewById(R.id.lv_popup_list);
		items.performItemClick(null, item, item);
	}

	/**
	 * Each record gets the next tsId, 10:00 on the given day, and operator 1.
	 */
	private void points(String teId, int score, LocalDate day) throws Exception {
		store.table("scores").add(new JSONObject().put("tsId", store.nextId("scores", "tsId")).put("teId", teId)
				.put("score", String.valueOf(score)).put("item", "测试").put("date", day + " 10:00:00").put("opId", "1"));
	}

	@Test
	public void rankingByPeriod() throws Exception {
		// Employee 2 ranks second for the year with 20 whatever today's month, since employee 3's
		// 10 is lower even when last month falls in this year.
		LocalDate today = LocalDate.now();
		points("4", 30, today);
		points("2", 20, today);
		points("3", 10, today.withDayOfMonth(1).minusMonths(1));
		TestSupport.login(LINA);
		ScoreRankingActivity r = start(ScoreRankingActivity.class, new Intent());
		// The default period lists four rows, employee 4 first with 30.
		View first = row(r, R.id.score_ranking_listview, 4, 0);
		View v = r.getWindow().getDecorView();
		assertEquals("赵敏", text(first, R.id.score_ranking_item_name));
		assertEquals("30", text(first, R.id.score_ranking_item_score));
		assertEquals("销售专员", text(first, R.id.score_ranking_item_position));
		assertEquals("李娜", text(v, R.id.score_ranking_name));
		// The total of 96 differs from the 20 points recorded, so it is not a sum over the scores
		// table that setUp emptied.
		assertEquals("总积分：96", text(v, R.id.score_ranking_totalscore));
		assertEquals("本年度排名：2", text(v, R.id.score_ranking_pm));
		assertEquals("本年度积分：20", text(v, R.id.score_ranking_lj_score));
		// New employee 7 with 50 today tops the list after a refresh, making five rows.
		store.table("employees").add(new JSONObject().put("teId", "7").put("teName", "新同事").put("tePic", "").put("teTopOrgId", "1"));
		points("7", 50, today);
		TestSupport.pull((ListView) r.findViewById(R.id.score_ranking_listview));
		assertEquals("新同事", text(row(r, R.id.score_ranking_listview, 5, 0), R.id.score_ranking_item_name));

		// A refresh started before the new period's rows arrive must still end on that period:
		// employee 2 ranks third with 0, and employee 3, whose only points fall last month, comes
		// first.
		menu(r, 2);
		TestSupport.pull((ListView) r.findViewById(R.id.score_ranking_listview)); // before the new period's rows arrive
		TestSupport.until(() -> "上月排行排名：3".equals(text(v, R.id.score_ranking_pm)));
		assertEquals("上月排行积分：0", text(v, R.id.score_ranking_lj_score));
		assertEquals("王强", text(row(r, R.id.score_ranking_listview, 5, 0), R.id.score_ranking_item_name));
	}

	@Test
	public void loadMoreShowsEveryRowOnce() throws Exception {
		// Employee 2 gets 200 and forty new employees 100 down to 61, so 44 rows rank employee 2
		// first, the new ones 2 to 41 and the three others last; each row's rank must equal its
		// index plus one.
		points("2", 200, LocalDate.now());
		for (int i = 0; i < 40; i++) {
			store.table("employees").add(new JSONObject().put("teId", String.valueOf(100 + i)).put("teName", "员工" + i)
					.put("tePic", "").put("teTopOrgId", "1").put("teScore", "0"));
			points(String.valueOf(100 + i), 100 - i, LocalDate.now());
		}
		TestSupport.login(LINA);
		ScoreRankingActivity r = start(ScoreRankingActivity.class, new Intent());
		ListView list = (ListView) r.findViewById(R.id.score_ranking_listview);
		row(r, R.id.score_ranking_listview, 15, 0);
		// After the period switch, a more click sent before rows arrive must leave the first page
		// at exactly 15.
		menu(r, 0);
		list.findViewById(R.id.more).performClick(); // before the period's rows arrive
		row(r, R.id.score_ranking_listview, 15, 0);
		// While getRanking fails, both loading more and refreshing show the timeout toast; the
		// reset between them keeps the second check from passing on the first toast.
		store.failing.add("/interface/getRanking");
		list.findViewById(R.id.more).performClick();
		said("获取积分排行超时");
		ShadowToast.reset();
		TestSupport.pull(list);
		said("获取积分排行超时");
		// Working again, each more adds one page, 30 rows then all 44; ranks 16, 31 and 44 at rows
		// 15, 30 and 43 show no row repeated or skipped.
		store.failing.remove("/interface/getRanking");
		list.findViewById(R.id.more).performClick();
		assertEquals("16", text(row(r, R.id.score_ranking_listview, 30, 15), R.id.score_ranking_item_pm));
		list.findViewById(R.id.more).performClick();
		View last = row(r, R.id.score_ranking_listview, 44, 43);
		assertEquals("44", text(last, R.id.score_ranking_item_pm));
		assertEquals("31", text(row(r, R.id.score_ranking_listview, 44, 30), R.id.score_ranking_item_pm));
	}

	@Test
	public void deductPointsAndTheRankingShowsIt() throws Exception {
		TestSupport.login(LINA);
		ScoreRankingActivity r = start(ScoreRankingActivity.class, new Intent());
		row(r, R.id.score_ranking_listview, 4, 0);
		menu(r, 4);
		ScoreOperatActivity o = follow(r);
		// Validation runs in order: employee, item, score; a score that is not a plain number
		// makes the submit fail.
		click(o, R.id.score_operat_submit);
		said("请选择员工");
		click(o, R.id.score_operat_emp);
		// Each picked colleague shows as an icon; clicking the second hides it.
		pick(o, "王强", "赵敏");
		ViewGroup icons = (ViewGroup) o.findViewById(R.id.score_operat_emp_icon);
		assertEquals(2, icons.getChildCount());
		icons.getChildAt(1).performClick();
		assertEquals(View.GONE, icons.getChildAt(1).getVisibility());
		click(o, R.id.score_operat_submit);
		said("请填写奖惩事项");
		type(o, R.id.score_operat_tsdName, "迟到");
		click(o, R.id.score_operat_submit);
		said("请填写分值");
		type(o, R.id.score_operat_score, "5分");
		click(o, R.id.score_operat_submit);
		said("本次提交失败，请稍后再试");
		type(o, R.id.score_operat_score, "5");
		((RadioButton) o.findViewById(R.id.score_operat_type_cf)).setChecked(true);
		// With the deduction option checked, 5 points come off: employee 3's teScore becomes 83
		// and employee 4's 75.
		click(o, R.id.score_operat_submit);
		said("操作成功！");
		assertTrue(o.isFinishing());
		assertEquals("83", store.emp("3").getString("teScore"));
		assertEquals("75", store.emp("4").getString("teScore"));

		// Back on the ranking, employee 3 is the last of four rows with -5.
		menu(r, 0);
		View last = row(r, R.id.score_ranking_listview, 4, 3);
		assertEquals("王强", text(last, R.id.score_ranking_item_name));
		assertEquals("-5", text(last, R.id.score_ranking_item_score));
	}
}
