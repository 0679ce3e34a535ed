/*
 * Shows one activity application fetched from the server and lets the current approver accept or
 * reject it. onCreate reads executionId, taskId and id from the Intent, binds views in init, then
 * calls loadGame, which posts to getExamine. A decision tapped in onClick is posted to the deal
 * endpoint and answered through the same handler class. The handler tells the two replies apart by
 * body: "succ" or "error" answer a decision, and anything else is parsed as the JSON record that
 * fills the screen.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ExamGameDealActivity extends BaseActivity {

	private TextView teName;
	private TextView pos;
	private TextView status;
	private TextView title;
	private TextView costTime;
	private TextView cost;
	private TextView startTime;
	private TextView endTime;
	private SmartImageView icon;
	private SmartImageView inchargeicon;
	private TextView incharger;
	private TextView playin;
	/**
	 * Identifiers taken from the launching Intent and sent back with a decision; id is replaced by
	 * the id in the loaded record.
	 */
	private String executionId;
	private String taskId;
	private String id;
	private TextView time;
	private TextView content;
	private EditText contentAdd;
	private LinearLayout buttoms;
	private Button buttomOk;
	private Button buttomNor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt can only
		// install the titlebar layout after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.exam_game_deal);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		setTitleBar("活动申请详情");
		Intent intent = this.getIntent();
		this.executionId = intent.getStringExtra("executionId");
		this.taskId = intent.getStringExtra("taskId");
		this.id = intent.getStringExtra("id");
		// init must run first because the response handler writes into the views it looks up.
		init();
		loadGame();
	}

	private void init() {
		icon = (SmartImageView) findViewById(R.id.exam_game_deal_icon);
		teName = (TextView) findViewById(R.id.exam_game_deal_teName);
		pos = (TextView) findViewById(R.id.exam_game_deal_pos);
		status = (TextView) findViewById(R.id.exam_game_deal_status);
		title = (TextView) findViewById(R.id.exam_game_deal_title);
		inchargeicon = (SmartImageView) findViewById(R.id.exam_game_deal_inCharge_icon);
		incharger = (TextView) findViewById(R.id.exam_game_deal_inCharge);
		playin = (TextView) findViewById(R.id.exam_game_deal_playin);
		time = (TextView) findViewById(R.id.exam_game_deal_time);// 申请时间
		startTime = (TextView) findViewById(R.id.exam_game_deal_startTime);
		endTime = (TextView) findViewById(R.id.exam_game_deal_endTime);
		costTime = (TextView) findViewById(R.id.exam_game_deal_costtime);
		cost = (TextView) findViewById(R.id.exam_game_deal_cost);
		content = (TextView) findViewById(R.id.exam_game_deal_content);
		contentAdd = (EditText) findViewById(R.id.exam_game_deal_content_add);
		buttoms = (LinearLayout) findViewById(R.id.exam_game_buttom);
		buttomOk = (Button) findViewById(R.id.exam_game_buttom_ok);
		buttomNor = (Button) findViewById(R.id.exam_game_buttom_nor);
		// Both buttons route to this activity's onClick, which tells them apart by reference.
		buttomOk.setOnClickListener(this);
		buttomNor.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// pass stays -1 for any other view, so those clicks send nothing; ok gives 1 and reject
		// gives 0, sent as the status string "1" or "0".
		int pass = -1;
		if (view == buttomOk) {
			pass = 1;
		} else if (view == buttomNor) {
			pass = 0;
		}
		if (pass != -1) {
			String contentStr = contentAdd.getText().toString();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", getLoginInfo("teId"));
			params.put("executionId", executionId);
			params.put("id", id);
			// An empty comment box leaves examContent out of the request rather than sending an
			// empty value.
			if (!TextUtils.isEmpty(contentStr)) {
				params.put("examContent", contentStr);
			}
			params.put("taskId", taskId);

			params.put("status", String.valueOf(pass));
			String url = "http://office.example/interface/exam/deal";
			client.post(url, params, new LoadGameExamHandler());
		}
	}

	private void loadGame() {
		createProgressDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// taskId and id are left out when null or empty, while executionId is always sent.
		if (!TextUtils.isEmpty(taskId)) {
			params.put("taskId", taskId);
		}
		if (!TextUtils.isEmpty(id)) {
			params.put("id", id);
		}
		params.put("executionId", executionId);
		String url = "http://office.example/interface/exam/getExamine";
		client.post(url, params, new LoadGameExamHandler());
	}

	/**
	 * Receives replies to both the getExamine and the deal posts, and picks a branch from the body
	 * text.
	 */
	class LoadGameExamHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			String content = new String(responseBody);
			if (!TextUtils.isEmpty(content)) {
				if ("succ".equals(content)) {// 操作成功
					Toast.makeText(ExamGameDealActivity.this, "操作完成",
							Toast.LENGTH_SHORT).show();
					// After a completed decision, a broadcast carrying executionId goes to
					// receivers of this action, then the screen closes.
					Intent intent = new Intent("com.norvevia.zdzf.EXAM_LIST");
					intent.putExtra("executionId", executionId);
					sendBroadcast(intent);
					finish();
				} else if ("error".equals(content)) {
					Toast.makeText(ExamGameDealActivity.this, "操作失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject result = new JSONObject(content);
						// The server's id replaces the Intent's, so the next decision posts this
						// value.
						id = JsonUtil.findByKey(result, "id");
						String empl = JsonUtil.findByKey(result, "empl");
						// empl, org and position are nested JSON strings that are parsed again; a
						// parse failure jumps to the catch and leaves the later views unfilled.
						JSONObject emplob = new JSONObject(empl);
						icon.setImageUrl("http://office.example/upload/"
								+ JsonUtil.findByKey(emplob, "tePic"));
						teName.setText(JsonUtil.findByKey(emplob, "teName"));
						String org = JsonUtil.findByKey(emplob, "org");
						JSONObject orgob = new JSONObject(org);
						String position = JsonUtil.findByKey(emplob, "position");
						JSONObject poob = new JSONObject(position);
						pos.setText(JsonUtil.findByKey(orgob, "teoName") + " "
								+ JsonUtil.findByKey(poob, "tepName"));
						String statuStr = JsonUtil.findByKey(result, "status");
						// Only status "0" shows the comment box and buttons; "1" and "2" only set
						// the label, and any other code leaves it unchanged.
						if ("0".equals(statuStr)) {
							status.setText("申请中");
							contentAdd.setVisibility(View.VISIBLE);
							buttoms.setVisibility(View.VISIBLE);
						} else if ("1".equals(statuStr)) {
							status.setText("申请通过");
						} else if ("2".equals(statuStr)) {
							status.setText("申请驳回");
						}
						title.setText(JsonUtil.findByKey(result, "title"));
						String inchargener = JsonUtil.findByKey(result,
								"inChargener");
						// The person in charge is optional; when absent, those two views keep
						// their layout contents.
						if(!TextUtils.isEmpty(inchargener)){
							JSONObject inchargeobj = new JSONObject(inchargener);
							inchargeicon.setImageUrl("http://office.example/upload/"
									+ JsonUtil.findByKey(inchargeobj, "tePic"));
							incharger.setText(JsonUtil.findByKey(inchargeobj,
									"teName"));
						}
						
						playin.setText(JsonUtil.findByKey(result, "playin"));
						startTime.setText(JsonUtil
								.findByKey(result, "startTime"));
						endTime.setText(JsonUtil.findByKey(result, "endTime"));
						time.setText(JsonUtil.findByKey(result, "createdOn"));
						costTime.setText(JsonUtil.findByKey(result, "costTime"));
						cost.setText(JsonUtil.findByKey(result, "cost"));
						String examContent = JsonUtil.findByKey(result,
								"examContent");
						if (TextUtils.isEmpty(examContent)) {
							ExamGameDealActivity.this.content.setVisibility(View.GONE);
						} else {
							ExamGameDealActivity.this.content.setText(examContent);
						}
						String taskActivityName = JsonUtil.findByKey(result,
								"taskActivityName");
						// These checks run after the status branch so they override it: a step
						// name containing "财务" keeps only the ok button, and an empty taskId hides
						// the whole bar and comment box even for status "0".
						if (!TextUtils.isEmpty(taskActivityName) && taskActivityName.contains("财务")) {
							contentAdd.setVisibility(View.GONE);
							buttomNor.setVisibility(View.GONE);
						}
						if(TextUtils.isEmpty(taskId)){
							contentAdd.setVisibility(View.GONE);
							buttoms.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody, Throwable error) {
			// A failed load and a failed decision show the same message.
			Toast.makeText(ExamGameDealActivity.this, "获取失败",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish runs after both success and failure, so the dialog opened in loadGame
			// always closes.
			closeProgressDialog();
		}
	}
}
