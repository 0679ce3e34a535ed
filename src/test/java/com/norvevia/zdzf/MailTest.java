/*
 * Drives the general manager's mailbox screens under Robolectric against the store that
 * TestSupport.server() returns. It checks both what each screen shows and what it wrote to the
 * "mails", "messages" and "scores" tables. Each test starts from a MainActivity built with a
 * TestSupport.login intent, then moves on by tapping a view and following the intent that tap
 * queued on the shadow activity. mailbox, detail and loaded chain these steps to reach the list or
 * a loaded letter, and row steps over the list's header and footer.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import backend.Store;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The general manager's mailbox: write, list and delete, read, award, process, history, hand down. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	/**
	 * Read directly by the tests to check the rows the screens wrote; reassigned before every
	 * test.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = TestSupport.server();
	}

	/** The next screen a screen started of one class, built with the intent it sent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T follow(Activity from, Class<T> c) throws Exception {
		// Pops queued start intents in order and drops any for other classes, so the screen must
		// already have queued one for c; if the queue runs dry, getNextStartedActivity returns
		// null and getComponent throws a NullPointerException.
		Intent i = shadowOf(from).getNextStartedActivity();
		while (!i.getComponent().getClassName().equals(c.getName())) {
			i = shadowOf(from).getNextStartedActivity();
		}
		// Building with the very intent the screen sent carries its extras into the new activity;
		// setup() takes it through create, start and resume.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * follow does not wait, so the click must queue the start before performClick returns.
	 */
	private static <T extends Activity> T open(Activity from, int id, Class<T> c) throws Exception {
		from.findViewById(id).performClick();
		return follow(from, c);
	}

	private static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is compared, so if the same text is already the latest, the wait ends
	 * at once.
	 */
	private static void said(String toast) throws Exception {
		TestSupport.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Row i of a list once it holds n rows (AutoListView adds a header and a footer). */
	private static View row(Activity a, int id, int n, int i) throws Exception {
		ListView list = (ListView) a.findViewById(id);
		TestSupport.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + 2);
		return list.getAdapter().getView(i + 1, null, list);
	}

	/** The mailbox list of a user, opened from the home icon and the title-bar icon of the letter form. */
	private static ManagerMailBoxListActivity mailbox(String login) throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class, TestSupport.login(login)).setup().get();
		ManagerMailActivity form = open(home, R.id.icon_zongjinglixinxiang, ManagerMailActivity.class);
		((ViewGroup) form.findViewById(R.id.function_menu)).getChildAt(0).performClick();
		// Tapping the title-bar entry must both finish the form and queue the list screen that
		// follow then picks up.
		assertTrue(form.isFinishing());
		return follow(form, ManagerMailBoxListActivity.class);
	}

	/** The detail of row i of n in a user's mailbox, once loaded. */
	private static ManagerMailBoxDetailActivity detail(String login, int n, int i) throws Exception {
		ManagerMailBoxListActivity list = mailbox(login);
		row(list, R.id.mailbox_listview, n, i).performClick();
		return loaded(follow(list, ManagerMailBoxDetailActivity.class));
	}

	/**
	 * The detail screen fills its fields only after its request returns, so a non-empty title is
	 * taken as the sign that the letter has loaded.
	 */
	private static ManagerMailBoxDetailActivity loaded(ManagerMailBoxDetailActivity d) throws Exception {
		TestSupport.until(() -> text(d, R.id.mailbox_detail_title).length() > 0);
		return d;
	}

	/**
	 * Relies on rows being appended in the order the actions created them, so this is the
	 * notification the latest action sent.
	 */
	private JSONObject lastMessage() {
		return store.table("messages").get(store.table("messages").size() - 1);
	}

	/**
	 * Four events, 10 ms apart at a fixed y of 20: down, two moves at one and two thirds of the
	 * way, then up; from 10 to 200 the x values are 10, 73.3, 136.7 and 200.
	 */
	private static void fling(View row, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float[] xs = { from, (from * 2 + to) / 3, (from + to * 2) / 3, to };
		for (int i = 0; i < 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 20, 0));
		}
	}

	@Test
	public void writesALetterAndTheManagerIsToldOfIt() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13800000003")).setup().get();
		ManagerMailActivity form = open(home, R.id.icon_zongjinglixinxiang, ManagerMailActivity.class);
		// Each step holds a field id as a string, the text to type and the toast expected while
		// that field is still empty.
		String[][] steps = { { R.id.manager_mail_title + "", "加班餐补", "请填写信件主题" },
				{ R.id.manager_mail_background + "", "晚上加班没有餐补", "请填写问题背景" },
				{ R.id.manager_mail_advice + "", "建议加班超过两小时给餐补", "请填写陈述或建议" } };
		// Each pass taps submit with one more field filled, so the steps must follow the order in
		// which the form checks its fields; in any other order a different toast would appear.
		for (String[] s : steps) {
			form.findViewById(R.id.manager_mail_submit).performClick();
			said(s[2]);
			type(form, Integer.parseInt(s[0]), s[1]);
		}
		((Spinner) form.findViewById(R.id.manager_mail_sort_select)).setSelection(2);
		form.findViewById(R.id.manager_mail_submit).performClick();
		said("发送成功！");
		assertTrue(form.isFinishing());
		JSONObject m = store.find("mails", "title", "加班餐补");
		assertEquals("3 3 1 0", m.get("mailType") + " " + m.get("empId") + " " + m.get("receiveId") + " " + m.get("status"));

		JSONObject msg = lastMessage();
		// The notification's tmLookInfo carries the new letter's id, which lets the tap below open
		// that letter.
		assertEquals("1 3 " + m.get("id"), msg.get("tmReceiver") + " " + msg.get("jumpType") + " " + msg.get("tmLookInfo"));
		MainActivity gm = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13800000001")).setup().get();
		MessageActivity msgs = open(gm, R.id.icon_message, MessageActivity.class);
		ListView list = (ListView) msgs.findViewById(R.id.messagelist);
		TestSupport.until(() -> list.getAdapter().getCount() > 2);
		// Skips the header at position 0 and the footer at the last position, and clicks the row
		// whose tag equals the new message's tmId.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			View r = list.getAdapter().getView(i, null, list);
			if (msg.getString("tmId").equals(r.getTag())) {
				r.performClick();
			}
		}
		ManagerMailBoxDetailActivity d = loaded(follow(msgs, ManagerMailBoxDetailActivity.class));
		assertEquals("加班餐补 王强 未处理 投诉建议 晚上加班没有餐补 建议加班超过两小时给餐补", text(d, R.id.mailbox_detail_title) + " "
				+ text(d, R.id.mailbox_detail_teName) + " " + text(d, R.id.mailbox_detail_status) + " "
				+ text(d, R.id.mailbox_detail_sort) + " " + text(d, R.id.mailbox_detail_bg) + " " + text(d, R.id.mailbox_detail_content));
	}

	@Test
	public void listsTheLettersAndDeletesOneBySwipeForThatUserOnly() throws Exception {
		ManagerMailBoxListActivity list = mailbox("13800000001");
		View first = row(list, R.id.mailbox_listview, 2, 0);
		assertEquals("建议报销客户拜访交通费 发件人：王强 收件人：张伟 发送时间：2026-12-08 09:30:00 未处理",
				text(first, R.id.mailbox_listview_item_title) + " " + text(first, R.id.mailbox_listview_item_sender) + " "
						+ text(first, R.id.mailbox_listview_item_receiver) + " " + text(first, R.id.mailbox_listview_item_time) + " "
						+ text(first, R.id.mailbox_listview_item_status));
		assertEquals("已处理", text(row(list, R.id.mailbox_listview, 2, 1), R.id.mailbox_listview_item_status));
		// Keeps the latest dialog from before any swipe, so the identity checks below tell whether
		// a tap raised a new one.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// A rightward fling followed by a leftward one leaves the row closed, so its delete button
		// must raise no dialog.
		fling(first, 10, 200);
		fling(first, 200, 10);
		first.findViewById(R.id.mailbox_listview_item_right).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == none);
		// The row is reopened, then rebound to the second letter; the test expects the open state
		// to stay with the letter, not the recycled view, so the button is inert there.
		fling(first, 10, 200);
		ListView lv = (ListView) list.findViewById(R.id.mailbox_listview);
		lv.getAdapter().getView(2, first, lv); // the swiped row reused for the second letter
		first.findViewById(R.id.mailbox_listview_item_right).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == none);
		// Rebound to the first letter, the row is open again, and the tap raises the confirmation
		// whose positive button deletes.
		lv.getAdapter().getView(1, first, lv);
		first.findViewById(R.id.mailbox_listview_item_right).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		said("删除成功");
		assertEquals("希望增加销售技能培训", text(row(list, R.id.mailbox_listview, 1, 0), R.id.mailbox_listview_item_title));
		// The returned intent is not used; the list is built bare for the other login, whose list
		// must still hold its one row.
		TestSupport.login("13800000003");
		row(Robolectric.buildActivity(ManagerMailBoxListActivity.class).setup().get(), R.id.mailbox_listview, 1, 0);
	}

	@Test
	public void listIsPagedByFifteen() throws Exception {
		// Fifteen copies of letter 2 get ids 3 to 17, making 17 letters, two more than one page of
		// fifteen.
		for (int i = 0; i < 15; i++) {
			store.table("mails").add(new JSONObject(store.find("mails", "id", "2").toString()).put("id", String.valueOf(i + 3)));
		}
		ManagerMailBoxListActivity list = mailbox("13800000001");
		row(list, R.id.mailbox_listview, 15, 14);
		ListView lv = (ListView) list.findViewById(R.id.mailbox_listview);
		// The footer sits at adapter position 16 (15 rows plus the header) and holds the more
		// button; the helper gets the list endpoint and the timeout toast.
		TestSupport.moreAfterAFailure(store, "/interface/mailist", lv.getAdapter().getView(16, null, lv).findViewById(R.id.more), "获取邮件列表超时");
		row(list, R.id.mailbox_listview, 17, 16);
	}

	@Test
	public void awardsTheWriterOnce() throws Exception {
		ManagerMailBoxDetailActivity d = detail("13800000001", 2, 0);
		ManagerMailBoxDetailJlActivity jl = open(d, R.id.mailbox_detailmain_jl_area, ManagerMailBoxDetailJlActivity.class);
		assertEquals("建议报销客户拜访交通费", text(jl, R.id.mailbox_detail_title));
		// Submitting with no grade chosen is refused before anything is sent.
		jl.findViewById(R.id.mailbox_detail_jl_submit).performClick();
		said("请选择奖励内容");
		((RadioGroup) jl.findViewById(R.id.mailbox_detail_jl_choose)).check(R.id.mailbox_detail_jl_good);
		jl.findViewById(R.id.mailbox_detail_jl_submit).performClick();
		said("操作成功！");
		String good = jl.getString(R.string.mailbox_jl_good);
		// Once the award screen succeeds, the detail screen shows the grade and hides its award
		// area.
		TestSupport.until(() -> good.equals(text(d, R.id.mailbox_detail_jiangli)));
		assertTrue(shown(d, R.id.mailbox_detail_jiangli_linear) && !shown(d, R.id.mailbox_detailmain_jl_area));
		// The award shows in employee 3's teScore and as a new "scores" row naming employee,
		// points and the awarding user.
		assertEquals("108", store.emp("3").getString("teScore"));
		JSONObject score = store.table("scores").get(store.table("scores").size() - 1);
		assertEquals("3 20 1", score.get("teId") + " " + score.get("score") + " " + score.get("opId"));

		// A second award screen built from the same intent tries another grade; the reread detail
		// keeps the first grade, the screen stays open and the score is unchanged.
		ManagerMailBoxDetailJlActivity again = Robolectric.buildActivity(ManagerMailBoxDetailJlActivity.class, jl.getIntent()).setup().get();
		((RadioGroup) again.findViewById(R.id.mailbox_detail_jl_choose)).check(R.id.mailbox_detail_jl_verygood);
		again.findViewById(R.id.mailbox_detail_jl_submit).performClick();
		ManagerMailBoxDetailActivity reread = loaded(Robolectric.buildActivity(ManagerMailBoxDetailActivity.class, d.getIntent()).setup().get());
		assertEquals(good, text(reread, R.id.mailbox_detail_jiangli));
		assertTrue(!shown(reread, R.id.mailbox_detailmain_jl_area) && !again.isFinishing());
		assertEquals("108", store.emp("3").getString("teScore"));
	}

	@Test
	public void processesTheLetterAndShowsTheRecord() throws Exception {
		ManagerMailBoxDetailActivity d = detail("13800000001", 2, 0);
		ManagerMailBoxDetailDealActivity deal = open(d, R.id.mailbox_detailmain_cl_area, ManagerMailBoxDetailDealActivity.class);
		deal.findViewById(R.id.mailbox_detail_deal_submit).performClick();
		said("请填写处理意见");
		((Spinner) deal.findViewById(R.id.mailbox_deal_select)).setSelection(1);
		type(deal, R.id.mailbox_deal_content, "下月起按票据报销");
		deal.findViewById(R.id.mailbox_detail_deal_submit).performClick();
		said("处理成功，详情请点击处理记录查看");
		TestSupport.until(() -> "已处理".equals(text(d, R.id.mailbox_detail_status)));
		assertTrue(!shown(d, R.id.mailbox_detailmain_cl_area));
		assertEquals("2 下月起按票据报销", store.find("mails", "id", "2").get("status") + " " + store.find("mails", "id", "2").get("dealContent"));

		ManagerMailBoxDetailListActivity history = open(d, R.id.mailbox_detailmain_cljl_area, ManagerMailBoxDetailListActivity.class);
		ListView records = (ListView) history.findViewById(R.id.mailbox_clistview);
		TestSupport.until(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
		// The record list has no header here, so position 0 is the single record: handler, action
		// and opinion.
		View r = records.getAdapter().getView(0, null, records);
		assertEquals("张伟 处理 下月起按票据报销", text(r, R.id.mailbox_clist_item_teName) + " " + text(r, R.id.mailbox_clist_item_type) + " "
				+ text(r, R.id.mailbox_clist_tiem_content));
	}

	@Test
	public void handsTheLetterDownOnceAndTheColleagueMayDealWithIt() throws Exception {
		ManagerMailBoxDetailActivity d = detail("13800000001", 2, 0);
		ManagerMailBoxDetailXpActivity xp = open(d, R.id.mailbox_detailmain_xp_area, ManagerMailBoxDetailXpActivity.class);
		xp.findViewById(R.id.mailbox_xp_submit).performClick();
		said("请选择下派人");
		// The chosen colleague's name appears as the second child of mailbox_xp2_layout.
		pick(xp, "李娜");
		assertEquals("李娜", ((TextView) ((ViewGroup) xp.findViewById(R.id.mailbox_xp2_layout)).getChildAt(1)).getText());
		xp.findViewById(R.id.mailbox_xp_submit).performClick();
		said("请填写下派意见");
		type(xp, R.id.mailbox_xpCon, "请李娜核算交通费");
		xp.findViewById(R.id.mailbox_xp_submit).performClick();
		said("下派成功，详情请点击处理记录查看");
		TestSupport.until(() -> !shown(d, R.id.mailbox_detailmain_xp_area));
		// The colleague is told with a message pointing at letter 2.
		JSONObject msg = lastMessage();
		assertEquals("2 3 2", msg.get("tmReceiver") + " " + msg.get("jumpType") + " " + msg.get("tmLookInfo"));

		// A second hand-down from the same intent is refused, even to another colleague.
		ManagerMailBoxDetailXpActivity again = Robolectric.buildActivity(ManagerMailBoxDetailXpActivity.class, xp.getIntent()).setup().get();
		pick(again, "赵敏");
		type(again, R.id.mailbox_xpCon, "再派一次");
		again.findViewById(R.id.mailbox_xp_submit).performClick();
		said("请不要重复下派");

		// The colleague's mailbox holds just this letter, which they may process but not hand down
		// again.
		ManagerMailBoxDetailActivity handed = detail("13800000002", 1, 0);
		assertTrue(shown(handed, R.id.mailbox_detailmain_cl_area) && !shown(handed, R.id.mailbox_detailmain_xp_area));
	}

	@Test
	public void theWriterMayOnlyReadAndSeeTheRecord() throws Exception {
		// The writer's view of a processed letter offers only the processing record.
		ManagerMailBoxDetailActivity d = detail("zhaomin@norvevia.example", 1, 0);
		assertEquals("已处理 员工成长", text(d, R.id.mailbox_detail_status) + " " + text(d, R.id.mailbox_detail_sort));
		assertTrue(!shown(d, R.id.mailbox_detailmain_jl_area) && !shown(d, R.id.mailbox_detailmain_cl_area)
				&& !shown(d, R.id.mailbox_detailmain_xp_area) && shown(d, R.id.mailbox_detailmain_cljl_area));
	}

	/**
	 * Opens the colleague picker from mailbox_xp2 and has TestSupport.pick choose name in it.
	 */
	private static void pick(Activity xp, String name) throws Exception {
		TestSupport.pick(open(xp, R.id.mailbox_xp2, WorkmateActivity.class), name);
	}
}
