/*
 * Shows a form for a message with a subject, a category chosen from a spinner, a background text
 * and a suggestion, then posts it to the server. init fills the spinner and adds a tagged icon to
 * the function_menu layout that opens ManagerMailBoxListActivity. onClick checks the three text
 * fields in order and sends the request only when the user id from getLoginInfo is all digits.
 * SendMailHandler reads the JSON reply, closes the form on success and shows a toast on any other
 * result.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送总经理信箱Activity
 * 
 */
public class ManagerMailActivity extends BaseActivity {

	/**
	 * Holds the icon that init adds; it is found by R.id.function_menu.
	 */
	private LinearLayout titleline;
	private EditText title, background, advice;
	private Spinner sort;
	private Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.manager_mail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		setTitleBar("总经理信箱");

		init();
	}

	private void init() {
		titleline = (LinearLayout) findViewById(R.id.function_menu);
		title = (EditText) findViewById(R.id.manager_mail_title);
		sort = (Spinner) findViewById(R.id.manager_mail_sort_select);
		background = (EditText) findViewById(R.id.manager_mail_background);
		advice = (EditText) findViewById(R.id.manager_mail_advice);
		submit = (Button) findViewById(R.id.manager_mail_submit);

		submit.setOnClickListener(this);

		// The order of the entries defines the mailType sent, which is the position plus one.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] { "公司管理",
						"员工成长", "投诉建议", "其他" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(adapter);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		// 总经理信箱
		ImageView tadd = new ImageView(this);
		tadd.setImageResource(R.drawable.analy_mail);
		tadd.setPadding(dip(20), 0, dip(20), 0);
		tadd.setLayoutParams(lp);
		// onClick recognises this view only by its tag, since no field holds it.
		tadd.setTag("my_mail");
		tadd.setOnClickListener(this);
		titleline.addView(tadd);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if(v == submit){
			String t = title.getText().toString();
			String b = background.getText().toString();
			String c = advice.getText().toString();

			// Fields are checked in order, and only the first empty one is reported.
			if (TextUtils.isEmpty(t)) {
				Toast.makeText(this, "请填写信件主题", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(b)){
				Toast.makeText(this, "请填写问题背景", Toast.LENGTH_SHORT).show();	
			} else if (TextUtils.isEmpty(c)){
				Toast.makeText(this, "请填写陈述或建议", Toast.LENGTH_SHORT).show();		
			} else {

				// For an ArrayAdapter the item id equals the position, so e.g. "投诉建议" at index 2
				// is sent as mailType "3".
				Long mt = sort.getSelectedItemId() + 1;

				String uid = getLoginInfo("teId");

				// When the id is null or not all digits, nothing is sent and no message is shown.
				if (uid != null && uid.matches("\\d+")) {
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					params.put("title", t);
					params.put("mailType", "" + mt);
					params.put("background", b);
					params.put("content", c);
					client.post("https://www.app-host.example/interface/sendmail", params,
							new SendMailHandler());
				}
			}
		} else if (v.getTag() != null ){
			if ("my_mail".equals(v.getTag().toString())) {// 我的

				Intent intent = new Intent(this, ManagerMailBoxListActivity.class);
				startActivity(intent);
				// Closes the form, so Back from the list does not return to it.
				finish();
			}
		}

	}

	/**
	 * 发送总经理信箱回馈
	 * 
	 * 
	 */
	class SendMailHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			String result = new String(responseBody);

			// An empty body gives no feedback at all.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);

					// Success means the value found for key "succ" is the string "succ"; any other
					// value counts as failure.
					result = JsonUtil.findByKey(json, "succ");

					if ("succ".equals(result)) {

						Toast.makeText(ManagerMailActivity.this, "发送成功！",
								Toast.LENGTH_LONG).show();

						// The form closes only after a confirmed send, so the user's text stays on
						// screen after any failure.
						finish();
					} else {
						Toast.makeText(ManagerMailActivity.this, "邮件发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ManagerMailActivity.this, "邮件发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {

			// Every request failure shows the same timeout message; the status code is not shown.
			Toast.makeText(ManagerMailActivity.this, "邮件发送超时", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
