/*
 * Shows one reimbursement request for review and lets the reviewer approve or reject it. onCreate
 * reads the task identifiers from the launching Intent, binds the views, then posts a detail
 * request. One handler class serves both that request and the approve/reject post from onClick, so
 * it branches on the reply body: "succ" and "error" are replies to the decision, and anything else
 * is parsed as the request's JSON detail. The detail reply also replaces the `id` field, which the
 * later decision post sends back.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamWipeOutDealActivity extends BaseActivity {

	private TextView status, title, cost, time, content, remark, teName, pos;
	private SmartImageView icon;
	private EditText contentAdd;
	private Button buttomOk, buttomNor;
	private LinearLayout buttoms;
	/**
	 * Identifiers from the launching Intent; taskId and id may be empty, and an empty taskId turns
	 * the screen into view-only once the detail has loaded.
	 */
	private String executionId;
	private String taskId;
	
	/**
	 * Starts as the Intent extra, then is overwritten by the "id" in the detail reply, so the
	 * decision post sends the server's value.
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam_wipeout_deal);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		setTitleBar("报销申请详情");
		
		Intent intent = getIntent();
		executionId = intent.getStringExtra("executionId");
		taskId = intent.getStringExtra("taskId");
		id = intent.getStringExtra("id");
		
		init();
		// Runs after init because the response handler writes into the views bound there.
		loadWipeOut();
	}

	private void init() {
		icon= (SmartImageView) findViewById(R.id.exam_wipeout_deal_icon);
		teName = (TextView) findViewById(R.id.exam_wipeout_deal_teName);
		pos = (TextView) findViewById(R.id.exam_wipeout_deal_pos);
		
		status = (TextView) findViewById(R.id.exam_wipeout_deal_status);
		title = (TextView) findViewById(R.id.exam_wipeout_deal_title);
		cost = (TextView) findViewById(R.id.exam_wipeout_deal_cost);
		time = (TextView) findViewById(R.id.exam_wipeout_deal_time);
		remark = (TextView) findViewById(R.id.exam_wipeout_deal_remark);
		content = (TextView) findViewById(R.id.exam_wipeout_deal_content);
		
		contentAdd = (EditText) findViewById(R.id.exam_wipeout_deal_content_add);
		buttoms = (LinearLayout) findViewById(R.id.exam_wipeout_buttom);
		buttomOk = (Button) findViewById(R.id.exam_wipeout_buttom_ok);
		buttomNor = (Button) findViewById(R.id.exam_wipeout_buttom_nor);
		
		buttomOk.setOnClickListener(this);
		buttomNor.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// -1 means neither decision button was pressed, so no request is sent; 1 approves and 0
		// rejects, and that number goes out as the "status" parameter.
		int pass = -1;
		if (v == buttomOk) {
			pass = 1;
		} else if (v == buttomNor) {
			pass = 0;
		}
		
		if (pass != -1) {
			String contentStr = contentAdd.getText().toString();
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", getLoginInfo("teId"));
			params.put("executionId", executionId);
			params.put("id", id);
			// The reviewer's note is sent only when something was typed; otherwise the server gets
			// no examContent key at all.
			if (!TextUtils.isEmpty(contentStr)) {
				params.put("examContent", contentStr);
			}
			params.put("taskId", taskId);
			params.put("status", pass + "");
			// The reply comes back through the same handler as the detail load, where "succ" or
			// "error" is expected.
			client.post("http://www.oa-server.example/interface/exam/deal", params, new LoadWipeOutExamHandler());
		}
	}
	
	private void loadWipeOut() {
		createProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Only non-empty identifiers are sent, so the lookup can go by taskId, by id, or by both
		// together with executionId.
		if (!TextUtils.isEmpty(taskId)) {
			params.put("taskId", taskId);
		}
		if (!TextUtils.isEmpty(id)) {
			params.put("id", id);
		}
		params.put("executionId", executionId);
		client.post("http://www.oa-server.example/interface/exam/getExamine", params, new LoadWipeOutExamHandler());
	}
	
	/**
	 * A single handler class for both posts: the plain-text replies "succ" and "error" answer a
	 * decision, and any other non-empty body is treated as the detail JSON.
	 */
	class LoadWipeOutExamHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if (!TextUtils.isEmpty(text)) {
				// On success, broadcasts the EXAM_LIST action with the executionId so a listener
				// can refresh, then closes this screen.
				if ("succ".equals(text)) {
					Toast.makeText(ExamWipeOutDealActivity.this, "操作完成", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("com.norvevia.zdzf.EXAM_LIST");
					intent.putExtra("executionId", executionId);
					sendBroadcast(intent);
					finish();
				} else if ("error".equals(text)) {
					Toast.makeText(ExamWipeOutDealActivity.this, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject obj = new JSONObject(text);
						// The employee, org and position values are JSON text nested inside the
						// reply, so each one is parsed again before its fields are read.
						id = JsonUtil.findByKey(obj, "id");
						String empl = JsonUtil.findByKey(obj, "empl");
						JSONObject emplObj = new JSONObject(empl);
						icon.setImageUrl("http://www.oa-server.example/upload/" + JsonUtil.findByKey(emplObj, "tePic"));
						teName.setText(JsonUtil.findByKey(emplObj, "teName"));
						
						String org = JsonUtil.findByKey(emplObj, "org");
						JSONObject orgObj = new JSONObject(org);
						String position = JsonUtil.findByKey(emplObj, "position");
						JSONObject posObj = new JSONObject(position);
						pos.setText(JsonUtil.findByKey(orgObj, "teoName") + " " + JsonUtil.findByKey(posObj, "tepName"));
						
						String statuStr = JsonUtil.findByKey(obj, "status");
						// Status "0" (pending) reveals the note field and the buttons; "1" and "2"
						// only set the label, so finished requests stay read-only.
						if ("0".equals(statuStr)) {
							status.setText("申请中");
							contentAdd.setVisibility(View.VISIBLE);
							buttoms.setVisibility(View.VISIBLE);
						} else if ("1".equals(statuStr)) {
							status.setText("申请通过");
						} else if ("2".equals(statuStr)) {
							status.setText("申请驳回");
						}
						title.setText(JsonUtil.findByKey(obj, "title"));
						time.setText(JsonUtil.findByKey(obj, "createdOn"));
						cost.setText(JsonUtil.findByKey(obj, "amount"));
						remark.setText(JsonUtil.findByKey(obj, "remark"));
						String examContent = JsonUtil.findByKey(obj, "examContent");
						// With no earlier review note, the note view is hidden rather than left
						// blank.
						if (TextUtils.isEmpty(examContent)) {
							content.setVisibility(View.GONE);
						} else {
							content.setText(examContent);
						}

						String taskActivityName = JsonUtil.findByKey(obj, "taskActivityName");
						// When the current step's name contains "财务", the note field and the
						// reject button are hidden, leaving approve as the only action.
						if (!TextUtils.isEmpty(taskActivityName) && taskActivityName.contains("财务")) {
							contentAdd.setVisibility(View.GONE);
							buttomNor.setVisibility(View.GONE);
						}
						
						// This check comes last so that, without a taskId, it hides the input and
						// buttons even if status "0" made them visible above.
						if (TextUtils.isEmpty(taskId)) {
							contentAdd.setVisibility(View.GONE);
							buttoms.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Any transport failure, for either post, shows the same "获取失败" toast.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ExamWipeOutDealActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
		
	}
	
	
}
