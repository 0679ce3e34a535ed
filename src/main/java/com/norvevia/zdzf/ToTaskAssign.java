/*
 * Handles one task assignment: it creates or edits one, or shows a closed task where another user
 * can rate it and add guidance. onCreate binds the views and reads an optional serialized "task"
 * extra. init then builds either the editable form (status 1 or no task) or the read-only view.
 * The executor is picked in WorkmateActivity, which answers with a broadcast that the inner
 * receiver passes to showSelected, setting teId and redrawing the executor row. submit sends
 * status-2 tasks to pjsubmit and everything else to the assignment request. Both requests share
 * one response handler, which either finishes the screen or reopens it with the task the server
 * returns.
 */
package com.norvevia.zdzf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToTaskAssign extends BaseActivity {
    
	/**
	 * Null when the screen is opened to create a new assignment; otherwise its status picks both
	 * the layout in init and the request path in submit.
	 */
	private Task task;

	private EditText title;

	private TextView titleText;

	private RadioGroup choose;

	private EditText zdEdit;

	private RelativeLayout executor;

	private LinearLayout executorArea;

	private EditText startDate;

	private EditText endDate;

	private EditText desp;
	
	private Button submit;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired or
	 * unregisterReceiver will fail.
	 */
	private TaskAssignBroadcast receiver;
	
	/**
	 * Id of the chosen executor. It stays null until an editable task fills it in or a selection
	 * broadcast arrives, and submit refuses to send while it is null.
	 */
	private String teId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.to_task_assign);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		this.setTitleBar("指派任务");

		title = (EditText) findViewById(R.id.to_task_assign_1_name);
		titleText = (TextView) findViewById(R.id.to_task_assign_1_text);
		executor = (RelativeLayout) findViewById(R.id.to_task_assign_2);
		executorArea = (LinearLayout) findViewById(R.id.to_task_assign_2_linear);
		startDate = (EditText) findViewById(R.id.to_task_assign_3_choosedate);
		endDate = (EditText) findViewById(R.id.to_task_assign_4_choosedate);
		desp = (EditText) findViewById(R.id.to_task_assign_desc);
		submit = (Button) findViewById(R.id.to_task_assign_submit);

		executor.setOnClickListener(this);
		startDate.setOnClickListener(this);
		endDate.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		// Read before init, because init decides the whole layout from this value.
		task = (Task) this.getIntent().getSerializableExtra("task");
		init();
		loadBroadCast();
	}

	/**
	 * 销毁的同时注销广播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
	}

	/**
	 * 加载页面只读/可写 执行人
	 */
	private void init() {
		if (task != null) { // 点击列表项进入
			// Every existing task shows its executor's picture and name, while a new assignment
			// shows none until one is picked.
			loadExecutor(task.getEmp().getTePic(), task.getExecutor());
			// 可写状态
			if (task.getStatus() == 1) {
				title.setText(task.getTitle());
				teId = task.getEmp().getTeId();
				if (!TextUtils.isEmpty(task.getStartTime())) {
					// Only the text before the first space is kept, so a value shaped like
					// "yyyy-MM-dd HH:mm:ss" becomes its yyyy-MM-dd part, the same format the date
					// dialog writes and submit parses.
					startDate.setText(task.getStartTime().split(" ")[0]);
				}
				if (!TextUtils.isEmpty(task.getEndTime())) {
					endDate.setText(task.getEndTime().split(" ")[0]);
				}
				if (!TextUtils.isEmpty(task.getDesc())) {
					desp.setText(task.getDesc());
				}
			} else { // 点击列表项进入了只读的界面
				// Read-only branch, taken for any status other than 1: it hides the editable title
				// frame, disables the executor and date clicks and hides the arrow and
				// required-field stars.
				FrameLayout frame1 = (FrameLayout) findViewById(R.id.to_task_assign_1_frame);
				frame1.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
				titleText.setText(task.getTitle());
				executor.setClickable(false);
				startDate.setClickable(false);
				endDate.setClickable(false);
				ImageView right = (ImageView) findViewById(R.id.to_task_assign_2_right);
				right.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(task.getStartTime())) {
					startDate.setText(task.getStartTime().split(" ")[0]);
				}
				if (!TextUtils.isEmpty(task.getEndTime())) {
					endDate.setText(task.getEndTime().split(" ")[0]);
				}
				TextView star3 = (TextView) findViewById(R.id.to_task_assign_3_choosedate_star);
				star3.setVisibility(View.GONE);
				TextView star4 = (TextView) findViewById(R.id.to_task_assign_4_choosedate_star);
				star4.setVisibility(View.GONE);
				desp.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(task.getDesc())) {
					TextView descText = (TextView) findViewById(R.id.to_task_assign_desc_text);
					descText.setVisibility(View.VISIBLE);
					descText.setText(task.getDesc());
				}
				TextView status = (TextView) findViewById(R.id.to_task_assign_status_text);
				status.setText(task.getStatusText());
				LinearLayout statusLayout = (LinearLayout) findViewById(R.id.to_task_assign_status);
				statusLayout.setVisibility(View.VISIBLE);

				// 完结结果申请
				TextView resultTitle = (TextView) findViewById(R.id.to_task_assign_result_title);
				TextView resultText = (TextView) findViewById(R.id.to_task_assign_result_text);
				resultTitle.setVisibility(View.VISIBLE);
				resultText.setVisibility(View.VISIBLE);
				resultText.setText(task.getResult());

				// 评价
				RelativeLayout pjarea = (RelativeLayout) findViewById(R.id.to_task_buttom_pj);
				// choose and zdEdit are assigned only in this branch, and pjsubmit reads them. A
				// status-2 task reaches pjsubmit only after coming through here.
				choose = (RadioGroup) findViewById(R.id.to_task_choose);
				TextView pjText = (TextView) findViewById(R.id.to_task_pj_text);

				// 指导
				RelativeLayout zdarea = (RelativeLayout) findViewById(R.id.to_task_zd);
				TextView zdText = (TextView) findViewById(R.id.to_task_zd_text);
				zdEdit = (EditText) findViewById(R.id.sadfasdfergdfbdszgvszdgvdavdfv);

				// 当前登录的人
				String uid = this.getLoginInfo("teId");
				// The rating and guidance areas stay hidden when the logged-in user is the task's
				// own employee, so only other users can evaluate.
				if (!uid.equals(task.getEmp().getTeId())) {
					pjarea.setVisibility(View.VISIBLE);
					zdarea.setVisibility(View.VISIBLE);
				}
				// 这个任务有评价结果
				if (!TextUtils.isEmpty(task.getTetResultType())) {
					pjText.setText(getPJText(task.getTetResultType()));
					choose.setVisibility(View.GONE);
				} else {
					pjText.setVisibility(View.GONE);
				}
				// 这个任务有指导
				if (!TextUtils.isEmpty(task.getTetEvalDesp())) {
					zdText.setText(task.getTetEvalDesp());
				}
				// 改提交按钮的文字为'确认并查看下一条'
				submit.setText("确认并查看下一条");
			}
		}
	}

	/**
	 * Maps a stored rating code to its label: "1" gives normal, "2" good and "3" bad. Empty input,
	 * non-digit input or any other number such as "12" gives an empty string.
	 */
	private String getPJText(String rt) {
		if (!TextUtils.isEmpty(rt) && rt.matches("\\d+")) {
			int n = Integer.parseInt(rt);
			switch (n) {
			case 1:
				return getResources().getString(R.string.to_task_normal);
			case 2:
				return getResources().getString(R.string.to_task_good);
			case 3:
				return getResources().getString(R.string.to_task_bad);
			default:
				return "";
			}
		}
		return "";
	}

	private void loadBroadCast() {
		receiver = new TaskAssignBroadcast();
		IntentFilter filter = new IntentFilter();
		// This action must equal the "broadcast_name" extra sent to WorkmateActivity in onClick,
		// or the selection never arrives here.
		filter.addAction("com.norvevia.zdzf.TASK_ASSIGN");
		this.registerReceiver(receiver, filter);
	}

	public class TaskAssignBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// "cc" carries a JSON array of selected people as text. A missing or empty value is
			// ignored, so the current executor stays.
			String cc = intent.getStringExtra("cc");
			if (!TextUtils.isEmpty(cc)) {
				showSelected(cc);
			}
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == startDate) {
			showChooseDateDialog(1);
		} else if (v == endDate) {
			showChooseDateDialog(2);
		} else if (v == executor) {
			// The selection comes back through the registered broadcast, not an activity result.
			// multiSelect 0 asks for a single person, which is why showSelected reads only element
			// 0.
			Intent intent = new Intent(this, WorkmateActivity.class);
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.TASK_ASSIGN");
			intent.putExtra("multiSelect", 0);
			intent.putExtra("isEmp", 1);
			this.startActivity(intent);
		} else if (v == submit) {
			this.submit();
		}
	}

	private void submit() {
		// Status 2 sends a rating and guidance. Any other case, new or existing, validates the
		// form and sends the assignment.
		if (task != null && task.getStatus() == 2) {
			pjsubmit();
		} else {
			String tetName = title.getText().toString();
			String tetStartDate = startDate.getText().toString();
			String tetEndDate = endDate.getText().toString();
			String tetDesp = desp.getText().toString();
			// The checks run in order and stop at the first failure, so only one toast appears per
			// attempt.
			if (TextUtils.isEmpty(tetName)) {
				Toast.makeText(this, "请填写任务名称", Toast.LENGTH_SHORT).show();
			} else if (teId == null) {
				Toast.makeText(this, "请选择执行人", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(tetStartDate)) {
				Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(tetEndDate)) {
				Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
			} else if (TimerUtil.getFormatedDate(tetStartDate, "yyyy-MM-dd")
					.getTime() > TimerUtil.getFormatedDate(tetEndDate,
					"yyyy-MM-dd").getTime()) {
				Toast.makeText(this, "结束时间不能小于开始时间", Toast.LENGTH_SHORT)
						.show();
			} else {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", this.getLoginInfo("teId"));
				params.put("tetName", tetName);
				params.put("tetStartDate", tetStartDate);
				params.put("tetEndDate", tetEndDate);
				params.put("tetOperId", teId + "");
				if (!TextUtils.isEmpty(tetDesp)) {
					params.put("tetDesp", tetDesp);
				}
				// A new assignment sends no tetId. An existing one adds its id so the request
				// refers to that task.
				if (task != null) {
					params.put("tetId", task.getTid() + "");
				}
				client.post("http://www.taskserver.example/interface/assigntask", params,
						new ToAssignMyTaskHandler());
			}
		}
	}

	private void pjsubmit() {
		// With no radio button checked, the id lookup finds no view, so button is null and
		// resultType stays null.
		RadioButton button = (RadioButton) findViewById(choose
				.getCheckedRadioButtonId());
		String zdContent = zdEdit.getText().toString();
		String resultType = null;
		if (button != null) {
			String content = button.getText().toString();
			// Maps the checked label back to its code, the inverse of getPJText, so the labels
			// must match the same string resources.
			if (content
					.equals(getResources().getString(R.string.to_task_normal))) {
				resultType = "1";
			} else if (content.equals(getResources().getString(
					R.string.to_task_good))) {
				resultType = "2";
			} else if (content.equals(getResources().getString(
					R.string.to_task_bad))) {
				resultType = "3";
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", this.getLoginInfo("teId"));
		params.put("tid", "" + task.getTid());
		params.put("tetResultType", resultType);
		// Empty guidance leaves the parameter out. Otherwise the new text is appended to any
		// earlier guidance after a CRLF, so the earlier text is kept.
		if (!TextUtils.isEmpty(zdContent)) {
			if (!TextUtils.isEmpty(task.getTetEvalDesp())) {
				params.put("tetEvalDesp",
						task.getTetEvalDesp() + "\r\n" + zdContent);
			} else {
				params.put("tetEvalDesp", zdContent);
			}
		}
		client.post("http://www.taskserver.example/interface/toTaskScore", params,
				new ToAssignMyTaskHandler());
	}

	/**
	 * 提交任务数据的httphandler
	 * 
	 */
	class ToAssignMyTaskHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// The body is decoded with the platform default charset before the exact "succ" check.
			String text = new String(responseBody);
			if ("succ".equals(text)) {
				Toast.makeText(ToTaskAssign.this, "任务下派成功，请下拉刷新", Toast.LENGTH_SHORT)
						.show();
				ToTaskAssign.this.finish();
			} else if (!TextUtils.isEmpty(text)) {
				try {
					JSONObject obj = new JSONObject(text);
					Task task = ToTaskActivity.getTaskFromJsonObject(obj);
					if (task != null) {
						Intent intent = new Intent(ToTaskAssign.this,
								ToTaskAssign.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("task", task);
						intent.putExtras(bundle);
						ToTaskAssign.this.startActivity(intent);
						ToTaskAssign.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ToTaskAssign.this, "任务提交失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ToTaskAssign.this, "任务提交失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ToTaskAssign.this, "提交超时", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * 选择开始时间和结束时间
	 */
	private void showChooseDateDialog(int type) {
		// The picker starts at today's date. Type 1 fills the start field and type 2 the end
		// field; any other type gives a dialog with no confirm button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_choose_dialog, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		if (type == 1) {
			builder.setTitle("选取起始时间");
			builder.setPositiveButton("确  定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StringBuffer sb = new StringBuffer();
							// DatePicker months are 0-based, hence the +1. Month index 0 and day 5
							// format as "-01-05" after the year, matching the yyyy-MM-dd pattern
							// submit parses.
							sb.append(String.format("%d-%02d-%02d", datePicker
									.getYear(), datePicker.getMonth() + 1,
									datePicker.getDayOfMonth()));
							startDate.setText(sb);
							dialog.cancel();
						}
					});
		} else if (type == 2) {
			builder.setTitle("选取结束时间");
			builder.setPositiveButton("确  定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StringBuffer sb = new StringBuffer();
							sb.append(String.format("%d-%02d-%02d", datePicker
									.getYear(), datePicker.getMonth() + 1,
									datePicker.getDayOfMonth()));
							endDate.setText(sb);
							dialog.cancel();
						}
					});
		}
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 展示所选择的执行人
	 * 
	 * @param cc
	 */
	private void showSelected(String cc) {
		try {
			JSONArray arr = new JSONArray(cc);
			// Only the first selected entry is used. On malformed JSON the stack trace is printed
			// and teId and the shown executor stay unchanged.
			JSONObject obj = (JSONObject) arr.get(0);
			teId = JsonUtil.findByKey(obj, "teId");
			String tePic = JsonUtil.findByKey(obj, "tePic");
			String teName = JsonUtil.findByKey(obj, "teName");
			// The old executor's views are cleared first; otherwise loadExecutor would add a
			// second picture and name beside them.
			executorArea.removeAllViews();
			loadExecutor(tePic, teName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载执行人的图片和名称
	 * 
	 * @param tePic
	 * @param teName
	 */
	private void loadExecutor(String tePic, String teName) {
		// Adds a 40 by 40 avatar loaded from the upload path plus tePic, then a name label to its
		// right with a 10 margin. Both are centred vertically in the row.
		LayoutParams params = new LayoutParams(dip(40), dip(40));
		params.gravity = Gravity.CENTER_VERTICAL;
		SmartImageView sm = new SmartImageView(this);
		sm.setImageUrl("http://www.taskserver.example/upload/" + tePic);
		sm.setLayoutParams(params);
		executorArea.addView(sm);

		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER_VERTICAL;
		params1.leftMargin = dip(10);
		TextView name = new TextView(this);
		name.setText(teName);
		name.setLayoutParams(params1);
		executorArea.addView(name);
	}

}
