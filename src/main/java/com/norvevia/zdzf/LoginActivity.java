/*
 * Shows the login form and fills the user name from the saved file "lln.dat", or from any
 * "com.norvevia.zdzf.LOGIN_USERNAME" broadcast that carries a non-empty "text" extra. A click on
 * the login button posts the user name and password, and LoginHandler handles the reply off the
 * click path. A reply that starts with "succ:" has that prefix removed and is parsed as JSON. It
 * is then stored in "u_inf.dat", its "teLoginName" value goes to "lln.dat", and MainActivity
 * replaces this screen. The receiver must be registered in onCreate and unregistered in onDestroy
 * as one pair.
 */
package com.norvevia.zdzf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始登陆界面Activity
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnTouchListener {

	private TextView userName, password, register;// 用户名，密码，注册
	private CheckBox rem;// 是否记住密码
	private Button btn;// 登陆按钮
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced in between.
	 */
	private LoginBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		userName = (TextView) findViewById(R.id.username);
		password = (TextView) findViewById(R.id.password);
		rem = (CheckBox) findViewById(R.id.checkBox1);
		register = (TextView) findViewById(R.id.register);
		btn = (Button) findViewById(R.id.loginbtn);
		btn.setOnClickListener(this);
		// The button has both a click and a touch listener; onTouch returns false, so the click
		// still reaches onClick.
		btn.setOnTouchListener(this);
		register.setOnClickListener(this);

		// An inner, non-static class, so onReceive can write to the userName field of this
		// activity.
		receiver = new LoginBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.LOGIN_USERNAME");
		registerReceiver(receiver, filter);

		// Runs after registration, so a broadcast that arrives later overwrites this saved name.
		loadLastLoginName();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * 加载上一次登录的用户名
	 */
	private void loadLastLoginName() {

		String lastLoginName = FileUtil.readFile(getFilesDir(),
				"lln.dat");

		// isEmpty covers both null and "", so a missing or blank file leaves the field as the
		// layout set it.
		if (!TextUtils.isEmpty(lastLoginName)) {
			userName.setText(lastLoginName);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == btn) {// 按钮登陆
			String username = userName.getText().toString();
			String pwd = password.getText().toString();
			// Both fields must be non-empty; if either is blank, no request is sent.
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("username", username);
				params.put("pwd", pwd);
				// The reply comes back later in LoginHandler, not in this method.
				client.post("https://www.app-host.example/interface/login", params,
						new LoginHandler());
			} else {
				Toast.makeText(this, "请输入用户名或密码", Toast.LENGTH_SHORT).show();
			}

		} else if (v == register) {// 注册

			Intent intent = new Intent(this, RegistAcitvity.class);
			startActivity(intent);
		}

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v == btn) {// 登陆按钮触摸事件

			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下事件
				// Press and release use the same two colours with opposite orientation, so the
				// gradient flips while the button is held.
				GradientDrawable mDrawable = new GradientDrawable(
						GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
								0xffaca7a4, 0xff383838 });
				mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				// Eight values give an x and y radius for each of the four corners, in the order
				// top-left, top-right, bottom-right, bottom-left.
				mDrawable.setCornerRadii(new float[] { dp(3), dp(3), dp(3),
						dp(3), dp(3), dp(3), dp(3), dp(3) });
				btn.setBackgroundDrawable(mDrawable);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {// 弹起事件
				GradientDrawable mDrawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
								0xffaca7a4, 0xff383838 });
				mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				mDrawable.setCornerRadii(new float[] { dp(3), dp(3), dp(3),
						dp(3), dp(3), dp(3), dp(3), dp(3) });
				btn.setBackgroundDrawable(mDrawable);
			}
		}

		// Returning false leaves the event unconsumed, so the normal click handling still runs.
		return false;
	}

	/**
	 * 更新用户名广播接收
	 * 
	 * 
	 */
	public class LoginBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("text");
			if (!TextUtils.isEmpty(text)) {
				userName.setText(text);
			}

		}
	}

	/**
	 * 登陆消息回馈处理类
	 * 
	 * 
	 */
	class LoginHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {

			// Decoded with the platform default charset.
			String text = new String(responseBody);
			// Any reply without the "succ:" prefix is treated as an error text and shown to the
			// user as it is.
			if (text.startsWith("succ:")) {
				File filesDir = getFilesDir();

				// 记住登陆信息
				if (rem.isChecked()) {

					// When "remember" is checked, an empty "al.dat" is written; a failed write
					// only shows a toast and login continues.
					boolean flag = FileUtil.saveFile(filesDir,
							"al.dat", "");

					if (!flag) {
						Toast.makeText(LoginActivity.this, "记住密码失败",
								Toast.LENGTH_SHORT).show();
					}
				}

				try {
					// Drops the five characters of "succ:", e.g. "succ:{\"teLoginName\":\"a\"}"
					// becomes "{\"teLoginName\":\"a\"}".
					String json = text.substring(5, text.length());
					// Parsing comes first, so the files below are written only for valid JSON;
					// "al.dat" may already exist by then.
					JSONObject obj = new JSONObject(json);

					// 保存登陆信息到本地
					FileUtil.saveFile(filesDir,
							"u_inf.dat", json);

					// 保存最后一次登录用户名
					FileUtil.saveFile(
							filesDir,
							"lln.dat",
							JsonUtil.findByKey(obj,
									"teLoginName"));

					Toast.makeText(LoginActivity.this, "登陆成功！",
							Toast.LENGTH_SHORT).show();

					// 加载主界面
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					// Removes the login screen from the back stack, so Back from MainActivity does
					// not return here.
					finish();
				} catch (JSONException e) {
					// On a parse error the user stays on this screen and can retry.
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "本次登陆失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {

				Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			Toast.makeText(LoginActivity.this, "本次登陆失败 code : " + statusCode,
					Toast.LENGTH_SHORT).show();
		}
	}

}
