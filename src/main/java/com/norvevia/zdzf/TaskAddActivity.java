/*
 * Screen for creating a task. onCreate installs the custom title bar, picks the broadcast action
 * from the intent and binds the three input fields. Tapping submit runs submit(), which saves the
 * task locally through TaskDao, keeps the generated row id in the id field, and posts the same
 * values to the server. TaskHandler reads that id when the reply arrives: a numeric reply is
 * stored as the task's tid, the local id is broadcast on broadName and the screen closes.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvevia.zdzf.dao.TaskDao;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.util.TimerUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class TaskAddActivity extends BaseActivity {

	private TaskDao dao;
	private Button submit;
	/**
	 * Local row id returned by dao.insert; TaskHandler uses it to reload the row once the server
	 * answers.
	 */
	private Long id;

	private EditText title;
	private EditText desc;
	private EditText request;

	/**
	 * Defaults to TASK_BROADCAST; the "broadcast_name" extra overrides it, and the tomorrow action
	 * also moves the deadline in submit().
	 */
	private String broadName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
		// the custom title layout to be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tasklist_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		setTitleBar("创建任务");

		submit = (Button) findViewById(R.id.tasklist_add_submit);
		submit.setOnClickListener(this);

		dao = new TaskDao(this);

		Intent intent = getIntent();

		broadName = "com.norvevia.zdzf.TASK_BROADCAST";
		String broad = intent.getStringExtra("broadcast_name");
		if(!TextUtils.isEmpty(broad)) {
			broadName = broad;
		}

		title = (EditText)findViewById(R.id.tasklist_add_name);
		desc = (EditText)findViewById(R.id.tasklist_add_desc);
		request = (EditText)findViewById(R.id.tasklist_add_request);
	}

	@Override
	public void onClick(View v) {
		if (v == back || v == backT) {
			finish();
		} else if (v == submit) {

			submit();
		}
	}

	private void submit() {
		// Must hold a numeric value, because Long.parseLong reads it below when building the Task.
		String uid = getLoginInfo("teId");

		String date = TimerUtil.getDateFormated(System.currentTimeMillis(), "yyyy-MM-dd");
		String endDate = date + " 23:59:59";
		// Adding 24*60*60*1000 ms (one day) before formatting moves the deadline to 23:59:59 of
		// the next calendar day instead of today.
		if("com.norvevia.zdzf.TOMORROW_TASK_BROADCAST".equals(broadName)) {
			endDate = TimerUtil.getDateFormated(System.currentTimeMillis()+24*60*60*1000, "yyyy-MM-dd") + " 23:59:59";
		}

		String tname = title.getText().toString();
		String tdesc = desc.getText().toString();
		String trequest = request.getText().toString();

		// Only the name is required; an empty description or request is saved and posted as an
		// empty string.
		if(TextUtils.isEmpty(tname)) {
			Toast.makeText(this, "请填写任务名称", Toast.LENGTH_SHORT).show();
			return;
		}

		// Status 1 is the "in progress" state, matching the first spinner item in the edit screen.
		Task task = new Task(null, null, Long.parseLong(uid), tname, 1, null, date, tdesc, trequest, endDate, null, null);

		task = dao.insert(task);
		id = task.getId();

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("tetName", tname);
		params.put("tetDesp", tdesc);
		params.put("tetRequest", trequest);
		params.put("tetEmployeeId", uid);
		params.put("tetOperId", uid);
		params.put("tetEndDate", endDate);
		client.post("http://www.taskserver.example/interface/addtask", params, new TaskHandler());
	}

	class TaskHandler extends AsyncHttpResponseHandler {


		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);

			// Only an all-digit reply counts as success, e.g. "57" becomes tid 57; any other reply
			// leaves the local row without a tid and the screen open, with no message.
			if(TextUtils.isEmpty(result) || !result.matches("\\d+")) {
				return;
			}

			Task task = dao.get(id);
			task.setTid(Long.valueOf(result));
			dao.update(task);

			Intent intent2 = new Intent(broadName);
			intent2.putExtra("task_add_id", String.valueOf(id));
			sendBroadcast(intent2);

			finish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(TaskAddActivity.this, "创建任务失败", Toast.LENGTH_SHORT).show();
		}

	}
}
