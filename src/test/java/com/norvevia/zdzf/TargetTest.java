package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import backend.Store;
import java.io.File;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** To-dos and targets, run from the launcher on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {

	/** What the tests opened: TargetAddActivity's draft saver runs until it is destroyed. */
	private static final List<ActivityController<?>> OPENED = new ArrayList<>();
	/**
	 * Used directly to seed extra rows and to check what the screens wrote; reassigned before
	 * every test.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.server();
	}

	@After
	public void tearDown() {
		// The list is static, so clearing it keeps the next test from destroying these controllers
		// a second time.
		for (ActivityController<?> c : OPENED) {
			c.destroy();
		}
		OPENED.clear();
	}

	/** The next activity a screen started, of the given class (others, such as the dream board, are skipped). */
	private static Intent started(Activity from, Class<?> c) throws Exception {
		// A one-slot array carries the match out of the lambda, which cannot assign a local. Each
		// poll drains the queue, and intents for other classes are dropped for good, so a later
		// call cannot find them.
		Intent[] found = new Intent[1];
		TestSupport.until(() -> {
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
				if (i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		// Recorded so that tearDown destroys it.
		OPENED.add(controller);
		return controller.get();
	}

	/** Logs in and taps a home icon; gives the screen it opens. */
	private static <T extends Activity> T fromHome(String login, int icon, Class<T> c) throws Exception {
		MainActivity main = open(MainActivity.class, TestSupport.login(login));
		main.findViewById(icon).performClick();
		return open(c, started(main, c));
	}

	private static void toast(String text) throws Exception {
		TestSupport.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	private static ListView list(Activity a, int id, int rows) throws Exception {
		ListView lv = (ListView) a.findViewById(id);
		// Counts only data rows (the total minus header and footer views) and waits for an exact
		// match, so a caller names the count it expects after each load.
		TestSupport.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == rows);
		return lv;
	}

	/** Row i of a list as the adapter shows it. */
	private static View row(ListView lv, int i) {
		// A null convert view builds a fresh row on each call, so two calls for the same position
		// give different views.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static void touch(View v, int action, long down, long at, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool once it has been dispatched.
		e.recycle();
	}

	/** A quick horizontal swipe over a view. */
	private static void swipe(View v, float fromX, float toX) {
		// Down, one move at the midpoint and up, 10 ms apart at y 10; from 10 to 300 the move
		// lands at x 155.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, fromX, 10);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 10, (fromX + toX) / 2, 10);
		touch(v, MotionEvent.ACTION_UP, t, t + 20, toX, 10);
	}

	/**
	 * Clicks position item in the popup the application shadow saw last. In these tests, 1 lists
	 * targets to approve, 2 lists targets to assess and 3 starts TargetAddActivity.
	 */
	private static void menu(TargetActivity a, int item) {
		((ViewGroup) a.findViewById(R.id.function_menu)).findViewWithTag("more").performClick();
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup_list);
		popup.performItemClick(null, item, 0);
	}

	/** Logs in, opens 绩效管理, picks a menu entry and taps the target named; gives the screen that opens. */
	private static Activity target(String login, int item, String ttId, Class<? extends Activity> c) throws Exception {
		TargetActivity targets = fromHome(login, R.id.icon_target, TargetActivity.class);
		// An item of 0 keeps the list the screen opens with.
		if (item > 0) {
			menu(targets, item);
		}
		ListView lv = (ListView) targets.findViewById(R.id.targetlist_view);
		// Each poll scans the data rows, matches the Target held in each row's tag by ttId, then
		// clicks it and stops, so the row is clicked only once it has loaded.
		TestSupport.until(() -> {
			for (int i = 0; i < lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount(); i++) {
				View r = row(lv, i);
				if (ttId.equals(((com.norvevia.zdzf.entity.Target) r.getTag()).getTtId())) {
					r.performClick();
					return true;
				}
			}
			return false;
		});
		return open(c, started(targets, c));
	}

	private static List<View> goals(Activity add) {
		LinearLayout blocks = (LinearLayout) add.findViewById(R.id.targetlist_add);
		List<View> out = new ArrayList<View>();
		// Skips the first four children and keeps the tagged, visible ones, so indexes count only
		// the goal blocks the user sees.
		for (int i = 4; i < blocks.getChildCount(); i++) {
			if (blocks.getChildAt(i).getTag() != null && blocks.getChildAt(i).getVisibility() == View.VISIBLE) {
				out.add(blocks.getChildAt(i));
			}
		}
		return out;
	}

	private JSONObject row(String table, String key, String value) {
		return store.find(table, key, value);
	}

	private boolean told(String to, String jumpType, String ttId) {
		for (JSONObject m : store.where("messages", "tmReceiver", to)) {
			// optString gives "" for a missing field, so a message lacking either field never
			// matches these non-empty values.
			if (m.optString("jumpType").equals(jumpType) && m.optString("tmLookInfo").equals(ttId)) {
				return true;
			}
		}
		return false;
	}

	private static void submit(Activity a) throws Exception {
		a.findViewById(R.id.target_view_bottom_submit).performClick();
	}

	/** Submits a target view and waits for the server's succ. */
	private static void deal(Activity a) throws Exception {
		// The screen finishes only on success; a refused submit leaves it open until
		// TestSupport.until gives up, and the toast is checked only afterwards.
		submit(a);
		TestSupport.until(a::isFinishing);
		assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void todoListPagesAndDeletesASwipedRow() throws Exception {
		// Fourteen extra to-dos for user 3, with ids 10 to 23, join the existing ones to make 17,
		// so the first page shows 15 and the next page adds 2.
		for (int i = 0; i < 14; i++) {
			store.table("todos").add(new JSONObject().put("ttId", "" + (10 + i)).put("ttAdduser", "3").put("ttName", "旧事项" + i)
					.put("ttContent", "").put("ttAddtime", "2026-11-01 08:00:00").put("status", "0"));
		}
		TodoListActivity todos = fromHome("13800000003", R.id.icon_daibanshixiang, TodoListActivity.class);
		ListView lv = list(todos, R.id.todo_list, 15);
		assertEquals("旧事项13", text(row(lv, 0), R.id.todo_list_item_content));
		// The more button is retried through the to-do endpoint after a failure that shows the
		// timeout toast.
		TestSupport.moreAfterAFailure(store, "/interface/todo", todos.findViewById(R.id.more), "获取待办事项超时");
		list(todos, R.id.todo_list, 17);
		assertEquals("电话联系展会上认识的三家客户", text(row(lv, 15), R.id.todo_list_item_content));
		View last = row(lv, 16);
		assertEquals("整理本季度销售数据并做成汇报材料", text(last, R.id.todo_list_item_content));
		View first = row(lv, 0);
		// Swiping right then left leaves the row closed, so tapping delete raises no new dialog.
		swipe(first, 10, 300);
		swipe(first, 300, 10);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		first.findViewById(R.id.todo_list_item_right).performClick();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		// A rightward swipe opens the last row and shows its delete line; confirming deletes to-do
		// 1 and leaves 16 rows.
		swipe(last, 10, 300);
		assertEquals(View.VISIBLE, last.findViewById(R.id.todo_list_item_deline).getVisibility());
		last.findViewById(R.id.todo_list_item_right).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		list(todos, R.id.todo_list, 16);
		assertEquals(null, row("todos", "ttId", "1"));
		// The first row is opened and then rebound to position 1, where it must come back closed,
		// with its line invisible and its delete button inert.
		View reused = row(lv, 0);
		swipe(reused, 10, 300);
		lv.getAdapter().getView(1 + lv.getHeaderViewsCount(), reused, lv);
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.todo_list_item_deline).getVisibility());
		shown = ShadowAlertDialog.getLatestAlertDialog();
		reused.findViewById(R.id.todo_list_item_right).performClick();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addsATodoThatARefreshShows() throws Exception {
		TodoListActivity todos = fromHome("13800000003", R.id.icon_daibanshixiang, TodoListActivity.class);
		ListView lv = list(todos, R.id.todo_list, 3);
		((ViewGroup) todos.findViewById(R.id.function_menu)).findViewWithTag("add_todo").performClick();
		TodoAddActivity add = open(TodoAddActivity.class, started(todos, TodoAddActivity.class));
		// A name this long is refused with the same toast as an empty one.
		type(add.getWindow().getDecorView(), R.id.todo_add_name, "整理本季度销售数据并做成汇报材料发给部门经理");
		add.findViewById(R.id.todo_add_submit).performClick();
		assertEquals("请填写事项名称或名称太长", ShadowToast.getTextOfLatestToast());
		type(add.getWindow().getDecorView(), R.id.todo_add_name, "写周报");
		add.findViewById(R.id.todo_add_submit).performClick();
		// The add screen finishes without refreshing the list, which shows the new to-do only
		// after a pull.
		toast("添加成功，请下拉刷新");
		assertTrue(add.isFinishing());
		TestSupport.pull(lv);
		list(todos, R.id.todo_list, 4);
		assertEquals("写周报", text(row(lv, 0), R.id.todo_list_item_content));
	}

	@Test
	public void sendsATodoToTheDaysTasks() throws Exception {
		TodoListActivity todos = fromHome("13800000003", R.id.icon_daibanshixiang, TodoListActivity.class);
		ListView lv = list(todos, R.id.todo_list, 3);
		// Tapping a row opens the add screen in send mode, with submit gone and the name filled
		// in.
		row(lv, 1).performClick();
		TodoAddActivity send = open(TodoAddActivity.class, started(todos, TodoAddActivity.class));
		assertEquals(View.GONE, send.findViewById(R.id.todo_add_submit).getVisibility());
		assertEquals("联系新客户", text(send.getWindow().getDecorView(), R.id.todo_add_name));
		// Sending creates a task for user 3 that ends at the end of today, sets to-do 2 to status
		// 1 and drops it from the list.
		send.findViewById(R.id.todo_add_send).performClick();
		toast("发送成功");
		list(todos, R.id.todo_list, 2);
		JSONObject task = store.where("tasks", "tetName", "联系新客户").get(0);
		assertEquals("3", task.getString("tetOperId"));
		assertEquals(Store.today() + " 23:59:59", task.getString("tetEndDate"));
		assertEquals("1", row("todos", "ttId", "2").getString("status"));
	}

	@Test
	public void targetMenuListsMineToApproveAndToAssess() throws Exception {
		TargetActivity targets = fromHome("13800000002", R.id.icon_target, TargetActivity.class);
		// This user has no targets of their own, so the noData view shows first.
		TestSupport.until(() -> View.VISIBLE == targets.findViewById(R.id.noData).getVisibility());
		menu(targets, 1);
		// Entry 1 retitles the screen and lists the one target awaiting approval; entry 2 then
		// lists two awaiting assessment.
		ListView lv = list(targets, R.id.targetlist_view, 1);
		assertEquals("目标审核", text(targets.getWindow().getDecorView(), R.id.title_name));
		assertEquals("赵敏 | 月度", text(row(lv, 0), R.id.targetlist_nametype));
		assertEquals("已提交", text(row(lv, 0), R.id.targetlist_status));
		menu(targets, 2);
		list(targets, R.id.targetlist_view, 2);
		assertEquals("2026年12月目标", text(row(lv, 0), R.id.targetlist_title));
		assertEquals("已自评", text(row(lv, 0), R.id.targetlist_status));
		assertEquals("王强 | 年度", text(row(lv, 1), R.id.targetlist_nametype));
	}

	@Test
	public void targetListLoadsAFailedPageAgain() throws Exception {
		// Fifteen yearly targets, ids 10 to 24, fill the first page; the two existing ones arrive
		// with the page that is retried after failing.
		for (int i = 0; i < 15; i++) {
			store.table("targets").add(new JSONObject().put("ttId", "" + (10 + i)).put("ttEmpId", "3").put("ttName", (2010 + i) + "年目标")
					.put("ttType", "1").put("ttYear", "" + (2010 + i)).put("ttStatus", "2").put("ttUpExamine", "1"));
		}
		TargetActivity targets = fromHome("13800000003", R.id.icon_target, TargetActivity.class);
		ListView lv = list(targets, R.id.targetlist_view, 15);
		TestSupport.moreAfterAFailure(store, "/interface/targetlist", targets.findViewById(R.id.more), "获取我的目标失败");
		list(targets, R.id.targetlist_view, 17);
		assertEquals("2026年12月目标", text(row(lv, 15), R.id.targetlist_title));
	}

	@Test
	public void createsAMonthlyTargetWithADuty() throws Exception {
		// 王强's yearly target is for this year, whatever today is; his only monthly one is for December
		row("targets", "ttId", "1").put("ttYear", Year.now().toString());
		TargetActivity targets = fromHome("13800000003", R.id.icon_target, TargetActivity.class);
		menu(targets, 3);
		TargetAddActivity add = open(TargetAddActivity.class, started(targets, TargetAddActivity.class));
		View first = goals(add).get(0);
		// The empty first goal fails on required fields; with a weight of 60 alone it then fails
		// because weights must sum to 100.
		add.findViewById(R.id.targetlist_add_submit).performClick();
		assertEquals("请填写带*号必填项", ShadowToast.getTextOfLatestToast());
		type(first, R.id.targetlist_add_content_tgcon, "季度回款");
		type(first, R.id.targetlist_add_content_qzcon, "60");
		add.findViewById(R.id.targetlist_add_submit).performClick();
		assertEquals("目标权重之和必须为100！", ShadowToast.getTextOfLatestToast());
		// Two taps add two goal blocks; deleting the third leaves two, weighted 60 and 40, which
		// sum to 100.
		add.findViewById(R.id.targetlist_add_con).performClick();
		add.findViewById(R.id.targetlist_add_con).performClick();
		goals(add).get(2).findViewById(R.id.targetlist_add_content_del).performClick();
		View second = goals(add).get(1);
		type(second, R.id.targetlist_add_content_tgcon, "新客户");
		type(second, R.id.targetlist_add_content_qzcon, "40");
		// The picker row at adapter position 1 is selected and confirmed, after which the first
		// goal's duty container holds two children.
		first.findViewById(R.id.targetlist_add_content_fromxwk).performClick();
		TargetFromPdActivity pd = open(TargetFromPdActivity.class, started(add, TargetFromPdActivity.class));
		ListView duties = list(pd, R.id.targetlist_from_pdlv, 3);
		View duty = duties.getAdapter().getView(1, null, duties);
		duties.performItemClick(duty, 1, 0);
		assertEquals("已选中1项", text(pd.getWindow().getDecorView(), R.id.multi_select_name));
		pd.findViewById(R.id.multi_select_top).performClick();
		TestSupport.until(() -> ((ViewGroup) first.findViewById(R.id.targetlist_add_content_xwk)).getChildCount() == 2);
		((Spinner) add.findViewById(R.id.targetlist_add_typesp)).setSelection(1);
		add.findViewById(R.id.targetlist_add_submit).performClick();
		toast("目标已存在");
		((Spinner) add.findViewById(R.id.targetlist_add_typesp)).setSelection(0);
		((Spinner) add.findViewById(R.id.targetlist_add_monthsp)).setSelection(0);
		add.findViewById(R.id.targetlist_add_submit).performClick();
		toast("添加目标成功！");
		// The new target has id 4, status 0 and two goal rows, the first linked to duty 2, and
		// user 2 is told with jumpType 5.
		JSONObject t = store.find("targets", "ttId", "4");
		assertEquals("3", t.getString("ttEmpId"));
		assertEquals("0", t.getString("ttStatus"));
		List<JSONObject> details = store.where("targetdetails", "ttdTargetId", "4");
		assertEquals(2, details.size());
		assertEquals("2", details.get(0).getString("ttdPddId"));
		assertTrue(told("2", "5", "4"));
	}

	@Test
	public void editsARejectedTargetKeepingItsGoalsInOrder() throws Exception {
		// A rejected target with goals weighted 34, 33 and 33, which sum to 100, so it can be
		// resubmitted unchanged.
		store.table("targets").add(new JSONObject().put("ttId", "12").put("ttEmpId", "3").put("ttName", "2026年11月目标").put("ttType", "2")
				.put("ttYear", "2026").put("ttMonth", "11").put("ttStatus", "3").put("ttUpExamine", "1").put("ttComment", "权重不合理"));
		String[] goals = {"甲", "乙", "丙"};
		for (int i = 0; i < 3; i++) {
			store.table("targetdetails").add(new JSONObject().put("ttdId", "" + (20 + i)).put("ttdTargetId", "12")
					.put("ttdContent", goals[i]).put("ttdPercent", i == 0 ? "34" : "33"));
		}
		Activity edit = target("13800000003", 0, "12", TargetAddActivity.class);
		assertEquals("驳回原因：权重不合理", text(edit.getWindow().getDecorView(), R.id.targetlist_add_comment));
		assertEquals("修改目标", text(edit.getWindow().getDecorView(), R.id.title_name));
		for (int i = 0; i < 3; i++) {
			assertEquals(goals[i], text(goals(edit).get(i), R.id.targetlist_add_content_tgcon));
		}
		// Resubmitting keeps the third goal third and returns the target to status 0.
		edit.findViewById(R.id.targetlist_add_submit).performClick();
		toast("修改目标成功！");
		List<JSONObject> details = store.where("targetdetails", "ttdTargetId", "12");
		assertEquals("丙", details.get(2).getString("ttdContent"));
		assertEquals("0", row("targets", "ttId", "12").getString("ttStatus"));
	}

	@Test
	public void restoresTheDraftWithinAMinute() throws Exception {
		TargetActivity targets = fromHome("13800000003", R.id.icon_target, TargetActivity.class);
		menu(targets, 3);
		Intent i = started(targets, TargetAddActivity.class);
		// Built outside open because this test destroys the controller itself.
		ActivityController<TargetAddActivity> c = Robolectric.buildActivity(TargetAddActivity.class, i).setup();
		type(goals(c.get()).get(0), R.id.targetlist_add_content_tgcon, "草稿目标");
		File draft = new File(c.get().getFilesDir(), "target_member.dat");
		TestSupport.until(draft::exists);
		// After a full teardown, a new screen built from the same intent reads the saved draft
		// back into the first goal.
		c.pause().stop().destroy();
		TargetAddActivity again = open(TargetAddActivity.class, i);
		assertEquals("草稿目标", text(goals(again).get(0), R.id.targetlist_add_content_tgcon));
	}

	@Test
	public void supervisorRejectsThenApprovesAResubmittedTarget() throws Exception {
		Activity view = target("13800000002", 1, "3", TargetViewActivity.class);
		((Spinner) view.findViewById(R.id.target_view_content_shenhe)).setSelection(1);
		type(view.getWindow().getDecorView(), R.id.target_view_bottom_manager_comment_text, "请细化目标");
		deal(view);
		assertTrue(told("4", "10", "3"));
		// The owner resubmits from the edit screen, which tells the supervisor again; submitting
		// the default choice then approves, setting status 1.
		Activity edit = target("zhaomin@norvevia.example", 0, "3", TargetAddActivity.class);
		assertEquals("驳回原因：请细化目标", text(edit.getWindow().getDecorView(), R.id.targetlist_add_comment));
		edit.findViewById(R.id.targetlist_add_submit).performClick();
		toast("修改目标成功！");
		assertTrue(told("2", "5", "3"));
		deal(target("13800000002", 1, "3", TargetViewActivity.class));
		assertEquals("1", row("targets", "ttId", "3").getString("ttStatus"));
		assertTrue(told("4", "6", "3"));
	}

	@Test
	public void ownerEvaluatesEachGoalAndSummarises() throws Exception {
		Activity view = target("13800000003", 0, "1", TargetViewActivity.class);
		// Refused until each goal has a score, then until the summary is filled; children 1 and 2
		// of target_view_content are the two goal rows.
		submit(view);
		assertEquals("请填写评分", ShadowToast.getTextOfLatestToast());
		ViewGroup content = (ViewGroup) view.findViewById(R.id.target_view_content);
		type(content.getChildAt(1), R.id.target_view_content_2_score, "50");
		type(content.getChildAt(2), R.id.target_view_content_2_score, "30");
		type(content.getChildAt(2), R.id.target_view_content_2_desc, "签约28家");
		submit(view);
		assertEquals("请填写评价内容", ShadowToast.getTextOfLatestToast());
		type(view.getWindow().getDecorView(), R.id.target_view_bottom_comment_text, "全年目标基本达成");
		deal(view);
		// Once accepted, the target is at status 5, the summary and the goal 2 description are
		// stored, and user 2 is told with jumpType 7.
		JSONObject t = row("targets", "ttId", "1");
		assertEquals("5", t.getString("ttStatus"));
		assertEquals("全年目标基本达成", t.getString("ttSelfSummary"));
		assertEquals("签约28家", row("targetdetails", "ttdId", "2").getString("ttdDesp"));
		assertTrue(told("2", "7", "1"));
	}

	@Test
	public void supervisorScoresAndTheReviewerEndsIt() throws Exception {
		Activity view = target("13800000002", 2, "2", TargetViewActivity.class);
		ViewGroup content = (ViewGroup) view.findViewById(R.id.target_view_content);
		assertEquals("60", text(content.getChildAt(1), R.id.target_view_content_2_score));
		// The score box starts at 60; 80 pushes the total over 100 and is refused, while 65 with a
		// comment passes.
		type(content.getChildAt(1), R.id.target_view_content_2_score, "80");
		submit(view);
		assertEquals("评分总和不能超过100分", ShadowToast.getTextOfLatestToast());
		type(content.getChildAt(1), R.id.target_view_content_2_score, "65");
		type(content.getChildAt(1), R.id.target_view_content_2_comment, "回款尚可");
		type(view.getWindow().getDecorView(), R.id.target_view_bottom_zhuguan_comment_text, "继续保持");
		deal(view);
		// Status 6, and user 1 is told with jumpType 8; that reviewer's comment then ends it, and
		// user 3 is told with jumpType 10.
		assertEquals("6", row("targets", "ttId", "2").getString("ttStatus"));
		assertTrue(told("1", "8", "2"));
		Activity review = target("13800000001", 2, "2", TargetViewActivity.class);
		type(review.getWindow().getDecorView(), R.id.target_view_bottom_manager_comment_text, "同意");
		deal(review);
		assertTrue(told("3", "10", "2"));
		// The owner now sees the assessed status and total score, with no submit button.
		Activity done = target("13800000003", 0, "2", TargetViewActivity.class);
		assertEquals("已考核", text(done.getWindow().getDecorView(), R.id.target_view_top_status));
		assertEquals("93分", text(done.getWindow().getDecorView(), R.id.target_view_top_totalscore));
		assertEquals(View.GONE, done.findViewById(R.id.target_view_bottom_submit).getVisibility());
		// Target 1 in this store can also be scored from the assessment list, which likewise moves
		// it to status 6.
		Activity early = target("13800000002", 2, "1", TargetViewActivity.class);
		content = (ViewGroup) early.findViewById(R.id.target_view_content);
		type(content.getChildAt(1), R.id.target_view_content_2_score, "55");
		type(content.getChildAt(2), R.id.target_view_content_2_score, "35");
		deal(early);
		assertEquals("6", row("targets", "ttId", "1").getString("ttStatus"));
	}

	@Test
	public void rejectedScoresGoBackToTheOwnerWithTheRejectersName() throws Exception {
		Activity view = target("13800000002", 2, "2", TargetViewActivity.class);
		((Spinner) view.findViewById(R.id.target_view_content_shenhe)).setSelection(1);
		type(view.getWindow().getDecorView(), R.id.target_view_bottom_zhuguan_comment_text, "回款数据有误");
		deal(view);
		assertTrue(told("3", "6", "2"));
		Activity again = target("13800000003", 0, "2", TargetViewActivity.class);
		assertEquals("评分驳回", text(again.getWindow().getDecorView(), R.id.target_view_top_status));
		// The comment loads after the view opens and is prefixed with the rejecter's name.
		TestSupport.until(() -> "李娜：回款数据有误".equals(text(again.getWindow().getDecorView(), R.id.target_view_bottom_zhuguan_comment)));
	}
}
