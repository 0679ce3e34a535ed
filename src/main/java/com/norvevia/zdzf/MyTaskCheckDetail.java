/*
 * Shows one work log, fetched by the id passed in the intent, with its author, tasks, viewer
 * pictures and reply thread. It lets the logged-in user grade the log, append guidance to a log
 * already graded, or post a reply. onCreate binds the views and calls loadWork; TaskDetailHandler
 * fills the shared work and taskList and calls setContent, which renders them and then calls
 * getComm so that WorkCommHandler can fill the reply list. Submitting posts to checkwork or
 * addCheckResult, and CheckWorkHandler broadcasts, may open another log, and closes this one. uid
 * must be set by loadWork before setContent runs, because setContent compares it with the log's
 * author.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.entity.Work;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskCheckDetail extends BaseActivity {
	
	private SmartImageView icon;
	private TextView name;
	private TextView addate;
	private TextView status;
	private TextView comment;
	private LinearLayout items;
	
	private LinearLayout commLayout;
	private Button commSubmit;
	private EditText commContent;
	private LinearLayout commContentLayout;
	
	private HorizontalScrollView lookPers;
	private LinearLayout lookPersons;
	
	private RadioGroup pjSelect;
	
	private RelativeLayout fbView;
	private Spinner fbSelect;
	private EditText zdContent;
	
	private TextView pjText;
	private TextView fbText;
	private TextView zdText;
	
	private Button submit;
	
	/**
	 * Filled by TaskDetailHandler from the "tasks" array before setContent turns each entry into a
	 * row.
	 */
	private List<Task> taskList;
	/**
	 * One instance created in onCreate and filled in place by TaskDetailHandler; until that
	 * response arrives its fields are unset.
	 */
	private Work work;

	/**
	 * Log id from the intent; sent as "wid" or "tewId" and used as the broadcast "text" extra.
	 */
	private String wid;
	/**
	 * Logged-in employee id, read in loadWork; when it equals the log's author id the view becomes
	 * read-only.
	 */
	private String uid;
	
	/**
	 * Where the screen was opened from; "message" selects the message broadcast, and any non-empty
	 * value is forwarded to the server and to a follow-up screen.
	 */
	private String from;
	
	/**
	 * Indexed by tewCheck minus one, so "1" shows the first label and "3" the third; the order
	 * must match the codes onClick sends (good=1, bad=2, normal=3).
	 */
	private static String[] checks = new String[]{"表扬","批评","一般"};
	
	/**
	 * Guidance text captured on the last submit click and read later by addWorkComm and
	 * CheckWorkHandler; it stays null until submit is pressed.
	 */
	private String checkResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or Android throws; the
		// title layout is then set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.my_task_checkdetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("日志详情");
		
		// Stays open until TaskDetailHandler.onFinish closes it, whether the detail request
		// succeeds or fails.
		createProgressDialog();
		
		Intent intent = getIntent();
		wid = intent.getStringExtra("wid");
		from = intent.getStringExtra("from");
		
		// Created before loadWork so the response handler has objects to fill.
		work = new Work();
		taskList = new ArrayList<Task>();
		
		init();
		
		loadWork();
	}
	
	private void init() {
		icon = (SmartImageView) findViewById(R.id.checklist_detail_top_icon);
		name = (TextView) findViewById(R.id.checklist_detail_top_name);
		addate = (TextView) findViewById(R.id.checklist_detail_top_addate);
		status = (TextView) findViewById(R.id.checklist_detail_top_status);
		comment = (TextView) findViewById(R.id.checklist_detail_buttom_comment);
		
		items = (LinearLayout) findViewById(R.id.checklist_detail_items);
		
		lookPers = (HorizontalScrollView) findViewById(R.id.checklist_detail_buttom_lp);
		lookPersons = (LinearLayout) findViewById(R.id.checklist_detail_buttom_lpll);
		
		pjSelect = (RadioGroup) findViewById(R.id.checklist_detail_choose);
		
		pjText = (TextView) findViewById(R.id.checklist_detail_buttom_pj_text);
		
		fbView = (RelativeLayout) findViewById(R.id.checklist_detail_buttom_fb);
		fbSelect = (Spinner) findViewById(R.id.checklist_detail_buttom_fb_sp);
		fbText = (TextView) findViewById(R.id.checklist_detail_buttom_fb_text);
		
		zdContent = (EditText) findViewById(R.id.checklist_detail_buttom_zd_content);
		zdText = (TextView) findViewById(R.id.checklist_detail_buttom_zd_text);
		
		submit = (Button) findViewById(R.id.checklist_detail_buttom_submit);
		
		commLayout = (LinearLayout) findViewById(R.id.my_task_checkdetail_comm);
		commContentLayout = (LinearLayout) findViewById(R.id.my_task_checkdetail_commlist);
		commContent = (EditText) findViewById(R.id.my_task_check_detail_comm_content);
		commSubmit = (Button) findViewById(R.id.my_task_checkdetail_comm_submit);
		
		// Position 0 is the first option and 1 the second; onClick sends position 0 as tewModel
		// "2" and 1 as "1", and noDeal maps those codes back to the same labels.
		ArrayAdapter<String> fb = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"否","是"});
		fb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fbSelect.setAdapter(fb);
		
		// The activity itself listens, and onClick tells the two buttons apart by reference.
		submit.setOnClickListener(this);
		commSubmit.setOnClickListener(this);
	}
	
	private void setContent() {
		// Picture URLs are the upload prefix followed by the stored file name.
		icon.setImageUrl("http://www.worklog.example/upload/" + work.getEmp().getTePic());
		name.setText(work.getEmp().getTeName());
		addate.setText(work.getTewWorkDate());
		comment.setText(work.getTewDesp());
		
		// An empty tewCheck means the log is not graded yet, so the grading controls stay;
		// otherwise the reply area appears and the view switches to read-only display.
		if (TextUtils.isEmpty(work.getTewCheck())) {
			status.setText("\u672a\u8bc4");
			zdText.setText("\u6682\u65e0\u6307\u5bfc");
			zdText.setTextColor(Color.GRAY);
		} else {
			status.setText("\u5df2\u8bc4");
			commLayout.setVisibility(View.VISIBLE);
			zdContent.setVisibility(View.GONE);
			submit.setVisibility(View.GONE);
			noDeal();
		}
		
		//自己不能给自己点评
		if (uid.equals(work.getTewEmployeeId())) {
			noDeal();
		}
		
		//查阅日志人员头像
		if (TextUtils.isEmpty(work.getLookPics())) {
			lookPers.setVisibility(View.GONE);
		} else {
			SmartImageView siv = null;
			String[] pics = work.getLookPics().split(";");
			
			// One params object is shared by every picture, so all of them get the same 50dp by
			// 50dp size.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip(50), dip(50));

			for (int i = 0; i < pics.length; i++) {
				if (!TextUtils.isEmpty(pics[i])) {
					siv = new SmartImageView(this);
					siv.setImageUrl("http://www.worklog.example/upload/" + pics[i]);
					siv.setLayoutParams(params);
					lookPersons.addView(siv);
				}
			}
		}
				
		// Each task inflates its own row, appended in list order.
		if (!taskList.isEmpty()) {
			TextView taskName = null;
			TextView taskStatus = null;
			TextView taskEndTime = null;
			TextView taskResult = null;
			
			for (int i = 0; i < taskList.size(); i++) {
				View v = LayoutInflater.from(this).inflate(R.layout.my_task_checkdetail_item, null);
				taskName = (TextView) v.findViewById(R.id.checklist_item_name);
				taskStatus = (TextView) v.findViewById(R.id.checklist_item_status);
				taskEndTime = (TextView) v.findViewById(R.id.checklist_item_endtime);
				taskResult = (TextView) v.findViewById(R.id.checklist_item_result);

				Task t = taskList.get(i);
				// The description is shown when present; otherwise the title is shown.
				taskName.setText(TextUtils.isEmpty(t.getDesc()) ? t.getTitle() : t.getDesc());
				// Only statuses 1 and 2 get a label, and 2 is also coloured green; any other value
				// leaves the layout's default text.
				if (t.getStatus() == 1) {
					taskStatus.setText("(\u8fdb\u884c\u4e2d)");
				} else if (t.getStatus() == 2) {
					taskStatus.setText("(\u5df2\u5b8c\u6210)");
					taskStatus.setTextColor(Color.GREEN);
				}
				// An end time containing a space keeps only the part before the first space, so
				// "day time" shows as "day". Without a space the value is shown as is, including
				// null.
				if (!TextUtils.isEmpty(t.getEndTime()) && t.getEndTime().contains(" ")) {
					taskEndTime.setText("\u622a\u6b62\u65e5\u671f\uff1a" + t.getEndTime().substring(0, t.getEndTime().indexOf(" ")));
				} else {
					taskEndTime.setText("\u622a\u6b62\u65e5\u671f\uff1a" + t.getEndTime());
				}
				taskResult.setText(t.getResult());
				items.addView(v);
			}
		}
		
		// Replies are requested only after the details are rendered, once per successful detail
		// load.
		getComm();
	}
	
	//不能点评时设置
	private void noDeal() {
		// Replaces the rating and model inputs with their text read-outs.
		pjSelect.setVisibility(View.GONE);
		fbSelect.setVisibility(View.GONE);
		pjText.setVisibility(View.VISIBLE);
		fbView.setVisibility(View.VISIBLE);
		fbText.setVisibility(View.VISIBLE);
		zdText.setVisibility(View.VISIBLE);
		
		//自己不能给自己点评
		if (uid.equals(work.getTewEmployeeId())) {
			submit.setVisibility(View.GONE);
			zdContent.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(work.getTewCheck())) {
			// The stored numeric code selects the label from checks.
			pjText.setText(checks[Integer.valueOf(work.getTewCheck()) - 1]);
		}
		
		// null or "2" shows the first spinner option and "1" the second; any other value leaves
		// fbText unchanged.
		if (work.getTewModel() == null || "2".equals(work.getTewModel())) {
			fbText.setText("否");
		} else if ("1".equals(work.getTewModel())) {
			fbText.setText("是");
		}
		
		zdText.setText(work.getTewCheckResult());
		
		// A click on the relabelled button takes the append-guidance branch in onClick, because
		// tewCheck is no longer empty.
		submit.setText("确认");
		
		// Each read-only switch tells the opening screen about this log id.
		sendBroadCast2Message();
	}
	
	private void sendBroadCast2Message() {
		// Only "message" selects the message action with listStr "1"; null or any other origin
		// sends the task-check-list action.
		if ("message".equals(from)) {
			Intent intent = new Intent("com.norvevia.zdzf.MESSAGE_BROADCAST");
			intent.putExtra("text", wid);
			intent.putExtra("listStr", "1");
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.norvevia.zdzf.TASKCHECK_LIST");
			intent.putExtra("text", wid);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * 获取日志详细信息
	 */
	private void loadWork() {
		// uid is read here rather than in onCreate; with no login value no request is made and
		// setContent never runs.
		uid = getLoginInfo("teId");
		
		if (uid != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("wid", wid);
			
			// The reply is parsed by TaskDetailHandler, which fills work and taskList and then
			// renders.
			client.post("http://www.worklog.example/interface/getwork", params, new TaskDetailHandler());
		}
	}
	
	/**
	 * 获取评论列表
	 */
	private void getComm() {
		if (wid != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("wid", wid);
			
			client.post("http://www.worklog.example/interface/getworkcomm", params, new WorkCommHandler());
		}
	}
	
	@Override 
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == submit) {
			// Captured before branching so that CheckWorkHandler and addWorkComm later see the
			// same text.
			checkResult = zdContent.getText().toString();
			// 已点评
			if (!TextUtils.isEmpty(work.getTewCheck())) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("tewId", wid);
				if (!TextUtils.isEmpty(from)) {
					params.put("from", from);
				}
				if (!TextUtils.isEmpty(checkResult)) {
					params.put("tewCheckResult", 
							TextUtils.isEmpty(work.getTewCheckResult()) ? checkResult 
							: work.getTewCheckResult() + "\r\n" + checkResult);
				}
				
				client.post("http://www.worklog.example/interface/addCheckResult", params, new CheckWorkHandler());
				// Returns so that the grading request below is not also sent.
				return;
			}
			
			RadioButton radioBt = null;
			// The rating is recovered by comparing the checked button's text with the string
			// resources; if none match, pj stays 0.
			radioBt = (RadioButton) findViewById(pjSelect.getCheckedRadioButtonId());
			String pjStr = radioBt.getText().toString();
			
			int pj = 0;
			if (pjStr.equals(getResources().getString(R.string.work_pingjia_normal))) {
				pj = 3;
			} else if (pjStr.equals(getResources().getString(R.string.work_pingjia_good))) {
				pj = 1;
			} else if (pjStr.equals(getResources().getString(R.string.work_pingjia_bad))) {
				pj = 2;
			}
			
			// Position 0 is sent as tewModel "2" and any other position as "1".
			int position = fbSelect.getSelectedItemPosition();
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("tewId", wid);
			params.put("tewCheck", pj + "");
			if (!TextUtils.isEmpty(checkResult)) {
				params.put("tewCheckResult", checkResult);
			}
			params.put("tewModel", position == 0 ? "2" : "1");
			params.put("uid", uid);
			if (!TextUtils.isEmpty(from)) {
				params.put("from", from);
			}
			
			client.post("http://www.worklog.example/interface/checkwork", params, new CheckWorkHandler());
		} else if (v == commSubmit) {
			String content = commContent.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, "请填写回复内容", Toast.LENGTH_SHORT).show();
			} else {
				addWorkComm(content);
			}
		}
	}
	
	/**
	 * 增加日志评论
	 * @param content
	 */
	private void addWorkComm(String content) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The login id is read again here instead of using uid.
		params.put("uid", getLoginInfo("teId"));
		params.put("wid", wid);
		params.put("content", content);
		// Guidance is attached only if an earlier submit click captured non-empty text.
		if (!TextUtils.isEmpty(checkResult)) {
			params.put("tewCheckResult", checkResult);
		}
		
		client.post("http://www.worklog.example/interface/addworkcomm", params, new AddWorkCommHandler(content));
	}
	
	/**
	 * Keeps the posted text so that it can be shown locally without reloading the list.
	 */
	class AddWorkCommHandler extends AsyncHttpResponseHandler {
		
		private String content;
		
		public AddWorkCommHandler(String content) {
			this.content = content;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			
			// Only the exact body "succ" adds the row; any other body is dropped with no message.
			if ("succ".equals(result)) {
				View v = LayoutInflater.from(MyTaskCheckDetail.this).inflate(R.layout.my_task_checkdetail_comm_item, commContentLayout, false);
				
				SmartImageView icon = (SmartImageView) v.findViewById(R.id.mytask_checkdetail_commitem_icon);
				TextView name = (TextView) v.findViewById(R.id.mytask_checkdetail_commitem_name);
				TextView ct = (TextView) v.findViewById(R.id.mytask_checkdetail_commitem_content);
				
				icon.setImageUrl("http://www.worklog.example/upload/" + getLoginInfo("tePic"));
				// The time shown is the device's current time, not a server timestamp.
				name.setText(getLoginInfo("teName") + "（" + TimerUtil.getDateFormated(new Date(), "yyyy-MM-dd HH:mm:ss") + "）");
				ct.setText(content);
				
				commContentLayout.addView(v);
				
				// The input is cleared only after a successful post, so a failed reply keeps its
				// text.
				commContent.setText("");
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(MyTaskCheckDetail.this, "回复失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Parses a JSON array of replies; each holds a nested "emp" object plus "createdOn" and
	 * "content".
	 */
	class WorkCommHandler extends AsyncHttpResponseHandler {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONArray ja = new JSONArray(result);
					
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jsonObject = ja.getJSONObject(i);
						
						String empStr = JsonUtil.findByKey(jsonObject, "emp");
						
						JSONObject emp = new JSONObject(empStr);
						
						View v = LayoutInflater.from(MyTaskCheckDetail.this).inflate(R.layout.my_task_checkdetail_comm_item, commContentLayout, false);
						
						SmartImageView icon = (SmartImageView) v.findViewById(R.id.mytask_checkdetail_commitem_icon);
						TextView name = (TextView) v.findViewById(R.id.mytask_checkdetail_commitem_name);
						TextView content = (TextView) v.findViewById(R.id.mytask_checkdetail_commitem_content);
						
						icon.setImageUrl("http://www.worklog.example/upload/" + JsonUtil.findByKey(emp, "tePic"));
						name.setText(JsonUtil.findByKey(emp, "teName") + "（" + JsonUtil.findByKey(jsonObject, "createdOn") + "）");
						content.setText(JsonUtil.findByKey(jsonObject, "content"));
						
						// Inserting at index i keeps server order at the top, ahead of any rows
						// added locally before this response.
						commContentLayout.addView(v, i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * A failed reply load is ignored; the list simply stays empty.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}
	}
	
	class CheckWorkHandler extends AsyncHttpResponseHandler {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			
			// A graded log with new guidance gets one message; otherwise a message shows only for
			// "succ" on a log that was ungraded.
			if (!TextUtils.isEmpty(work.getTewCheck()) && !TextUtils.isEmpty(checkResult)) {
				Toast.makeText(MyTaskCheckDetail.this, "日志点评成功！", Toast.LENGTH_SHORT).show();
			} else {
				if ("succ".equals(result) && TextUtils.isEmpty(work.getTewCheck())) {
					Toast.makeText(MyTaskCheckDetail.this, "所有日志已点评！", Toast.LENGTH_SHORT).show();
				}
			}
			
			sendBroadCast2Message();
			
			//跳转到日志详情
			if (!TextUtils.isEmpty(result) && result.matches("\\d+")) {
				Intent intent2 = new Intent(MyTaskCheckDetail.this, MyTaskCheckDetail.class);
				intent2.putExtra("wid", result);
				if (!TextUtils.isEmpty(from)) {
					intent2.putExtra("from", from);
				}
				startActivity(intent2);
			}
			
			// The screen closes on every successful response, whatever the body.
			finish();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// On failure the screen stays open so the user can retry.
			Toast.makeText(MyTaskCheckDetail.this, "日志点评提交超时", Toast.LENGTH_SHORT).show();
		}
	}
	
	class TaskDetailHandler extends AsyncHttpResponseHandler {
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonObject = new JSONObject(result);
					
					String tewId = JsonUtil.findByKey(jsonObject, "tewId");
					String tewEmployeeId = JsonUtil.findByKey(jsonObject, "tewEmployeeId");
					String tewDesp = JsonUtil.findByKey(jsonObject, "tewDesp");
					String tewAdddate = JsonUtil.findByKey(jsonObject, "tewAdddate");
					String tewWorkDate = JsonUtil.findByKey(jsonObject, "tewWorkDate");
					String tewCheck = JsonUtil.findByKey(jsonObject, "tewCheck");
					String lookPics = JsonUtil.findByKey(jsonObject, "lookPersonPics");
					String tewModel = JsonUtil.findByKey(jsonObject, "tewModel");
					String tewCheckResult = JsonUtil.findByKey(jsonObject, "tewCheckResult");
					
					String empl = JsonUtil.findByKey(jsonObject, "empl");
					String tasks = JsonUtil.findByKey(jsonObject, "tasks");
					
					// The id is parsed as a long, while the other fields are stored as strings.
					work.setTewId(Long.valueOf(tewId));
					work.setTewEmployeeId(tewEmployeeId);
					work.setAddate(tewAdddate);
					work.setTewWorkDate(tewWorkDate);
					work.setTewDesp(tewDesp);
					work.setTewCheck(tewCheck);
					work.setLookPics(lookPics);
					work.setTewModel(tewModel);
					work.setTewCheckResult(tewCheckResult);
					
					// The author is set only when "empl" is present.
					if (!TextUtils.isEmpty(empl)) {
						JSONObject json = new JSONObject(empl);
						Employee emp = new Employee(JsonUtil.findByKey(json, "teId"), JsonUtil.findByKey(json, "teName"), JsonUtil.findByKey(json, "tePic"));
						work.setEmp(emp);
					}
					
					if (!TextUtils.isEmpty(tasks)) {
						JSONArray array = new JSONArray(tasks);
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							
							String tetName = JsonUtil.findByKey(json, "tetName");
							String tetStatus = JsonUtil.findByKey(json, "tetStatus");
							String tetResultDesp = JsonUtil.findByKey(json, "tetResultDesp");
							
							String tetDesp = JsonUtil.findByKey(json, "tetDesp");
							String tetEndDate = JsonUtil.findByKey(json, "tetEndDate");
							
							// Only name, status, result, description and end date are filled; the
							// other constructor arguments are null.
							Task task = new Task(null, null, null, tetName, Integer.valueOf(tetStatus), tetResultDesp, null, tetDesp, null, tetEndDate, null, null);
							taskList.add(task);
						}
					}
					
					// Rendering happens only for a non-empty body, after both work and taskList
					// are filled.
					setContent();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// JSON errors are reported with the same message as a network failure.
				onFailure(statusCode, headers, responseBody, e);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(MyTaskCheckDetail.this, "\u83b7\u53d6\u65e5\u5fd7\u8be6\u60c5\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}

		/**
		 * Closes the dialog from onCreate after either success or failure.
		 */
		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
	}
}
