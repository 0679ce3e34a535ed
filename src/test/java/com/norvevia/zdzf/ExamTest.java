/*
 * Runs the approval screens under Robolectric against the stub backend: the hub that ExamActivity
 * shows, each request form, the requester's own lists and the approver's list and decision
 * screens. Requests come either through the forms or straight from post, which sends a
 * form-encoded body to the stub host; results are read from the Store that setUp keeps. open
 * clicks a view and follows the started intent, rows and row wait on adapter counts that include
 * the list's header and footer, pick fills the date-and-time dialog, and decide runs one whole
 * approval step as a given user.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import backend.Store;
import com.loopj.android.image.SmartImageView;
import com.norvevia.zdzf.entity.TbLeave;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Approval requests: the hub, leave, office supplies, reimbursement, events and their approval. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	/**
	 * Backend state of the test, set anew by each setUp.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.server();
	}

	/** Logs in and opens the approval hub with the intent the home screen sends. */
	private static ExamActivity hub(String user) throws Exception {
		TestSupport.login(user);
		return Robolectric.buildActivity(ExamActivity.class).setup().get();
	}

	/** Clicks a view and builds the screen it starts. */
	private static <T extends Activity> T open(Activity from, int id) throws Exception {
		// The click must start an activity; follow removes that intent from the recorded queue and
		// builds its screen through setup.
		from.findViewById(id).performClick();
		return follow(from);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	private static String text(Object in, int id) {
		// Looks the id up in an activity or under a view, so one helper reads screen fields and
		// list rows alike.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void said(String toast) throws Exception {
		TestSupport.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The rows of a list once it holds n of them (AutoListView adds a header and a footer). */
	private static ListAdapter rows(Activity a, int id, int n) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
		// A null adapter counts as not ready; header and footer counts come from the list itself.
		TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + extra);
		return list.getAdapter();
	}

	private static View row(Activity a, int id, int n, int i) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		// Data row i sits at adapter position i plus the header count; a null convert view builds
		// a fresh row.
		return rows(a, id, n).getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** Picks a day of January 2030 and a time of 12 past an hour in the date-and-time dialog that a field opens. */
	private static void pick(Activity a, int field, int day, int hour) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(2030, 0, day);
		((TimePicker) d.findViewById(R.id.time_picker)).setCurrentHour(hour);
		((TimePicker) d.findViewById(R.id.time_picker)).setCurrentMinute(12);
		// Month 0 is January; picked values come back as 2030-01-03 9:12 in leaves and 2030-01-03
		// 9:12:00 in events. Idling the main looper lets the confirmed value reach the field
		// before the next step.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks one colleague by name in WorkmateActivity, opened from a view, and confirms. */
	private static void workmate(Activity a, int field, String name) throws Exception {
		// open starts WorkmateActivity from the field, and TestSupport.pick chooses the name
		// there.
		TestSupport.pick(open(a, field), name);
	}

	/** A form post to the stub server, as the app sends one; gives the body. */
	private static String post(String path, String... kv) throws Exception {
		// Pairs become key=value joined by &, with only the values URL-encoded in UTF-8, so
		// post(p, "a", "x y") sends a=x+y; arguments must come in pairs.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		// setDoOutput makes HttpURLConnection send the body as a POST to the stub server's host.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.app-server.example" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// Reading the response runs the request; accepted requests answer succ.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void leave(String uid, String deputy) throws Exception {
		// A two-day leave of type 1, 2030-01-03 9:12 to 2030-01-05 9:12, filed for uid with deputy
		// as work deputy.
		assertEquals("succ", post("/interface/leaveadd", "uid", uid, "tlJoinEmpl", deputy, "tlStartDate", "2030-01-03 9:12",
				"tlEndDate", "2030-01-05 9:12", "tlDays", "2.0", "tlTypeId", "1", "tlCause", "回家"));
	}

	/** As an approver: opens the first of n waiting tasks from 我的审批, comments and decides; the task leaves the list. */
	private static void decide(String user, int n, int box, String comment, int button) throws Exception {
		// Each call logs in again and rebuilds the hub, so successive calls act as different users
		// on one shared store.
		ExamListActivity list = open(hub(user), R.id.exam);
		row(list, R.id.exam_listview, n, 0).performClick();
		Activity deal = follow(list);
		EditText edit = (EditText) deal.findViewById(box);
		// The comment box turns visible only once the request has loaded for the approver, so
		// typing waits for it.
		TestSupport.until(() -> edit.getVisibility() == View.VISIBLE);
		edit.setText(comment);
		deal.findViewById(button).performClick();
		said("操作完成");
		assertTrue(deal.isFinishing());
		// The decided task must leave the list, which then holds n - 1 rows.
		rows(list, R.id.exam_listview, n - 1);
	}

	@Test
	public void hubOpensEachOfItsNineScreens() throws Exception {
		// login returns the intent the home screen is built with; the hub is opened from its icon.
		MainActivity home = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13800000003")).setup().get();
		ExamActivity hub = open(home, R.id.icon_qingjiashenpi);
		// Buttons and expected titles pair up by position; each click opens a fresh screen from
		// the same hub.
		int[] buttons = {R.id.add_leave, R.id.add_goods, R.id.add_wipeout, R.id.add_game, R.id.leave_list, R.id.goods_list,
				R.id.wipeout_list, R.id.game_list, R.id.exam};
		String[] titles = {"填写假单", "办公用品申请", "报销申请", "活动申请", "我的请假单", "我的物品申请单", "我的报销申请单",
				"我的活动申请单", "我的审批"};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(titles[i], text(open(hub, buttons[i]), R.id.title_name));
		}
	}

	@Test
	public void leaveRequestChecksEachFieldThenSendsOnlyOneAtATime() throws Exception {
		LeaveActivity form = open(hub("13800000003"), R.id.add_leave);
		Spinner type = (Spinner) form.findViewById(R.id.leave_type);
		// The spinner fills once the four leave types arrive.
		TestSupport.until(() -> type.getCount() == 4);
		type.setSelection(1);
		View submit = form.findViewById(R.id.leave_submit);
		// Each submit names the first missing field, in order: start, end, reason, deputy, then an
		// end before the start.
		submit.performClick();
		said("请选择开始时间");
		pick(form, R.id.leave_date_start, 3, 9);
		submit.performClick();
		said("请选择结束时间");
		// An end on January 1 precedes the January 3 start, which is reported only after the
		// deputy is chosen.
		pick(form, R.id.leave_date_end, 1, 9);
		submit.performClick();
		said("请填写请假原因");
		((EditText) form.findViewById(R.id.leave_reason)).setText("看病");
		submit.performClick();
		said("请选择工作代理人");
		workmate(form, R.id.leave_join_top, "赵敏");
		assertEquals("赵敏", ((TextView) ((ViewGroup) form.findViewById(R.id.leave_join_layout)).getChildAt(1)).getText());
		submit.performClick();
		said("请假开始时间不能大于请假结束时间");
		// Ending January 4 at 21:12 is 36 hours after the start, stored as 1.5 days; type position
		// 1 is stored as tlTypeId 2 and the deputy as employee 4.
		pick(form, R.id.leave_date_end, 4, 21);
		submit.performClick();
		said("提交假单成功！");
		// Success opens the requester's own leave list.
		assertEquals(LeaveMine.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		JSONObject l = store.find("leaves", "tlEmplId", "3");
		assertEquals("2030-01-03 9:12 1.5 2 4", l.get("tlStartDate") + " " + l.get("tlDays") + " " + l.get("tlTypeId") + " " + l.get("tlJoinEmpl"));
		// A second request is refused while the first is pending.
		submit.performClick();
		said("你有请假单尚未处理！本次提交失败！");
	}

	@Test
	public void myLeaveListOpensTheDetailWithBothPictures() throws Exception {
		// Employee 2 files the leave with employee 3 as deputy; its row shows two days from tlDays
		// 2.0.
		leave("2", "3");
		LeaveMine mine = open(hub("13800000002"), R.id.leave_list);
		View row = row(mine, R.id.leave_mine_listview, 1, 0);
		assertEquals("2030-01-03 9:12 - 2030-01-05 9:12 2天 申请中", text(row, R.id.leave_mine_item_startend) + " "
				+ text(row, R.id.leave_mine_item_days) + " " + text(row, R.id.leave_mine_item_status));
		row.performClick();
		LeaveDealActivity detail = follow(mine);
		SmartImageView me = (SmartImageView) detail.findViewById(R.id.leave_deal_top_icon);
		SmartImageView deputy = (SmartImageView) detail.findViewById(R.id.leave_deal_middle_icon);
		// Both portraits, requester's and deputy's, must load before the names are read.
		TestSupport.until(() -> me.getDrawable() != null && deputy.getDrawable() != null);
		assertEquals("李娜 销售部-销售经理 王强", text(detail, R.id.leave_deal_top_teName) + " "
				+ text(detail, R.id.leave_deal_top_pos) + " " + text(detail, R.id.leave_deal_middle_teName));
	}

	/** Lets the load of a list's second page fail once, then loads it again from its "more" footer; gives row 16. */
	private View secondPageAfterAFailure(Activity a, int id, String path) throws Exception {
		// null is passed as the toast text; the goods case checks its timeout toast afterwards.
		rows(a, id, 15);
		TestSupport.moreAfterAFailure(store, path, a.findViewById(R.id.more), null);
		return row(a, id, 16, 15);
	}

	@Test
	public void myListsLoadAFailedPageAgain() throws Exception {
		for (int i = 1; i <= 16; i++) {
			// Sixteen goods requests listed newest first, so the sixteenth row is the first one
			// posted.
			post("/interface/exam/addgoods", "uid", "3", "title", "纸" + i, "remark", "");
		}
		ExamMyListActivity goods = open(hub("13800000003"), R.id.goods_list);
		assertEquals("纸1", text(secondPageAfterAFailure(goods, R.id.exam_my_listview, "/interface/exam/getMyExams"), R.id.exam_my_listitem_title));
		said("获取超时");
		leave("3", "4");
		// Fifteen copies of leave 1 with ids 2 to 16; leave 1 itself is the sixteenth row's tag.
		for (int i = 2; i <= 16; i++) {
			store.table("leaves").add(new JSONObject(store.find("leaves", "tlId", "1").toString()).put("tlId", "" + i));
		}
		LeaveMine mine = open(hub("13800000003"), R.id.leave_list);
		assertEquals("1", ((TbLeave) secondPageAfterAFailure(mine, R.id.leave_mine_listview, "/interface/myLeaveList").getTag()).getTlId());
	}

	@Test
	public void leaveRequestWithoutItsTypesAsksForOne() throws Exception {
		// With leave types failing to load, every other field can be filled but the submit asks
		// for a type and no leave is stored.
		store.failing.add("/interface/leavelist");
		LeaveActivity form = open(hub("13800000003"), R.id.add_leave);
		said("获取请假类型超时");
		pick(form, R.id.leave_date_start, 3, 9);
		pick(form, R.id.leave_date_end, 4, 9);
		((EditText) form.findViewById(R.id.leave_reason)).setText("看病");
		workmate(form, R.id.leave_join_top, "赵敏");
		form.findViewById(R.id.leave_submit).performClick();
		said("请选择请假类型");
		assertEquals(null, store.find("leaves", "tlEmplId", "3"));
	}

	@Test
	public void reviewerDecidesFromTheLeaveReviewList() throws Exception {
		leave("3", "4");
		// pos 1 opens LeaveMine as employee 2's review list instead of an own list.
		TestSupport.login("13800000002");
		LeaveMine review = Robolectric.buildActivity(LeaveMine.class,
				new Intent(RuntimeEnvironment.getApplication(), LeaveMine.class).putExtra("pos", "1")).setup().get();
		row(review, R.id.leave_mine_listview, 1, 0).performClick();
		LeaveDealActivity deal = follow(review);
		// The decision bar becomes visible once the request loads for the reviewer.
		TestSupport.until(() -> deal.findViewById(R.id.leave_buttom).getVisibility() == View.VISIBLE);
		deal.findViewById(R.id.leave_buttom_ok).performClick();
		said("操作完成");
		assertEquals("1", store.find("leaves", "tlId", "1").get("tlStatus"));
	}

	@Test
	public void managerApprovesThenBossRejectsAndBothCommentsShow() throws Exception {
		// Manager employee 2 approves to tlStatus 1, then the boss rejects; the requester sees
		// both comments, a rejected status and no decision bar.
		leave("3", "4");
		decide("13800000002", 1, R.id.leave_deal_middle_manager_add, "同意", R.id.leave_buttom_ok);
		assertEquals("1", store.find("leaves", "tlId", "1").get("tlStatus"));
		decide("13800000001", 1, R.id.leave_deal_middle_boss_add, "项目紧", R.id.leave_buttom_nor);
		LeaveMine mine = open(hub("13800000003"), R.id.leave_list);
		row(mine, R.id.leave_mine_listview, 1, 0).performClick();
		LeaveDealActivity detail = follow(mine);
		TestSupport.until(() -> text(detail, R.id.leave_deal_middle_boss).equals("项目紧"));
		assertEquals("老板驳回 同意", text(detail, R.id.leave_deal_top_status) + " " + text(detail, R.id.leave_deal_middle_manager));
		assertEquals(View.GONE, detail.findViewById(R.id.leave_buttom).getVisibility());
	}

	@Test
	public void officeSuppliesRequestNeedsItsItem() throws Exception {
		// The item field is required; the request is stored in exams with kind goods.
		ExamGoodsAddActivity form = open(hub("13800000003"), R.id.add_goods);
		form.findViewById(R.id.goods_add_submit).performClick();
		said("请填写申请项目");
		((EditText) form.findViewById(R.id.goods_title)).setText("打印纸");
		form.findViewById(R.id.goods_add_submit).performClick();
		said("申请成功！");
		assertTrue(form.isFinishing());
		assertEquals("打印纸", store.find("exams", "kind", "goods").get("title"));
	}

	@Test
	public void reimbursementTakesTheItemPickedFromTheDropDown() throws Exception {
		ExamActivity hub = hub("13800000003");
		hub.findViewById(R.id.add_wipeout).performClick();
		// Built with window focus, the form opens its drop-down in a popup; option 2 fills the
		// title.
		ExamWipeOutAddActivity form = Robolectric.buildActivity(ExamWipeOutAddActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup().windowFocusChanged(true).get();
		form.findViewById(R.id.btn_select).performClick();
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.options_list);
		options.getAdapter().getView(2, null, options).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("电话费", text(form, R.id.title));
		((EditText) form.findViewById(R.id.amount)).setText("120");
		form.findViewById(R.id.wipeout_add_submit).performClick();
		said("申请成功！");
		assertEquals("电话费 120", store.find("exams", "kind", "wipeout").get("title") + " " + store.find("exams", "kind", "wipeout").get("amount"));
	}

	@Test
	public void eventRequestTakesAnotherPersonInChargeAndPickedTimes() throws Exception {
		// The person in charge starts as the logged-in employee 3 and is replaced by employee 4;
		// times are stored with seconds added.
		ExamGameAddActivity form = open(hub("13800000003"), R.id.add_game);
		ViewGroup inCharge = (ViewGroup) form.findViewById(R.id.game_inCharge_linear);
		assertEquals("王强", ((TextView) inCharge.getChildAt(1)).getText());
		form.findViewById(R.id.game_add_submit).performClick();
		said("请填写活动项目");
		workmate(form, R.id.game_inCharge_rl, "赵敏");
		assertEquals("赵敏", ((TextView) inCharge.getChildAt(1)).getText());
		((EditText) form.findViewById(R.id.game_title)).setText("春游");
		pick(form, R.id.game_starttime, 3, 9);
		pick(form, R.id.game_endtime, 3, 17);
		form.findViewById(R.id.game_add_submit).performClick();
		said("申请成功！");
		JSONObject g = store.find("exams", "kind", "game");
		assertEquals("4 春游 2030-01-03 9:12:00 2030-01-03 17:12:00", g.get("inCharge") + " " + g.get("title") + " "
				+ g.get("startTime") + " " + g.get("endTime"));
	}

	@Test
	public void myReimbursementsListTheAmountAndOpenReadOnly() throws Exception {
		// Two reimbursements by employee 3; the second, marked granted with status 1, lists first.
		assertEquals("succ", post("/interface/exam/addwipeout", "uid", "3", "title", "差旅费", "amount", "350", "remark", "出差"));
		assertEquals("succ", post("/interface/exam/addwipeout", "uid", "3", "title", "餐费", "amount", "80", "remark", ""));
		store.find("exams", "title", "餐费").put("status", "1");
		ExamMyListActivity mine = open(hub("13800000003"), R.id.wipeout_list);
		ListView list = (ListView) mine.findViewById(R.id.exam_my_listview);
		// the pending request drawn into the row view of the granted one
		View row = rows(mine, R.id.exam_my_listview, 2).getView(list.getHeaderViewsCount() + 1, row(mine, R.id.exam_my_listview, 2, 0), list);
		// Rebinding must replace every field of the reused view, status text and its blue colour
		// included, and keep nothing of the granted request.
		assertEquals("差旅费 申请中 350", text(row, R.id.exam_my_listitem_title) + " " + text(row, R.id.exam_my_listitem_status)
				+ " " + text(row, R.id.exam_my_listitem_cost));
		assertEquals(Color.rgb(0x2D, 0x7F, 0xD8), ((TextView) row.findViewById(R.id.exam_my_listitem_status)).getCurrentTextColor());
		// The detail of one's own request is read-only: the decision bar stays hidden.
		row.performClick();
		ExamWipeOutDealActivity detail = follow(mine);
		TestSupport.until(() -> text(detail, R.id.exam_wipeout_deal_cost).equals("350"));
		assertEquals("王强 销售部 销售专员 出差", text(detail, R.id.exam_wipeout_deal_teName) + " "
				+ text(detail, R.id.exam_wipeout_deal_pos) + " " + text(detail, R.id.exam_wipeout_deal_remark));
		assertEquals(View.GONE, detail.findViewById(R.id.exam_wipeout_buttom).getVisibility());
	}

	@Test
	public void pendingApprovalsOfEveryKindGoStepByStep() throws Exception {
		// One request of each kind by employee 3; the manager's list shows all four at the manager
		// step, goods first and the leave last.
		post("/interface/exam/addgoods", "uid", "3", "title", "打印纸", "remark", "");
		post("/interface/exam/addwipeout", "uid", "3", "title", "差旅费", "amount", "350", "remark", "");
		post("/interface/exam/addgame", "uid", "3", "inCharge", "3", "title", "春游", "playin", "", "costTime", "", "cost", "");
		leave("3", "4");
		ExamListActivity list = open(hub("13800000002"), R.id.exam);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			View row = row(list, R.id.exam_listview, 4, i);
			titles.append(text(row, R.id.examlist_title)).append(text(row, R.id.examlist_time_status)).append(' ');
		}
		assertEquals("办公用品审批部门经理审批 报销审批部门经理审批 活动审批部门经理审批 假单审批部门经理审批 ", titles.toString());
		// The manager's approval leaves goods request 1 at status 0; the boss, whose list then
		// holds only it, rejects it, giving status 2 and an examContent with one name：comment line
		// per approver.
		decide("13800000002", 4, R.id.exam_goods_deal_content_add, "可以", R.id.exam_goods_buttom_ok);
		assertEquals("0", store.find("exams", "id", "1").get("status"));
		decide("13800000001", 1, R.id.exam_goods_deal_content_add, "预算不足", R.id.exam_goods_buttom_nor);
		assertEquals("2 李娜：可以\n张伟：预算不足", store.find("exams", "id", "1").get("status") + " " + store.find("exams", "id", "1").get("examContent"));
	}
}
