/*
 * Screen for viewing a task and recording its result and status. onCreate takes the task from the
 * database when the "id" extra is all digits, or from the serialized "task" extra when no id is
 * given, then initDate fills the views, preselects the spinner and hides the editing controls for
 * read-only use. On submit the text is checked, the result and status are written into the task,
 * deliverTask posts them to the server, and the database row is updated only for a task loaded by
 * id. DeliverTaskHandler broadcasts the server's reply when the task is marked completed.
 */
package com.norvevia.zdzf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.dao.TaskDao;
import com.norvevia.zdzf.entity.Task;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 完成任务界面
 *
 */
public class TaskEditActivity extends Activity implements View.OnClickListener {

	private ImageView back;
	private TextView backT;

	private Button submit;

	private TextView taskTitle;
	private TextView taskDesc;
	private TextView endTime;

	private EditText content;

	private Spinner mSpinner;
	/**
	 * The item order carries meaning: position 0 maps to status 1 and position 1 to status 2, both
	 * in initDate and in onClick.
	 */
	private String[] mItems;

	/**
	 * Null means the task arrived as a serialized extra rather than by database id.
	 */
	private String id;
	private Task task;
	private TaskDao dao;

	/**
	 * The value "1" hides the content box, the spinner and the submit button, leaving the task
	 * read-only.
	 */
	private String noEdit;

	private String broadName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置顶部标题栏布局
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tasklist_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		Intent intent = getIntent();
		id = intent.getExtras().getString("id");
		if(id == null) {
			task = (Task)intent.getSerializableExtra("task");
		}

		noEdit = intent.getStringExtra("no_edit");

		broadName = "com.norvevia.zdzf.TASK_BROADCAST";
		String broad = intent.getStringExtra("broadcast_name");
		if(!TextUtils.isEmpty(broad)) {
			broadName = broad;
		}

		back = (ImageView) findViewById(R.id.back_title);
		back.setOnClickListener(this);

		backT = (TextView) findViewById(R.id.title_name);
		backT.setText("编辑任务");
		backT.setOnClickListener(this);

		submit = (Button) findViewById(R.id.task_edit_submit);
		submit.setOnClickListener(this);

		taskTitle = (TextView)findViewById(R.id.task_title);
		taskDesc = (TextView)findViewById(R.id.task_desc);
		endTime = (TextView)findViewById(R.id.task_end_time);
		content = (EditText)findViewById(R.id.task_content);

		mSpinner = (Spinner) findViewById(R.id.spinner1);
		// 建立数据源
		mItems = new String[] { "进行中", "已完成"};
		// 建立Adapter并且绑定数据源
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mItems);
		// 绑定 Adapter到控件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		if(id != null && id.matches("\\d+")) {
			dao = new TaskDao(this);
			task = dao.get(Long.valueOf(id));
		}

		initDate();
	}

	private void initDate() {
		taskTitle.setText(task.getTitle());
		taskDesc.setText(task.getDesc());

		if(!TextUtils.isEmpty(task.getResult())) {
			content.setText(task.getResult());
		}

		// Status 2 selects the second item, "已完成"; any other status keeps the default first item.
		if(task.getStatus() == 2) {
			mSpinner.setSelection(1 , true);
		}

		endTime.setText("截止时间："+task.getEndTime());

		if("1".equals(noEdit)) {
			content.setVisibility(View.GONE);
			mSpinner.setVisibility(View.GONE);
			submit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == back || v == backT) {
			finish();
		} else if(v == submit) {
			String s = content.getText().toString();
			// An empty box does nothing and shows no message.
			if(!TextUtils.isEmpty(s)) {
				// The bracket markers and line breaks are removed only to test for real content,
				// e.g. "【行为】\n【结果】" becomes empty and triggers the prompt; the saved result below
				// is the unmodified text.
				s = s.replaceAll("【行为】", "").replaceAll("【结果】", "");
				s = s.replaceAll("\r", "");
				s = s.replaceAll("\n", "");
				if(TextUtils.isEmpty(s)) {
					Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
					return;
				}

				String status = mSpinner.getSelectedItem().toString();
				if(task == null) {
					task = dao.get(Long.valueOf(id));
				}
				task.setResult(content.getText().toString());
				// A selection that matches neither item leaves the existing status unchanged.
				if(mItems[0].equals(status)) {
					task.setStatus(1);
				} else if (mItems[1].equals(status)) {
					task.setStatus(2);
				}

				// The request is sent before the local update and finish(); its reply may arrive
				// after the screen has closed, and the handler reads the task field at that point.
				deliverTask(task);
				// Only a task loaded by id is written back; a serialized copy is only posted, not
				// stored.
				if(id != null) {
					dao.update(task);
				}
				finish();
				Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void deliverTask(Task task) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The tid and the status are sent as strings.
		params.put("tid", task.getTid().toString());
		params.put("tetResultDesp", task.getResult());
		params.put("tetStatus", task.getStatus().toString());

		client.post("http://www.taskserver.example/interface/addtask", params, new DeliverTaskHandler());
	}

	class DeliverTaskHandler extends AsyncHttpResponseHandler {


		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);

			// A reply that is not all digits is ignored without any message.
			if(TextUtils.isEmpty(result) || !result.matches("\\d+")) {
				return;
			}

			// Only completed tasks (status 2) are broadcast, carrying the server's numeric reply
			// as the "deliver" extra.
			if(task.getStatus() == 2) {
				Intent intent2 = new Intent(broadName);
				intent2.putExtra("deliver", result);
				sendBroadcast(intent2);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(TaskEditActivity.this, "任务结果提交失败", Toast.LENGTH_SHORT).show();
		}

	}
}
