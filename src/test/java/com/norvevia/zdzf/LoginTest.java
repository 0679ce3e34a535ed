/*
 * Robolectric tests for login, registration and the JsonUtil and FileUtil helpers, run against the
 * stub Store. Logging in writes u_inf.dat with the employee's JSON and lln.dat with the login
 * name; later login screens fill the name field from that saved state. Server answers arrive
 * asynchronously, so those checks wait with TestSupport.until, while checks of empty or malformed
 * fields are asserted right after the tap.
 */
package com.norvevia.zdzf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import backend.Store;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import java.io.File;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Store store;

	@Before
	public void setUp() throws Exception {
		// setUp runs before every test, so each test reassigns store from TestSupport.server().
		store = TestSupport.server();
	}

	private static LoginActivity loginScreen() {
		// Built with no intent, as when the app starts at login.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void logsInWritesTheSessionAndOpensHome() throws Exception {
		// TestSupport.login performs the login and returns the intent that opened the next screen.
		Intent home = TestSupport.login("13800000003");
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("登陆成功！", ShadowToast.getTextOfLatestToast());
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		assertEquals("王强", JsonUtil.findByKey(FileUtil.readFile(files, "u_inf.dat"), "teName"));
		assertEquals("13800000003", FileUtil.readFile(files, "lln.dat"));
		// A new login screen fills in the last login name.
		assertEquals("13800000003", ((TextView) loginScreen().findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void refusesWrongPasswordAndEmptyFields() throws Exception {
		LoginActivity login = loginScreen();
		// Empty fields are refused at once, so no wait is needed; a wrong password is answered by
		// the server.
		login.findViewById(R.id.loginbtn).performClick();
		assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "13800000003");
		type(login, R.id.password, "wrong");
		login.findViewById(R.id.loginbtn).performClick();
		TestSupport.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login writes no session file.
		assertNull(FileUtil.readFile(login.getFilesDir(), "u_inf.dat"));
	}

	@Test
	public void registersWithSuggestedCompanyThenLogsIn() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.register).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		RegistAcitvity reg = Robolectric.buildActivity(RegistAcitvity.class, open).setup().get();
		AutoCompleteTextView company = (AutoCompleteTextView) reg.findViewById(R.id.regist_cpname);
		// Typing part of a name brings suggestions from the server; two companies match.
		company.setText("诺维");
		TestSupport.until(() -> company.getAdapter() != null && company.getAdapter().getCount() == 2);
		assertEquals("诺维科技有限公司", ((TextView) company.getAdapter().getView(0, null, (ViewGroup) company.getParent())).getText().toString());
		company.setText("诺维科技有限公司");
		type(reg, R.id.regist_mobphone, "13900000009");
		type(reg, R.id.regist_password, "secret");
		type(reg, R.id.regist_repwd, "secret");
		reg.findViewById(R.id.regist_submit).performClick();
		TestSupport.until(reg::isFinishing);
		assertEquals("注册成功，现在你可以登录了", ShadowToast.getTextOfLatestToast());
		// After successful registration, the new account's name is filled in on the login screen
		// that was left open.
		assertEquals("13900000009", ((TextView) login.findViewById(R.id.username)).getText().toString());
		JSONObject emp = store.find("employees", "teLoginName", "13900000009");
		// The employee is tied to company id "1", and the sex, which was never typed, is stored as
		// "男".
		assertEquals("1", emp.getString("teTopOrgId"));
		assertEquals("男", emp.getString("teSex"));

		type(login, R.id.password, "secret");
		login.findViewById(R.id.loginbtn).performClick();
		TestSupport.until(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationChecksEachFieldAndRefusesATakenName() throws Exception {
		RegistAcitvity reg = Robolectric.buildActivity(RegistAcitvity.class).setup().get();
		// Each row gives password, confirmation, phone or mail, company, then the expected toast;
		// fields are checked in this order, so each row supplies only what the previous row
		// lacked.
		String[][] steps = {
				{ "", "", "", "", "请填写密码" },
				{ "a", "", "", "", "请填写确认密码" },
				{ "a", "b", "", "", "两次密码输入不匹配" },
				{ "a", "a", "", "", "请填写手机号或邮箱" },
				{ "a", "a", "1234", "", "请填写正确的手机号或邮箱" },
				{ "a", "a", "wang@example.com", "", "请填写公司名称" } };
		for (String[] s : steps) {
			type(reg, R.id.regist_password, s[0]);
			type(reg, R.id.regist_repwd, s[1]);
			type(reg, R.id.regist_mobphone, s[2]);
			type(reg, R.id.regist_cpname, s[3]);
			reg.findViewById(R.id.regist_submit).performClick();
			assertEquals(s[4], ShadowToast.getTextOfLatestToast());
		}
		// The password "a" from the last row stays; 13800000002 already exists, and the unknown
		// company is refused next.
		type(reg, R.id.regist_mobphone, "13800000002");
		type(reg, R.id.regist_cpname, "诺维科技有限公司");
		reg.findViewById(R.id.regist_submit).performClick();
		TestSupport.until(() -> "该账号已注册".equals(ShadowToast.getTextOfLatestToast()));
		type(reg, R.id.regist_mobphone, "13900000010");
		type(reg, R.id.regist_cpname, "无此公司");
		reg.findViewById(R.id.regist_submit).performClick();
		TestSupport.until(() -> "公司不存在".equals(ShadowToast.getTextOfLatestToast()));
		// With the register endpoint failing, a general failure toast appears and the screen stays
		// open.
		store.failing.add("/interface/regist");
		reg.findViewById(R.id.regist_submit).performClick();
		TestSupport.until(() -> "注册失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!reg.isFinishing());
	}

	@Test
	public void jsonUtilGivesValuesAsText() throws Exception {
		// findByKey turns numbers into text and nested objects or arrays into JSON text, gives
		// null for JSON null or a missing key, and gives null for input that is not JSON, is null,
		// or is empty.
		JSONObject o = new JSONObject("{\"n\":12,\"s\":\"x\",\"z\":null,\"o\":{\"a\":\"1\"},\"l\":[1,2]}");
		assertEquals("12", JsonUtil.findByKey(o, "n"));
		assertEquals("x", JsonUtil.findByKey(o, "s"));
		assertNull(JsonUtil.findByKey(o, "z"));
		assertNull(JsonUtil.findByKey(o, "missing"));
		assertEquals("1", new JSONObject(JsonUtil.findByKey(o, "o")).getString("a"));
		assertEquals(2, new org.json.JSONArray(JsonUtil.findByKey(o, "l")).length());
		assertNull(JsonUtil.findByKey("not json", "s"));
		assertNull(JsonUtil.findByKey((String) null, "s"));
		assertNull(JsonUtil.findByKey("", "s"));
	}

	@Test
	public void fileUtilAnswersForMissingFiles() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// A missing file reads as null with modification time -1, while an empty saved file reads
		// as "" and has a real time.
		assertNull(FileUtil.readFile(dir, "none.dat"));
		assertEquals(-1, FileUtil.getFileLastModified(dir, "none.dat"));
		assertTrue(!FileUtil.exists(dir, "none.dat"));
		assertTrue(FileUtil.saveFile(dir, "mark.dat", ""));
		assertEquals("", FileUtil.readFile(dir, "mark.dat"));
		assertTrue(FileUtil.getFileLastModified(dir, "mark.dat") > 0);
		// The Context-based save and read pair round-trips a value.
		FileUtil.save(RuntimeEnvironment.getApplication(), "bg.dat", "3");
		assertEquals("3", FileUtil.read(RuntimeEnvironment.getApplication(), "bg.dat"));
	}
}
