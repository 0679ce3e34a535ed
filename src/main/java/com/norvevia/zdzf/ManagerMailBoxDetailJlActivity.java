/*
 * Lets the manager reward the letter passed as the "box" extra. The checked radio button's text is
 * compared with three string resources to get a score of 50, 20 or 10. A non-zero score is posted
 * to mailboxjl. On "succ", the chosen text is broadcast with key "jl", so the detail screen shows
 * it and hides its reward area, and this screen closes.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbMailBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 信件奖励页面
 */
public class ManagerMailBoxDetailJlActivity extends ManagerMailBoxDetailActivity {

	private RadioGroup group;
	
	private Button submit;
	
	/**
	 * Kept from the click until the response, so the handler broadcasts the text of the button
	 * that was submitted.
	 */
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.manager_mail_detail_jl;
		titleName = "信件奖励";
		child = true;
		super.onCreate(savedInstanceState);
		box = (TbMailBox) getIntent().getSerializableExtra("box");
		loadData();
		init();
	}
	
	/**
	 * 初始化控件
	 */
	private void init() {
		group = (RadioGroup) findViewById(R.id.mailbox_detail_jl_choose);
		submit = (Button) findViewById(R.id.mailbox_detail_jl_submit);
		submit.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		if(v == submit) {
			int gid = group.getCheckedRadioButtonId();
			if(gid == -1) {
				Toast.makeText(ManagerMailBoxDetailJlActivity.this, "请选择奖励内容", Toast.LENGTH_SHORT).show();
			}else {
				int score = 0;
				RadioButton button = (RadioButton) findViewById(gid);
				content = button.getText().toString();
				// Matching uses the displayed text, so button labels must equal these resources. A
				// button matching none leaves score 0, and submit then returns silently.
				if(content.equals(getResources().getString(R.string.mailbox_jl_verygood))) {
					score = 50;
				}else if(content.equals(getResources().getString(R.string.mailbox_jl_good))) {
					score = 20;
				}else if(content.equals(getResources().getString(R.string.mailbox_jl_normal))) {
					score = 10;
				}
				submit(score);
			}
		}
	}
	
	/**
	 * 提交奖励
	 */
	private void submit(int score) {
		// 0 comes only from an unmatched label.
		if(score == 0) {
			return;
		}
		String uid = getLoginInfo("teId");
		if(uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("id", box.getId());
			params.put("score", score + "");
			client.post("http://app.example/interface/mailboxjl", params, new MailJlHandler());
		}
	}
	
	/**
	 * 提交奖励Handler
	 *
	 */
	class MailJlHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			// Only an exact "succ" body triggers the broadcast and close.
			if("succ".equals(text)) {
				Intent intent = new Intent("com.norvevia.zdzf.MANANGER_MAILBOX_DETAIL");
				intent.putExtra("key", "jl");
				intent.putExtra("value", content);
				sendBroadcast(intent);
				Toast.makeText(ManagerMailBoxDetailJlActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxDetailJlActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
		}
		
	}

}
