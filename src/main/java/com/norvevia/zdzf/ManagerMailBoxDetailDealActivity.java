/*
 * Lets the manager submit a handling result for the letter passed as the "box" extra, reusing the
 * parent's view setup with its own layout. A spinner offers three outcomes, and the selected
 * position plus one becomes the status code. That code is posted with the opinion text to
 * mailboxdeal. A "succ" reply broadcasts the matching label to the detail screen and closes this
 * one.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbMailBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 信件处理页面
 */
public class ManagerMailBoxDetailDealActivity extends ManagerMailBoxDetailActivity {

	private Spinner spinner;
	
	private Button submit;
	
	private int status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These must be set before super.onCreate, which reads them. child = true makes the parent
		// skip its fetch, click wiring and receiver.
		contentView = R.layout.manager_mail_detail_deal;
		titleName = "信件处理";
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
		spinner = (Spinner) findViewById(R.id.mailbox_deal_select);
		// loadData has already written the letter text into the inherited content view, so this
		// new EditText starts empty. From here on content means the opinion input.
		content = (EditText) findViewById(R.id.mailbox_deal_content);
		submit = (Button) findViewById(R.id.mailbox_detail_deal_submit);
		submit.setOnClickListener(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, new String[] {"处理中", "已处理", "暂不处理"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		if(v == submit) {
			// Example: choosing 已处理 (position 1) gives 2. With no selection the position is -1,
			// giving 0, which submit ignores.
			status = spinner.getSelectedItemPosition() + 1;
			String text = content.getText().toString();
			if(TextUtils.isEmpty(text)) {
				Toast.makeText(ManagerMailBoxDetailDealActivity.this, "请填写处理意见", Toast.LENGTH_SHORT).show();
			}else {
				submit(status);
			}
		}
	}
	
	/**
	 * 提交处理
	 */
	private void submit(int status) {
		if(status == 0) {
			return;
		}
		String uid = getLoginInfo("teId");
		// Without a numeric teId nothing is sent and no message is shown.
		if(uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("id", box.getId());
			params.put("status", status + "");
			params.put("content", content.getText().toString());
			client.post("http://app.example/interface/mailboxdeal", params, new MailDealHandler());
		}
	}
	
	/**
	 * 提交处理结果Handler
	 *
	 */
	class MailDealHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			// Only the exact body "succ" counts. Any other reply does nothing. The label is
			// rebuilt from the status field set at the click.
			if("succ".equals(text)) {
				Intent intent = new Intent("com.norvevia.zdzf.MANANGER_MAILBOX_DETAIL");
				intent.putExtra("key", "deal");
				String st = "";
				if(status == 1) {
					st = "处理中";
				}else if(status == 2) {
					st = "已处理";
				}else if(status == 3) {
					st = "暂不处理";
				}
				intent.putExtra("value", st);
				sendBroadcast(intent);
				finish();
				Toast.makeText(ManagerMailBoxDetailDealActivity.this, "处理成功，详情请点击处理记录查看", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxDetailDealActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
		}
		
	}

}
