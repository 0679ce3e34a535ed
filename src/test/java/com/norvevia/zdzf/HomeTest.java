/*
 * Robolectric tests for the home screen (MainActivity) and the screens it opens, run against a
 * stub backend whose data lives in a Store. Each test first shapes the Store's tables, then logs
 * in through TestSupport.login and builds the activity. Because answers arrive asynchronously,
 * every check on views, toasts, dialogs or started intents is guarded by TestSupport.until. Files
 * in the app's files directory, such as u_inf.dat, dreams.dat and bg_img.dat, carry state between
 * activities built within one test. This is why a bare buildActivity call with no login intent
 * still opens as the logged-in user.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import backend.Store;
import com.norvevia.zdzf.service.MessageService;
import com.norvevia.zdzf.util.FileUtil;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, messages and dream board, run from the launcher on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Tables of the stub server; tests edit them before opening a screen so that the screen loads
	 * the edited data at start.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		// setUp runs before every test, so each test reassigns store from TestSupport.server()
		// before changing it.
		store = TestSupport.server();
		// no update offer in the way of other dialogs; the version test sets the newer version back
		store.table("versions").get(0).put("versionCode", "1");
	}

	@Test
	public void dashboardShowsUserWordBadgeAndRefreshesAnOldUserFile() throws Exception {
		// Employee "4" is the record behind this login, the same one whose teScore is raised
		// below, so this one message makes the badge read 1.
		store.message("4", "会议改到下午三点", "", "");
		MainActivity main = home("zhaomin@norvevia.example");
		assertEquals("赵敏", text(main, R.id.teName));
		assertEquals("积分：75", text(main, R.id.score));
		assertEquals("v1.0", text(main, R.id.version));
		assertEquals(R.drawable.noface, shadowOf(((ImageView) main.findViewById(R.id.user_pic)).getDrawable()).getCreatedFromResId());
		List<String> words = new ArrayList<>();
		// The word of the day is picked from the words rows with teoId "1", so the test checks
		// membership rather than one fixed text.
		for (JSONObject w : store.where("words", "teoId", "1")) {
			words.add(w.getString("text"));
		}
		assertTrue(words.contains(text(main, R.id.everyday_one)));
		// The unread count arrives after the screen is built, so the badge is read only once it
		// becomes visible.
		TestSupport.until(() -> main.findViewById(R.id.message_count).getVisibility() == View.VISIBLE);
		assertEquals("1", text(main, R.id.message_count));

		store.emp("4").put("teScore", "80");
		// Backdating the user file by 31 minutes makes it old enough that the next start fetches
		// the employee again; the wait then sees the new score written into the file.
		new File(main.getFilesDir(), "u_inf.dat").setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		// Built without a login intent, this start relies on the files saved by the earlier login.
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(() -> FileUtil.readFile(main.getFilesDir(), "u_inf.dat").contains("\"teScore\":\"80\""));
	}

	@Test
	public void iconsAndMenuOpenTheirScreensSwipeMovesPanelsBackClosesAndLeaves() throws Exception {
		MainActivity main = home("13800000001");
		// icons[i] must open screens[i]; the two arrays are paired by index.
		int[] icons = { R.id.icon_task, R.id.icon_checklist, R.id.icon_jifenpaihang, R.id.icon_renwuxiapai, R.id.icon_daibanshixiang,
				R.id.icon_message, R.id.icon_zongjinglixinxiang, R.id.icon_target, R.id.icon_qingjiashenpi };
		Class<?>[] screens = { TaskActivity.class, MyTaskCheckListActivity.class, ScoreRankingActivity.class, ToTaskActivity.class,
				TodoListActivity.class, MessageActivity.class, ManagerMailActivity.class, TargetActivity.class, ExamActivity.class };
		for (int i = 0; i < icons.length; i++) {
			main.findViewById(icons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Menu position 0 is expected to start nothing, so a null entry is compared against a null
		// intent.
		Class<?>[] items = { null, TaskActivity.class, MyTaskCheckListActivity.class, ScoreRankingActivity.class, ToTaskActivity.class,
				TargetActivity.class, ManagerMailActivity.class, TodoListActivity.class, ExamActivity.class, MessageActivity.class };
		ListView menu = (ListView) main.findViewById(R.id.listMore);
		for (int i = 0; i < items.length; i++) {
			menu.performItemClick(null, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(items[i] == null ? null : items[i].getName(), next == null ? null : next.getComponent().getClassName());
		}

		// lp is the live params object, so the polls below observe its changes; a leftMargin equal
		// to the left panel's width means the left panel is out, 0 means centred, and minus the
		// right width means the right panel is out.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.findViewById(R.id.mainLayout).getLayoutParams();
		int left = main.findViewById(R.id.leftLayout).getLayoutParams().width;
		int right = main.findViewById(R.id.rightLayout).getLayoutParams().width;
		// A rightward drag from 100 to 250 opens the left panel, the drag from 180 to 30 closes
		// it, and the leftward drag from 300 to 150 opens the right panel.
		swipe(main, 100, 250);
		TestSupport.until(() -> lp.leftMargin == left);
		swipe(main, 180, 30);
		TestSupport.until(() -> lp.leftMargin == 0);
		swipe(main, 300, 150);
		TestSupport.until(() -> lp.leftMargin == -right);
		// While a panel is open, back only slides it shut instead of leaving.
		back(main);
		TestSupport.until(() -> lp.leftMargin == 0);
		// With both panels shut, the first back press only warns with a toast.
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// This manager permits everything except System.exit, which it turns into an exception
		// carrying the status, so the exit path can be seen without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The second back press after the warning must finish the activity and reach
			// System.exit; if no exception is thrown, the app did not leave.
			back(main);
			fail("the app did not leave");
		} catch (SecurityException e) {
			assertTrue(main.isFinishing());
		} finally {
			// Clearing the manager in finally keeps it from affecting later tests, even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void signInAndOutAgainstTheOfficePositionAndTodaysRecords() throws Exception {
		MainActivity main = home("13800000001");
		// With permission granted but no known fix, sign-in answers with the location failure
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals("获取位置信息失败", sign(main, R.id.signin));
		// at takes longitude first; this point is reported as 2.2 km from the office, so sign-in
		// is refused.
		at(116.404, 39.935);
		assertEquals("您距离公司2.2千米，请到公司再签到吧", sign(main, R.id.signin));
		at(116.4045, 39.915);
		// Signing out is refused before any sign-in exists for the day.
		assertEquals("请先签到", sign(main, R.id.signout));
		assertTrue(sign(main, R.id.signin).startsWith("您已成功签到，时间："));
		// The record is stored under teId "1", the employee behind 13800000001; a repeated sign-in
		// only reports its saved time, and the distance is kept as whole metres.
		JSONObject in = store.find("signs", "teId", "1");
		assertEquals("您今天签到时间" + in.getString("time"), sign(main, R.id.signin));
		assertEquals("43", in.getString("distance"));
		assertEquals(Store.today(), in.getString("date"));
		assertTrue(sign(main, R.id.signout).startsWith("您已成功签退，时间："));

		// For the employee behind 13800000005, the sign-in button is hidden.
		MainActivity other = home("13800000005");
		assertEquals(View.GONE, other.findViewById(R.id.signin).getVisibility());
	}

	@Test
	public void pickedBackgroundIsMarkedSavedAndShownNowAndAtTheNextStart() throws Exception {
		MainActivity main = home("13800000002");
		assertEquals(R.drawable.main_bg_1, background(main));
		main.findViewById(R.id.setup).performClick();
		// The picker is built from the intent the setup button started, as the system would do.
		MainBgActivity bg = Robolectric.buildActivity(MainBgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, bg.findViewById(R.id.main_bg_1_checked).getVisibility());
		bg.findViewById(R.id.main_bg_3).performClick();
		assertEquals(View.VISIBLE, bg.findViewById(R.id.main_bg_3_checked).getVisibility());
		assertEquals(View.GONE, bg.findViewById(R.id.main_bg_1_checked).getVisibility());
		// The choice is saved as its number in bg_img.dat.
		assertEquals("3", FileUtil.read(bg, "bg_img.dat"));
		// Running the main looper lets the still-open home screen apply the new background; a
		// fresh home screen reads it from the file.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.main_bg_3, background(main));
		assertEquals(R.drawable.main_bg_3, background(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	@Test
	public void logOutRemovesTheLoginFilesAndOpensTheLoginScreen() throws Exception {
		MainActivity main = home("13800000002");
		File dir = main.getFilesDir();
		// Log-out asks for confirmation; pressing the positive button confirms it.
		main.findViewById(R.id.quick).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(dir, "u_inf.dat").exists());
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The login screen opened after log-out still shows the name that was logged out.
		assertEquals("13800000002", ((EditText) login.findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void dreamBoardShowsDreamRankingAndTargetsOnceIn30Minutes() throws Exception {
		Calendar now = Calendar.getInstance();
		String year = "" + now.get(Calendar.YEAR);
		// Targets are dated to the current year, and the monthly one to the current month, because
		// the dream board shows only those; Calendar.MONTH counts from 0, hence the +1.
		store.table("targets").add(new JSONObject().put("ttId", "91").put("ttEmpId", "3").put("ttType", "1").put("ttYear", year));
		store.table("targets").add(new JSONObject().put("ttId", "92").put("ttEmpId", "3").put("ttType", "2").put("ttYear", year)
				.put("ttMonth", "" + (now.get(Calendar.MONTH) + 1)));
		// The details render as content,standard, with entries joined by ";", and an empty
		// standard leaves the content alone, giving "拜访客户;回款,100万".
		detail("91", "年销售额", "500万");
		detail("92", "拜访客户", "");
		detail("92", "回款", "100万");
		MainActivity main = home("13800000003");
		// The dream board opens by itself after login for employee 3.
		TestSupport.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		DreamDialogActivity dream = Robolectric.buildActivity(DreamDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("三年内成为销售冠军，带父母去旅行。", text(dream, R.id.mxb_text));
		assertEquals("年销售额,500万", text(dream, R.id.mxb_target4year));
		assertEquals("拜访客户;回款,100万", text(dream, R.id.mxb_target4month));
		ListView ranking = (ListView) dream.findViewById(R.id.mxb_listview);
		assertEquals(4, ranking.getAdapter().getCount());
		View first = ranking.getAdapter().getView(0, null, ranking);
		assertEquals("1", text(first, R.id.dream_item_pm));
		assertEquals("张伟\n120", text(first, R.id.dream_item_score_namescore));
		dream.findViewById(R.id.exit_layout).performClick();
		assertTrue(dream.isFinishing());

		// A second start within 30 minutes must not show the board again; settle gives a late
		// start time to appear.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertNull(shadowOf(again).getNextStartedActivity());
		// Deleting dreams.dat removes the file left by the previous account, so for 13800000002
		// the absence of a board comes from the account itself; no dreams.dat is written then.
		new File(main.getFilesDir(), "dreams.dat").delete();
		MainActivity noDream = home("13800000002");
		settle();
		assertNull(shadowOf(noDream).getNextStartedActivity());
		assertFalse(new File(noDream.getFilesDir(), "dreams.dat").exists());
	}

	@Test
	public void messagesOpenWhatTheirJumpTypeNamesAndHandledOnesLeave() throws Exception {
		MainActivity main = home("13800000002");
		// Employee 2 has 3 unread messages among 4.
		TestSupport.until(() -> "3".equals(text(main, R.id.message_count)));
		MessageActivity msgs = messages(main);
		List<View> rows = rows(msgs, 4);
		assertTrue(text(rows.get(0), R.id.message_list_item_content).startsWith("【2026-12-15 17:30:00】王强已完成"));
		// Unread rows are drawn black and read rows gray; opening row 0 turns it gray, sets
		// tmStatus "1" in the store and, with nothing unread left, hides the badge.
		assertEquals(android.graphics.Color.BLACK, ((TextView) rows.get(0).findViewById(R.id.message_list_item_content)).getCurrentTextColor());
		assertEquals(android.graphics.Color.GRAY, ((TextView) rows.get(2).findViewById(R.id.message_list_item_content)).getCurrentTextColor());
		// Each row opens the screen its jump type names, in list order.
		opens(msgs, rows, TargetViewActivity.class, TargetViewActivity.class, TargetAddActivity.class, MyTaskCheckDetail.class);
		assertEquals(android.graphics.Color.GRAY, ((TextView) rows.get(0).findViewById(R.id.message_list_item_content)).getCurrentTextColor());
		assertEquals("1", store.find("messages", "tmId", "8").getString("tmStatus"));
		TestSupport.until(() -> main.findViewById(R.id.message_count).getVisibility() == View.GONE);

		// This broadcast makes the list drop a message that has been handled: the store marks
		// message 1 hidden and one row fewer remains.
		Intent handled = new Intent("com.norvevia.zdzf.MESSAGE_BROADCAST").putExtra("text", "2").putExtra("listStr", "1");
		msgs.sendBroadcast(handled);
		TestSupport.until(() -> store.find("messages", "tmId", "1").has("hidden"));
		assertEquals(3, rows(msgs, 3).size());

		// With no dreams, employee 3's home screen opens no dream board.
		store.table("dreams").clear();
		MessageActivity mine = messages(home("13800000003"));
		// For this account the third message opens TaskActivity, carrying its work date, instead
		// of TargetAddActivity.
		List<Intent> opened = opens(mine, rows(mine, 4), TargetViewActivity.class, TargetViewActivity.class, TaskActivity.class,
				MyTaskCheckDetail.class);
		assertEquals("2024-05-08", opened.get(2).getStringExtra("tewWorkDate"));
		assertEquals("1", opened.get(3).getStringExtra("wid"));
	}

	@Test
	public void messagesArePagedAndPullToRefreshReloads() throws Exception {
		// 16 new messages exceed the first page of 15 rows.
		for (int i = 0; i < 16; i++) {
			store.message("1", "通知" + i, "", "");
		}
		MessageActivity msgs = messages(home("13800000001"));
		assertEquals(View.GONE, rows(msgs, 15).get(0).findViewById(R.id.message_list_item_right).getVisibility());
		ListView list = (ListView) msgs.findViewById(R.id.messagelist);
		// With 15 rows, rows() treats positions 1 to 15 as rows, so position 16 is the trailing
		// item holding the more view.
		TestSupport.moreAfterAFailure(store, "/interface/messagelist", list.getAdapter().getView(16, null, list).findViewById(R.id.more),
				"获取消息列表超时");
		// The second page brings the total to 18: the 16 added and the 2 employee 1 already had,
		// the last of which is a mail with id "2".
		List<View> all = rows(msgs, 18);
		Intent letter = opens(msgs, all.subList(16, 18), TargetViewActivity.class, ManagerMailBoxDetailActivity.class).get(1);
		assertEquals("2", letter.getStringExtra("id"));
		store.message("1", "最新通知", "", "");
		TestSupport.pull(list);
		// substring(21) skips the bracketed time prefix: one bracket, 19 characters of yyyy-MM-dd
		// HH:mm:ss, then the closing bracket.
		assertEquals("最新通知", text(rows(msgs, 15).get(0), R.id.message_list_item_content).substring(21));
	}

	@Test
	public void messageServiceKeepsTheBadgeCurrent() throws Exception {
		MainActivity main = home("13800000002");
		TestSupport.until(() -> "3".equals(text(main, R.id.message_count)));
		// The home screen started MessageService; starting that intent by hand runs a check at
		// once.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
		store.message("2", "新任务", "", "");
		Robolectric.buildService(MessageService.class, service).create().startCommand(0, 1);
		TestSupport.until(() -> "4".equals(text(main, R.id.message_count)));
		store.message("2", "又一个新任务", "", "");
		// Advancing the main looper by 61 seconds must bring the next periodic check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TestSupport.until(() -> "5".equals(text(main, R.id.message_count)));
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndOpenedTheSameVersionIsNot() throws Exception {
		// Version code 2 is above the installed 1 that setUp restores, so an update is offered.
		store.table("versions").get(0).put("versionCode", "2");
		MainActivity main = home("zhaomin@norvevia.example");
		TestSupport.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.soft_update_title), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		TestSupport.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installed file must match the stub server's apk byte for byte and lie in the
		// external cache directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/upload/zdzf-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(main.getExternalCacheDir(), new File(install.getData().getPath()).getParentFile());
		assertFalse(progress.isShowing());

		// With the versions equal again, a new start must raise no dialog, so the latest dialog
		// stays the old progress dialog.
		store.table("versions").get(0).put("versionCode", "1");
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	/** Logs in and opens the home screen as the login screen starts it; waits for the word of the day. */
	private static MainActivity home(String login) throws Exception {
		// A visible word of the day marks the dashboard as loaded.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login(login)).setup().get();
		TestSupport.until(() -> main.findViewById(R.id.everyday_one).getVisibility() == View.VISIBLE);
		return main;
	}

	private static MessageActivity messages(MainActivity main) {
		main.findViewById(R.id.icon_message).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Intents queued earlier, such as other screens the home screen started, are consumed
		// until the MessageActivity intent appears.
		while (!next.getComponent().getClassName().equals(MessageActivity.class.getName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		return Robolectric.buildActivity(MessageActivity.class, next).setup().get();
	}

	/** The message rows once the list holds n of them. */
	private static List<View> rows(MessageActivity msgs, int n) throws Exception {
		ListView list = (ListView) msgs.findViewById(R.id.messagelist);
		// The adapter holds one item before the rows and one after, so it counts n + 2 and the
		// rows sit at positions 1 to n.
		TestSupport.until(() -> list.getAdapter().getCount() - 2 == n);
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 1; i <= n; i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/** Taps each row and checks the screen it opens; gives the intents. */
	private static List<Intent> opens(MessageActivity msgs, List<View> rows, Class<?>... screens) throws Exception {
		List<Intent> opened = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).performClick();
			// A tap is answered asynchronously, so the test waits until an intent is queued before
			// taking it.
			TestSupport.until(() -> shadowOf(msgs).peekNextStartedActivity() != null);
			opened.add(shadowOf(msgs).getNextStartedActivity());
			assertEquals(screens[i].getName(), opened.get(i).getComponent().getClassName());
		}
		return opened;
	}

	/** Taps a sign button and gives the toast that answers it. */
	private static String sign(MainActivity main, int button) throws Exception {
		// Counting the toasts first keeps an older toast from being taken as the answer.
		int shown = ShadowToast.shownToastCount();
		main.findViewById(button).performClick();
		TestSupport.until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Sets the last known GPS fix at the given longitude and latitude, stamped with the current
	 * time.
	 */
	private static void at(double lng, double lat) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	private void detail(String ttId, String content, String standard) throws Exception {
		store.table("targetdetails").add(new JSONObject().put("ttdTargetId", ttId).put("ttdContent", content).put("ttdStandard", standard));
	}

	private static int background(MainActivity main) {
		return shadowOf(main.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId();
	}

	/**
	 * Moves in 10-pixel steps at y 200, so fromX minus toX must be a multiple of 10 for the loop
	 * to reach toX.
	 */
	private static void swipe(Activity a, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int x = fromX; x != toX; x += fromX > toX ? -10 : 10) {
			// t grows by 10 on each move, so event times keep rising.
			a.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static void back(MainActivity main) {
		// Calls onKeyDown directly, the handler where MainActivity reacts to back.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Lets answers that should change nothing arrive. */
	private static void settle() throws Exception {
		// Polls TestSupport.until for a full second with a condition that depends only on the
		// clock.
		long end = System.currentTimeMillis() + 1000;
		TestSupport.until(() -> System.currentTimeMillis() > end);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
