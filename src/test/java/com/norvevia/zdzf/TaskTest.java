/*
 * Robolectric tests that drive the task screens against the stub backend from
 * TestSupport.server(), acting as the user logged in by setUp. Each test seeds backend tables
 * through s.table(...).add, opens screens with open(), waits with loaded() or TestSupport.until on
 * the main looper, and asserts on views, toasts and the rows the backend stored, found through
 * s.find. The helpers menu(), pick() and submit() replay the title-bar menu, the pickers and the
 * day's submit. Every controller that open() creates is kept in opened so tearDown can destroy it.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import backend.Store;
import com.norvevia.zdzf.dao.TaskDao;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.TimerUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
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
import org.robolectric.shadows.ShadowToast;

/** Daily tasks, tomorrow's plan and my logs, as 王强 (employee 3, supervisor 李娜). */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	/**
	 * Backend state, fresh from the seed for each test; tests both seed rows into it and read
	 * stored rows back from it.
	 */
	private Store s;
	private Intent home;
	/**
	 * Filled only by open(); draftKeptForAMinute builds one screen outside it and removes another
	 * early, so nothing is destroyed twice.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Started before the login so the login screen finds the seeded users.
		s = TestSupport.server();
		// The seeded tasks below use operator id "3", which matches this login.
		home = TestSupport.login("13800000003");
	}

	/** Destroys what the tests opened: TaskActivity's draft saver runs until then. */
	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			c.destroy();
		}
	}

	@Test
	public void todaysTasksFromHome() throws Exception {
		// Status "1" shows as in progress with a black title and status "3" as delivered with a
		// red title. The task ending one second into today still counts as today, and tomorrow's
		// task is left out, which gives two rows.
		task("11", "晨会", "1", Store.today() + " 00:00:00", Store.today() + " 23:59:59");
		task("12", "提交周报", "3", "2024-01-01", Store.today() + " 00:00:01");
		task("13", "明天的事", "1", tomorrow() + " 00:00:00", tomorrow() + " 23:59:59");
		// Today's log for employee 3; its description fills the summary field gzzj.
		s.table("works").add(new JSONObject().put("tewId", "9").put("tewEmployeeId", "3").put("tewWorkDate", Store.today()).put("tewDesp", "今天的总结"));
		MainActivity main = open(home);
		main.findViewById(R.id.icon_task).performClick();
		// The home icon starts TaskActivity; loaded() waits until its first load has answered.
		TaskActivity t = loaded(open(shadowOf(main).getNextStartedActivity()));
		assertEquals("今日任务", text(t.getWindow().getDecorView(), R.id.title_name));
		assertEquals("今天的总结", text(t, R.id.gzzj));
		List<View> rows = rows(t, R.id.tasklist);
		assertEquals(2, rows.size());
		assertEquals("进行中", text(rows.get(0), R.id.tv_task_status));
		assertEquals(Color.BLACK, ((TextView) rows.get(0).findViewById(R.id.tv_task_title)).getCurrentTextColor());
		assertEquals("已交付", text(rows.get(1), R.id.tv_task_status));
		assertEquals(Color.RED, ((TextView) rows.get(1).findViewById(R.id.tv_task_title)).getCurrentTextColor());
		// Loading the list also caches both tasks in the local TaskDao under user 3.
		assertEquals(2, new TaskDao(t).queryByUidDate(3L).size());
	}

	@Test
	public void createTask() throws Exception {
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		TaskAddActivity add = open(menu(t, 0));
		// An empty name is refused with a toast, before any task is added.
		add.findViewById(R.id.tasklist_add_submit).performClick();
		assertEquals("请填写任务名称", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.tasklist_add_name)).setText("拜访新客户");
		add.findViewById(R.id.tasklist_add_submit).performClick();
		// Creation answers asynchronously, so the test waits for the list to show the new row.
		TestSupport.until(() -> rows(t, R.id.tasklist).size() == 1);
		assertTrue(add.isFinishing());
		assertEquals("任务已创建", ShadowToast.getTextOfLatestToast());
		assertEquals("拜访新客户", text(rows(t, R.id.tasklist).get(0), R.id.tv_task_title));
		JSONObject row = s.find("tasks", "tetName", "拜访新客户");
		assertEquals("3", row.getString("tetOperId"));
		// The end time carries 23:59:59 rather than a bare date; timerUtilFormats shows why.
		assertEquals(Store.today() + " 23:59:59", row.getString("tetEndDate"));
	}

	@Test
	public void tasksFromDutiesAndTodos() throws Exception {
		// A to-do in status "0" added by user 3, so the to-do picker has it as row 0.
		s.table("todos").add(new JSONObject().put("ttId", "90").put("ttName", "准备投标").put("ttContent", "周五前交标书")
				.put("ttAdduser", "3").put("status", "0").put("ttAddtime", Store.now()));
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		// Menu item 1 opens the first picker with frequence "0"; item 2 opens the to-do picker.
		Intent pd = menu(t, 1);
		assertEquals("0", pd.getStringExtra("frequence"));
		pick(open(pd), 0);
		TestSupport.until(() -> rows(t, R.id.tasklist).size() == 1);
		pick(open(menu(t, 2)), 0);
		TestSupport.until(() -> rows(t, R.id.tasklist).size() == 2);
		// The row shows the to-do's content as its title, while the backend stores the to-do's
		// name as tetName.
		assertEquals("周五前交标书", text(rows(t, R.id.tasklist).get(1), R.id.tv_task_title));
		assertEquals("3", s.find("tasks", "tetName", "准备投标").getString("tetOperId"));
		assertEquals(2, new TaskDao(t).queryByUidDate(3L).size());
		// both picks again, the second before the first is answered: each answer finds its task
		for (Intent i : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
			t.sendBroadcast(i);
		}
		// Two original rows plus one for each replayed pick gives four.
		TestSupport.until(() -> rows(t, R.id.tasklist).size() == 4);
	}

	@Test
	public void editTask() throws Exception {
		task("11", "晨会", "1", Store.today() + " 00:00:00", Store.today() + " 23:59:59");
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		// Clicking a row opens TaskEditActivity for that task.
		rows(t, R.id.tasklist).get(0).performClick();
		TaskEditActivity e = open(shadowOf(t).getNextStartedActivity());
		e.findViewById(R.id.task_edit_submit).performClick();
		// Empty content is refused before anything is saved.
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.task_content)).setText("【行为】主持晨会\n【结果】分好工");
		((Spinner) e.findViewById(R.id.spinner1)).setSelection(1);
		e.findViewById(R.id.task_edit_submit).performClick();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		TestSupport.until(() -> "已完成".equals(text(rows(t, R.id.tasklist).get(0), R.id.tv_task_status)));
		assertEquals("2", s.find("tasks", "tetId", "11").getString("tetStatus"));
		assertEquals("【行为】主持晨会\n【结果】分好工", s.find("tasks", "tetId", "11").getString("tetResultDesp"));
	}

	@Test
	public void cancelTask() throws Exception {
		task("11", "晨会", "1", Store.today() + " 00:00:00", Store.today() + " 23:59:59");
		task("12", "拜访", "1", Store.today() + " 00:00:00", Store.today() + " 23:59:59");
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		// Swiping right and then back left closes the row's action again, so the following click
		// removes nothing and both rows stay.
		View back = rows(t, R.id.tasklist).get(1);
		swipe(back, 10, 200);
		swipe(back, 200, 10);
		back.findViewById(R.id.tv_task_right).performClick();
		assertEquals(2, rows(t, R.id.tasklist).size());
		View row = rows(t, R.id.tasklist).get(0);
		// A single right swipe shows the strike line, and the click then removes the row from the
		// list.
		swipe(row, 10, 200);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_task_deline).getVisibility());
		row.findViewById(R.id.tv_task_right).performClick();
		assertEquals("拜访", text(rows(t, R.id.tasklist).get(0), R.id.tv_task_title));
		// After the submit, the removed task is stored with status "6", while the other task keeps
		// "1".
		submit(t, "总结");
		assertEquals("6", s.find("tasks", "tetId", "11").getString("tetStatus"));
		assertEquals("1", s.find("tasks", "tetId", "12").getString("tetStatus"));
	}

	@Test
	public void copyToColleagues() throws Exception {
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		// Opens the colleague picker.
		t.findViewById(R.id.bt_task_cs).performClick();
		Activity w = open(shadowOf(t).getNextStartedActivity());
		// Two colleagues become two icons. Clicking the first icon hides it, so the submitted
		// tewOthers holds only the remaining colleague's id, "4".
		TestSupport.pick(w, "李娜", "赵敏");
		ViewGroup cc = (ViewGroup) t.findViewById(R.id.rzcs_icon);
		TestSupport.until(() -> cc.getChildCount() == 2);
		assertEquals("李娜", text(cc.getChildAt(0), R.id.tasklist_cc_name));
		cc.getChildAt(0).performClick();
		assertEquals(View.GONE, cc.getChildAt(0).getVisibility());
		assertEquals("4", submit(t, "总结").getString("tewOthers"));
	}

	@Test
	public void submitAndPlanTomorrow() throws Exception {
		// A task for tomorrow, which shows up on tomorrow's plan screen as already submitted.
		task("13", "明天的事", "1", tomorrow() + " 00:00:00", tomorrow() + " 23:59:59");
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		t.findViewById(R.id.tasklist_submit).performClick();
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		JSONObject work = submit(t, "【今日学习】报价规则");
		assertEquals("任务已提交", ShadowToast.getTextOfLatestToast());
		assertEquals("【今日学习】报价规则", work.getString("tewDesp"));
		// Submitting creates a message whose tmLookInfo is the new log's id, sent to "2", the
		// tetEmployeeId of the seeded tasks.
		JSONObject msg = s.find("messages", "tmLookInfo", work.getString("tewId"));
		assertEquals("2", msg.getString("tmReceiver"));
		assertEquals("1", msg.getString("jumpType"));
		// After today's submit, TaskActivity starts the tomorrow screen.
		TaskTomorrowActivity m = loaded(open(shadowOf(t).getNextStartedActivity()));
		assertEquals("已提交", text(rows(m, R.id.task_tomorrow_list).get(0), R.id.tv_task_status));
		TaskAddActivity add = open(menu(m, 0));
		((EditText) add.findViewById(R.id.tasklist_add_name)).setText("准备方案");
		add.findViewById(R.id.tasklist_add_submit).performClick();
		TestSupport.until(() -> rows(m, R.id.task_tomorrow_list).size() == 2);
		// A task added from tomorrow's screen ends at tomorrow's 23:59:59.
		assertEquals(tomorrow() + " 23:59:59", s.find("tasks", "tetName", "准备方案").getString("tetEndDate"));
		pick(open(menu(m, 1)), 0);
		TestSupport.until(() -> rows(m, R.id.task_tomorrow_list).size() == 3);
		rows(m, R.id.task_tomorrow_list).get(0).performClick();
		// Opening a row from tomorrow's list shows the edit screen read-only: its submit button is
		// gone.
		TaskEditActivity view = open(shadowOf(m).getNextStartedActivity());
		assertEquals("明天的事", text(view, R.id.task_title));
		assertEquals(View.GONE, view.findViewById(R.id.task_edit_submit).getVisibility());
		m.findViewById(R.id.tomorrow_submit).performClick();
		assertEquals("已提交明日计划", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}

	@Test
	public void tomorrowAfterFailedLoad() throws Exception {
		// The tomorrow list's load fails; adding a task still works, and the list then shows just
		// that task.
		s.failing.add("/interface/tomorrowtask");
		TaskTomorrowActivity m = loaded(open(new Intent(app(), TaskTomorrowActivity.class)));
		TaskAddActivity add = open(menu(m, 0));
		((EditText) add.findViewById(R.id.tasklist_add_name)).setText("准备方案");
		add.findViewById(R.id.tasklist_add_submit).performClick();
		TestSupport.until(() -> rows(m, R.id.task_tomorrow_list).size() == 1);
	}

	@Test
	public void draftKeptForAMinute() throws Exception {
		// Built directly, not through open(), so the test destroys it itself and it never enters
		// opened.
		ActivityController<TaskActivity> first = Robolectric.buildActivity(TaskActivity.class).setup();
		TaskActivity t = loaded(first.get());
		((EditText) t.findViewById(R.id.gzzj)).setText("草稿：拜访两家");
		// The draft saver writes the summary to work_member.dat in the files dir; the test waits
		// until the file holds it.
		TestSupport.until(() -> "草稿：拜访两家".equals(FileUtil.readFile(t.getFilesDir(), "work_member.dat")));
		first.destroy();
		// A new screen reads the draft back into the summary field.
		TaskActivity again = loaded(open(new Intent(app(), TaskActivity.class)));
		assertEquals("草稿：拜访两家", text(again, R.id.gzzj));
		// Index 0 is the screen opened just above, destroyed now so its saver stops before the
		// file is aged.
		opened.remove(0).destroy();
		Thread.sleep(100);
		// Setting the modification time 61 s back makes the draft older than a minute, so the next
		// screen ignores it and shows the default summary text.
		new File(t.getFilesDir(), "work_member.dat").setLastModified(System.currentTimeMillis() - 61000);
		assertTrue(text(loaded(open(new Intent(app(), TaskActivity.class))), R.id.gzzj).startsWith("【今日学习】"));
	}

	@Test
	public void pastDay() throws Exception {
		// The tewWorkDate extra opens a past day: the title and summary heading use that date, and
		// the summary comes from that day's stored log.
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class).putExtra("tewWorkDate", "2024-05-08")));
		assertEquals("2024-05-08日任务", text(t.getWindow().getDecorView(), R.id.title_name));
		assertEquals("2024-05-08工作总结", text(t, R.id.gzzj_title));
		assertTrue(text(t, R.id.gzzj).startsWith("【今日学习】合同条款"));
		View row = rows(t, R.id.tasklist).get(0);
		assertEquals("整理客户资料", text(row, R.id.tv_task_title));
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_task_title)).getCurrentTextColor());
		assertEquals("补交总结", submit(t, "补交总结").getString("tewDesp"));
		assertEquals("2024-05-08任务已提交", ShadowToast.getTextOfLatestToast());
		// Unlike today's submit, a past day's submit starts no tomorrow screen.
		assertNull(shadowOf(t).getNextStartedActivity());
		// The backend gives the new log the id "4".
		assertEquals("4", s.find("works", "tewDesp", "补交总结").getString("tewId"));
	}

	@Test
	public void myLogs() throws Exception {
		TaskActivity t = loaded(open(new Intent(app(), TaskActivity.class)));
		// Menu item 3 opens the list of my logs.
		MyTaskListActivity l = loaded(open(menu(t, 3)));
		List<View> rows = rows(l, R.id.mytasklistview);
		assertEquals(3, rows.size());
		assertEquals("2024-05-08", text(rows.get(0), R.id.mytasklist_date));
		assertEquals("星期三", text(rows.get(0), R.id.mytasklist_week));
		assertEquals("未评", text(rows.get(0), R.id.mytasklist_status));
		// The middle log's row holds one child in its middle container.
		assertEquals(1, ((ViewGroup) rows.get(1).findViewById(R.id.mytasklist_middle)).getChildCount());
		assertEquals("已评", text(rows.get(2), R.id.mytasklist_status));
		rows.get(1).performClick();
		Intent detail = shadowOf(l).getNextStartedActivity();
		// The clicked log's id travels in the extra "wid".
		assertEquals("2", detail.getStringExtra("wid"));
		Activity d = open(detail);
		TestSupport.until(() -> text(d, R.id.checklist_detail_buttom_comment).startsWith("【今日学习】回款流程"));
	}

	@Test
	public void logDetailWithPreviousAndNext() throws Exception {
		// The detail screen takes the log id in the extra "id".
		MyTasklistDetailActivity d = loaded(open(new Intent(app(), MyTasklistDetailActivity.class).putExtra("id", "work2")));
		assertEquals("2024-05-07 18:15:40", text(d, R.id.my_tasklist_detail_date));
		assertTrue(text(d, R.id.my_tasklist_detail_desc).startsWith("【今日学习】回款流程"));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.my_tasklist_detail_icon)).getChildCount());
		View task = rows(d, R.id.my_tasklist_detail_listview).get(0);
		assertEquals("跟进四月应收款项", text(task, R.id.my_tasklist_detail_item_title));
		assertEquals("状态：已提交", text(task, R.id.my_tasklist_detail_item_status));
		// A left swipe from 300 to 50 finishes this screen and opens the log for the next date.
		swipe(d.findViewById(R.id.my_tasklist_detail), 300, 50);
		TestSupport.until(d::isFinishing);
		MyTasklistDetailActivity next = loaded(open(shadowOf(d).getNextStartedActivity()));
		assertEquals("2024-05-08 18:20:00", text(next, R.id.my_tasklist_detail_date));
		swipe(next.findViewById(R.id.my_tasklist_detail), 300, 50);
		// On the last log, a left swipe only toasts that the log does not exist.
		TestSupport.until(() -> "日志不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A right swipe goes back, starting the detail for work2 again.
		swipe(next.findViewById(R.id.my_tasklist_detail), 50, 300);
		TestSupport.until(next::isFinishing);
		assertEquals("work2", shadowOf(next).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void taskDaoCachesPerUser() {
		TaskDao dao = new TaskDao(app());
		// The second argument comes back from getTid(); the third is the user id that
		// queryByUidDate and deleteByUid filter on.
		Task mine = dao.insert(new Task(null, 7L, 3L, "晨会", 1, null, "2024-05-08", "", null, "2024-05-08 23:59:59", null, null));
		Task other = dao.insert(new Task(null, 8L, 4L, "拜访", 1, null, "2024-05-08", "", null, "2024-05-08 23:59:59", null, null));
		mine.setStatus(6);
		mine.setResult("取消");
		// The update stores status and result, and the end time given at insert is unchanged.
		dao.update(mine);
		Task back = dao.get(mine.getId());
		assertEquals(Integer.valueOf(6), back.getStatus());
		assertEquals("取消", back.getResult());
		assertEquals("2024-05-08 23:59:59", back.getEndTime());
		assertEquals(1, dao.queryByUidDate(3L).size());
		dao.deleteByUid(3L);
		// Once the user's rows are deleted, the query gives null, not an empty list.
		assertNull(dao.queryByUidDate(3L));
		// Rows of other users survive deleteByUid.
		assertEquals(Long.valueOf(8), dao.get(other.getId()).getTid());
	}

	@Test
	public void timerUtilFormats() {
		Date end = TimerUtil.getFormatedDate("2024-05-08 23:59:59", "yyyy-MM-dd HH:mm:ss");
		// Formats epoch milliseconds as well as a Date.
		assertEquals("2024-05-08", TimerUtil.getDateFormated(end.getTime(), "yyyy-MM-dd"));
		assertEquals("2024-05-08 23:59", TimerUtil.getDateFormated(end, "yyyy-MM-dd HH:mm"));
		// Parsing is lenient: a one-digit hour and minute still parse against HH:mm.
		assertNotNull(TimerUtil.getFormatedDate("2014-05-03 9:5", "yyyy-MM-dd HH:mm"));
		// why every task's end time is sent with its time of day
		assertNull(TimerUtil.getFormatedDate("2024-05-08", "yyyy-MM-dd HH:mm:ss"));
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String tomorrow() {
		// 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int; adding it to now and formatting
		// the date only gives tomorrow's date.
		return TimerUtil.getDateFormated(System.currentTimeMillis() + 24 * 3600 * 1000, "yyyy-MM-dd");
	}

	/** A task of 王强's in the server's state. */
	private void task(String id, String name, String status, String start, String end) throws Exception {
		// Every seeded task has operator "3", the logged-in user, and employee "2", the receiver
		// of the submit message.
		s.table("tasks").add(new JSONObject().put("tetId", id).put("tetEmployeeId", "2").put("tetOperId", "3").put("tetName", name)
				.put("tetStatus", status).put("tetAdddate", Store.now()).put("tetStartDate", start).put("tetEndDate", end));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) throws Exception {
		// The intent must name an explicit component, since its class name gives the activity
		// type.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Waits until the screen's first load has answered. */
	private static <T extends BaseActivity> T loaded(T a) throws Exception {
		// The first load counts as answered once the screen's progressDialog is no longer showing.
		TestSupport.until(() -> !a.progressDialog.isShowing());
		return a;
	}

	/** Picks an item of the title bar's menu; gives the intent it started. */
	private static Intent menu(Activity a, int item) {
		// The title bar's menu button is found by its tag anywhere in the window.
		a.getWindow().getDecorView().findViewWithTag("more").performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) p.getContentView().findViewById(R.id.lv_popup_list);
		// The started intent is read right after the click; it is null if the item started
		// nothing.
		list.performItemClick(list, item, item);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Marks one row of a picker (behaviour library or to-dos) and confirms. */
	private static void pick(BaseActivity picker, int row) throws Exception {
		loaded(picker);
		ListView list = (ListView) picker.findViewById(R.id.targetlist_from_pdlv);
		// The rows are laid out first so the click lands on a real row.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		// The picker's top button confirms the selection.
		picker.getWindow().getDecorView().findViewById(R.id.multi_select_top).performClick();
	}

	/** Writes the summary and submits the day; gives the stored log. */
	private JSONObject submit(TaskActivity t, String summary) throws Exception {
		((EditText) t.findViewById(R.id.gzzj)).setText(summary);
		t.findViewById(R.id.tasklist_submit).performClick();
		// A successful submit finishes TaskActivity. The stored log is found by its summary text,
		// so each test's summaries must differ from the seeded ones.
		TestSupport.until(t::isFinishing);
		return s.find("works", "tewDesp", summary);
	}

	private static List<View> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// Only rows laid out as children are returned, so populateItems runs first.
		shadowOf(list).populateItems();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A quick horizontal swipe over a view. */
	private static void swipe(View v, float fromX, float toX) {
		// Down, one move halfway and up, 10 ms apart at a fixed y of 5; for example, from 10 to
		// 200 the move lands at 105.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 5, 0));
	}
}
