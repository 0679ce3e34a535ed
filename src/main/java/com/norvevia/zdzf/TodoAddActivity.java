package com.norvevia.zdzf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbTodo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.apache.http.Header;

public class TodoAddActivity extends BaseActivity {

	private EditText name;

	private EditText content;

	private EditText ttStartDate;
	
	private Button submit;
	
	private Button send;
	
	/**
	 * Null in add mode. When set, it switches the screen into send mode and provides ttId for both
	 * requests.
	 */
	private TbTodo todo;
	
	private String pre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.todo_add);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		init();
		
		pre = "添加";
		todo = (TbTodo) this.getIntent().getSerializableExtra("todo");
		if (todo != null) {
			pre = "发送";
			// In send mode only the send button is visible; the name and content are filled in
			// from the stored item.
			send.setVisibility(View.VISIBLE);
			submit.setVisibility(View.GONE);
			name.setText(todo.getTtName());
			content.setText(todo.getTtContent());
		}
		this.setTitleBar(pre + "待办事项");
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		name = (EditText) findViewById(R.id.todo_add_name); // 事项名称
		content = (EditText) findViewById(R.id.todo_add_content); // 事项内容
		ttStartDate = (EditText) findViewById(R.id.todo_add_choosedate); // 开始时间
		submit = (Button) findViewById(R.id.todo_add_submit); // 提交按钮
		send = (Button) findViewById(R.id.todo_add_send);
		
		submit.setOnClickListener(this);
		send.setOnClickListener(this);
		ttStartDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == submit) {
			submit();
		} else if (v == send) {
			send2Task();
		} else if (v == ttStartDate) {
			showChooseDateDialog();
		}
	}
	
	public void send2Task() {
		String uid = this.getLoginInfo("teId");
		// Needs a numeric user id and an existing item. Otherwise no request is made and no
		// message is shown.
		if (uid != null && uid.matches("\\d+") && todo != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid); // 用户id
			params.put("ttId", todo.getTtId()); // 该事项的id
			client.post("http://www.taskserver.example/interface/send2task", params, new TodoSend2TaskHandler());
		}
	}

	/**
	 * 提交todo项的添加
	 */
	private void submit() {
		String n = name.getText().toString();
		String c = content.getText().toString();
		String d = ttStartDate.getText().toString();
		// The name must have 1 to 20 characters, and the content may be empty or up to 225. The
		// date is not checked, so an empty date is sent as an empty string.
		if (TextUtils.isEmpty(n) || n.length() > 20) {
			Toast.makeText(this, "请填写事项名称或名称太长", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(c) && c.length() > 225) {
			Toast.makeText(this, "事项内容不得超过225个字符", Toast.LENGTH_SHORT).show();
		} else {
			String uid = this.getLoginInfo("teId");
			// A missing or non-numeric login id stops the request without any feedback.
			if (uid != null && uid.matches("\\d+")) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", uid); // 用户id
				if (todo != null) {
					params.put("ttId", todo.getTtId()); // 该事项的id	
				}
				params.put("ttName", n); // 事项名称
				params.put("ttContent", c); // 事项内容
				params.put("ttStartDate", d); // 开始日期
				client.post("http://www.taskserver.example/interface/todoadd", params, new TodoAddHandler());
			}
		}
	}

	/**
	 * 添加todo事项的handler
	 */
	class TodoAddHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String text = new String(responseBody);
			// Only the exact body "succ" counts as success. Anything else, including an empty
			// body, shows the failure toast and keeps the form open.
			if ("succ".equals(text)) {
				Toast.makeText(TodoAddActivity.this, pre + "成功，请下拉刷新", Toast.LENGTH_SHORT)
						.show();
				TodoAddActivity.this.finish();
			} else {
				Toast.makeText(TodoAddActivity.this, pre + "失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(TodoAddActivity.this, pre + "超时", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 发送为任务的handler
	 */
	class TodoSend2TaskHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if ("succ".equals(text)) {
				Toast.makeText(TodoAddActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("com.norvevia.zdzf.TODO_LIST");
				intent.putExtra("text", todo.getTtId());
				TodoAddActivity.this.sendBroadcast(intent); // 发送广播至todo列表
				TodoAddActivity.this.finish();
			} else {
				Toast.makeText(TodoAddActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(TodoAddActivity.this, "发送超时", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 选择时间
	 */
	private void showChooseDateDialog() {
		// The picker opens on today. Confirming writes yyyy-MM-dd with the 0-based month plus one,
		// so month index 11 and day 3 give "-12-03" after the year.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_choose_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		builder.setTitle("选择时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
						datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				ttStartDate.setText(sb);
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
}
