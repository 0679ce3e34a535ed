/*
 * Shows the logged-in user's pending approval tasks and opens the handling screen that fits each
 * task's kind. onCreate calls init, which registers a broadcast receiver and creates the list, the
 * task list and the adapter. It then calls loadExams, which posts the user id to the server.
 * LoadExamHandler parses the JSON array into ExamTask objects in the shared exams list, which
 * ExamListAdapter draws. Each row's tag holds "executionId,taskId", which onClick splits to choose
 * the target activity. An EXAM_LIST broadcast carrying an executionId removes that task from the
 * list and redraws it.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.ExamTask;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的待办审批列表
 */
public class ExamListActivity extends BaseActivity {
	/**
	 * Created and registered in init, and unregistered with the same instance in onDestroy.
	 */
	private ExamListBroadcast receiver;
	private ListView examListView;
	private ExamListAdapter adapter;
	private List<ExamTask> exams;
	private String executionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		setTitleBar("我的审批");
		// init has to run first, because the response handler adds to exams and sets the adapter,
		// and both are created in init.
		init();
		loadExams();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void init() {
		receiver = new ExamListBroadcast();
		IntentFilter filter = new IntentFilter();
		// A sender has to use this exact action string for onReceive to run.
		filter.addAction("com.norvevia.zdzf.EXAM_LIST");
		registerReceiver(receiver, filter);

		examListView = (ListView) findViewById(R.id.exam_listview);
		exams = new ArrayList<ExamTask>();
		// The adapter is not attached here; it is attached only when the first task is parsed from
		// a response.
		adapter = new ExamListAdapter();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views without a tag, such as title-bar buttons handled by super.onClick, are ignored
		// here.
		if (v.getTag() != null) {
			// 跳转到相应的办理页面(请假,物品申请,活动申请,报销申请)
			String[] info = v.getTag().toString().split(",");
			executionId = info[0];
			// The prefix picks the target screen, and an executionId that matches none of the four
			// prefixes does nothing.
			if (executionId.startsWith("leave")) {
				Intent intent = new Intent(ExamListActivity.this,
						LeaveDealActivity.class);
				intent.putExtra("executionId", executionId);
				intent.putExtra("taskId", info[1]);
				startActivity(intent);
			} else if (executionId.startsWith("goods")) {
				Intent intent = new Intent(ExamListActivity.this,
						ExamGoodsDealActivity.class);
				intent.putExtra("executionId", executionId);
				intent.putExtra("taskId", info[1]);
				startActivity(intent);
			} else if (executionId.startsWith("wipeout")) {
				Intent intent = new Intent(ExamListActivity.this,
						ExamWipeOutDealActivity.class);
				intent.putExtra("executionId", executionId);
				intent.putExtra("taskId", info[1]);
				startActivity(intent);
			} else if (executionId.startsWith("game")) {
				Intent intent = new Intent(ExamListActivity.this,
						ExamGameDealActivity.class);
				intent.putExtra("executionId", executionId);
				intent.putExtra("taskId", info[1]);
				startActivity(intent);
			}
		}
	}

	private void loadExams() {
		String uid = getLoginInfo("teId");
		// The request is sent only when the stored login id is all digits; otherwise no dialog
		// appears and the list stays empty.
		if (uid != null && uid.matches("\\d+")) {
			createProgressDialog();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			client.post("http://www.office-portal.example/interface/exam/examList", params,
					new LoadExamHandler());
		}
	}

	class LoadExamHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The body is decoded with the platform default charset, and an empty body leaves the
			// list as it is.
			String s = new String(responseBody);
			if (!TextUtils.isEmpty(s)) {
				try {
					JSONArray array = new JSONArray(s);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						ExamTask task = new ExamTask(
								JsonUtil.findByKey(obj, "taskId"),
								JsonUtil.findByKey(obj, "executionId"),
								JsonUtil.findByKey(obj, "name"),
								JsonUtil.findByKey(obj, "createTime"));
						exams.add(task);
						// With an empty array the adapter is never attached, so the list shows
						// nothing.
						examListView.setAdapter(adapter);
					}
				} catch (JSONException e) {
					// On malformed JSON, tasks parsed before the bad element stay in exams.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ExamListActivity.this, "获取失败", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish runs after either onSuccess or onFailure, so the dialog from loadExams is
			// closed in both cases.
			closeProgressDialog();
		}
	}

	class ExamListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return exams.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A new row view is inflated only when the list has no recycled view to reuse.
				v = getLayoutInflater().inflate(R.layout.exam_list_item, null);
			}
			TextView title = (TextView) v.findViewById(R.id.examlist_title);
			TextView time = (TextView) v.findViewById(R.id.examlist_time);
			TextView status = (TextView) v
					.findViewById(R.id.examlist_time_status);
			TextView slr = (TextView) v.findViewById(R.id.examlist_time_slr);

			String taskName = "";
			ExamTask task = exams.get(position);
			// The label comes from a substring match on executionId, and one that matches no kind
			// gets an empty title.
			if (task.getExecutionId().contains("leave")) {
				taskName = "假单审批";
			} else if (task.getExecutionId().contains("goods")) {
				taskName = "办公用品审批";
			} else if (task.getExecutionId().contains("wipeout")) {
				taskName = "报销审批";
			} else if (task.getExecutionId().contains("game")) {
				taskName = "活动审批";
			}
			title.setText(taskName);
			time.setText(task.getCreateTime());
			status.setText(task.getName());
			// The assignee shown is the logged-in user's name, not a field of the task.
			slr.setText("受理人：" + getLoginInfo("teName"));
			// onClick reads this tag later, so its format must stay "executionId,taskId".
			v.setTag(task.getExecutionId() + "," + task.getTaskId());
			v.setOnClickListener(ExamListActivity.this);
			return v;
		}
	}

	public class ExamListBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String executionId = intent.getStringExtra("executionId");
			// A broadcast without an executionId is ignored entirely.
			if (!TextUtils.isEmpty(executionId)) {
				for (int i = 0; i < exams.size(); i++) {
					ExamTask t = exams.get(i);
					// Only the first task with an equal executionId is removed, and break stops
					// the loop before the shifted indices matter.
					if (t.getExecutionId().equals(executionId)) {
						exams.remove(i);
						break;
					}
				}
				// The list is redrawn even when no task matched.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
