/*
 * Shows one leave request and lets a manager or boss approve or reject it. onCreate reads taskId,
 * executionId and lid from the launching intent, then sends two independent POSTs: one fetches the
 * leave types that fill typeMap, the other fetches the leave detail, which OneLeaveHandler parses
 * into leave and posDetail before loadData fills the views. Either response may arrive first, so
 * both paths set the type label. The ok and nor buttons call dealLeave, whose reply also goes to
 * OneLeaveHandler; there a plain "succ" or "error" body sends broadcasts and closes the screen
 * instead of being parsed as a detail.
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

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.TbLeave;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveDealActivity extends BaseActivity {
	/**
	 * Status labels indexed by the numeric tlStatus code: 0 is pending, 1 and 2 are manager
	 * approve and reject, 3 and 4 are boss approve and reject; loadData and onClick rely on this
	 * order.
	 */
	private String[] st = { "申请中", "经理批准", "经理驳回", "老板批准", "老板驳回" };
	/**
	 * Maps a leave-type id to its display name, filled by LeaveTypeHandler; insertion order
	 * follows the server array.
	 */
	private LinkedHashMap<String, String> typeMap = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.leave_deal);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		setTitleBar("假单详情");

		Intent intent = getIntent();
		this.taskId = intent.getStringExtra("taskId");
		this.executionId = intent.getStringExtra("executionId");
		this.lid = intent.getStringExtra("lid");

		// The dialog must exist before the requests start, since OneLeaveHandler.onFinish closes
		// it.
		this.createProgressDialog();
		// Views must be bound before either request can answer, because both handlers write into
		// them.
		this.init();
		this.getLeaveType();
		this.loadLeave();
	}

	private void init() {
		this.icon = (SmartImageView) findViewById(R.id.leave_deal_top_icon);
		this.teName = (TextView) findViewById(R.id.leave_deal_top_teName);
		this.pos = (TextView) findViewById(R.id.leave_deal_top_pos);
		this.status = (TextView) findViewById(R.id.leave_deal_top_status);
		this.days = (TextView) findViewById(R.id.leave_deal_top_days);
		this.type = (TextView) findViewById(R.id.leave_deal_middle_type);
		this.time = (TextView) findViewById(R.id.leave_deal_middle_time);
		this.iconjoin = (SmartImageView) findViewById(R.id.leave_deal_middle_icon);
		this.teNamejoin = (TextView) findViewById(R.id.leave_deal_middle_teName);
		this.reason = (TextView) findViewById(R.id.leave_deal_middle_reason);
		this.manager = (TextView) findViewById(R.id.leave_deal_middle_manager);
		this.managerAdd = (EditText) findViewById(R.id.leave_deal_middle_manager_add);
		this.boss = (TextView) findViewById(R.id.leave_deal_middle_boss);
		this.bossAdd = (EditText) findViewById(R.id.leave_deal_middle_boss_add);
		this.buttom = (LinearLayout) findViewById(R.id.leave_buttom);
		this.ok = (Button) findViewById(R.id.leave_buttom_ok);
		this.nor = (Button) findViewById(R.id.leave_buttom_nor);
		this.ok.setOnClickListener(this);
		this.nor.setOnClickListener(this);
	}

	/**
	 * Copies the parsed leave into the views; it is called only after OneLeaveHandler has built
	 * leave and posDetail.
	 */
	private void loadData() {
		if (leave != null) {
			this.icon.setImageUrl("http://www.leaveoffice.example/upload/"
					+ this.leave.getEmpl().getTePic());
			this.teName.setText(this.leave.getEmpl().getTeName());
			this.pos.setText(this.posDetail);
			// tlStatus must be a digit string from 0 to 4, for example "3" shows the boss-approved
			// label; anything else throws here.
			this.status.setText(this.st[Integer.parseInt(leave.getTlStatus())]);
			this.days.setText(this.getDays(this.leave.getTlDays()) + "天");
			// If the type list has not arrived yet this sets null, and LeaveTypeHandler fills the
			// label once it does.
			this.type.setText(this.typeMap.get(leave.getTlTypeId()));
			this.time.setText(leave.getTlStartDate() + " - "
					+ this.leave.getTlEndDate());
			this.iconjoin.setImageUrl("http://www.leaveoffice.example/upload/" + this.leave.getJoinEmpl().getTePic());
			this.teNamejoin.setText(this.leave.getJoinEmpl().getTeName());
			this.reason.setText(this.leave.getTlCause());
			// A review comment that is empty hides its view rather than showing a blank line.
			if (!TextUtils.isEmpty(this.leave.getTlDepExamine())) {
				this.manager.setText(this.leave.getTlDepExamine());
			} else {
				this.manager.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(this.leave.getTlBossExamine())) {
				this.boss.setText(this.leave.getTlBossExamine());
			} else {
				this.boss.setVisibility(View.GONE);
			}
			// The comment box and buttons appear only while the status is "0": tlIsBoss "0" opens
			// the manager box, "1" the boss box, and any other state keeps them as the layout set
			// them; tlIsBoss is dereferenced directly, so the detail must carry it.
			if (this.leave.getTlIsBoss().equals("0")
					&& "0".equals(this.leave.getTlStatus())) {
				this.managerAdd.setVisibility(View.VISIBLE);
				this.buttom.setVisibility(View.VISIBLE);
			} else if (this.leave.getTlIsBoss().equals("1")
					&& "0".equals(this.leave.getTlStatus())) {
				this.bossAdd.setVisibility(View.VISIBLE);
				this.buttom.setVisibility(View.VISIBLE);
			}
		}
	}

	private void getLeaveType() {
		// Requires only a non-null login id, unlike loadLeave, which also demands digits.
		String uid = this.getLoginInfo("teId");
		if (uid != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);

			client.post("http://www.leaveoffice.example/interface/leavelist", params,
					new LeaveTypeHandler());
		}
	}

	private void loadLeave() {
		// Kept in a field so dealLeave can reuse the same id when posting the decision.
		this.uid = this.getLoginInfo("teId");
		if (this.uid != null && this.uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", this.uid);
			params.put("taskId", this.taskId);
			params.put("lid", this.lid);

			client.post("http://www.leaveoffice.example/interface/toLeaveDetail", params,
					new OneLeaveHandler());
		}
	}

	/**
	 * Strips a trailing ".0" from the day count, so "2.0" becomes "2" while "1.5" stays unchanged;
	 * null passes through.
	 */
	private String getDays(String days) {
		if (days != null && days.endsWith(".0")) {
			days = days.substring(0, days.length() - 2);
		}
		return days;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Picks the status code by reviewer role: a boss approval sends 3 and a manager approval
		// 1, matching the indexes in st.
		if (v == ok) {
			// leave is non-null here because the buttons only become visible inside loadData.
			if ("1".equals(this.leave.getTlIsBoss())) {
				this.dealLeave(3, "yes");
			} else {
				this.dealLeave(1, "yes");
			}
		} else if (v == nor) {
			if ("1".equals(this.leave.getTlIsBoss())) {
				this.dealLeave(4, "no");
			} else {
				this.dealLeave(2, "no");
			}
		}
	}

	private void dealLeave(int status, String boss) {
		if (this.uid != null && this.uid.matches("\\d+")) {
			// Remembered so OneLeaveHandler can report the new status in its broadcast.
			this.resultStatus = status + "";
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", this.uid);
			params.put("tlId", this.leave.getTlId() + "");
			params.put("tlStatus", status + "");
			params.put("boss", boss);
			// A boss comment is sent only when tlIsBoss is "1" and the box has text; otherwise a
			// non-empty manager box is sent, and with both empty no comment is posted.
			if ("1".equals(this.leave.getTlIsBoss())
					&& !TextUtils.isEmpty(this.bossAdd.getText().toString())) {
				params.put("tlBossExamine", this.bossAdd.getText().toString());
			} else if (!TextUtils.isEmpty(this.managerAdd.getText().toString())) {
				params.put("tlDepExamine", this.managerAdd.getText().toString());
			}

			// The reply is the plain text "succ" or "error", which OneLeaveHandler tells apart
			// from a detail JSON body.
			client.post("http://www.leaveoffice.example/interface/leavexamine", params,
					new OneLeaveHandler());
		}
	}

	// 假单类型
	class LeaveTypeHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if (!TextUtils.isEmpty(text)) {
				try {
					JSONArray array = new JSONArray(text);
					JSONObject obj = null;
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						// Keys and values come back as strings from JsonUtil; a repeated tltId
						// keeps the last name.
						typeMap.put(JsonUtil.findByKey(obj, "tltId"),
								JsonUtil.findByKey(obj, "tltName"));
					}
					// Covers the case where the detail arrived first and loadData found no name
					// for the type.
					if (leave != null) {
						type.setText(typeMap.get(leave.getTlTypeId()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
		}
	}

	// 假单详情
	class OneLeaveHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if (!TextUtils.isEmpty(text)) {
				// A decision reply is recognised by its exact body; every other non-empty body is
				// treated as the detail JSON.
				if ("succ".equals(text) || "error".equals(text)) {
					if ("succ".equals(text)) {
						Toast.makeText(LeaveDealActivity.this, "操作完成",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LeaveDealActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}
					Intent intent = new Intent("com.norvevia.zdzf.LEAVEDEAL");
					// Payload is the leave id and new status joined by the same separator that
					// LeaveMine's receiver splits on, for example id 12 approved by a manager
					// gives "12&amp;1".
					intent.putExtra("text", leave.getTlId() + "&amp;" + resultStatus);
					// The list update is broadcast only on success, so a failed decision leaves
					// the list status unchanged.
					if ("succ".equals(text)) {
						sendBroadcast(intent);
					}

					// This broadcast goes out on both success and error, carrying the executionId
					// received at launch.
					intent = new Intent("com.norvevia.zdzf.EXAM_LIST");
					intent.putExtra("executionId", executionId);
					sendBroadcast(intent);
					LeaveDealActivity.this.finish();
				} else {
					try {
						JSONObject obj = new JSONObject(text);
						// Nested objects are returned by findByKey as strings and parsed again
						// into JSONObjects.
						JSONObject emplObj = new JSONObject(JsonUtil.findByKey(
								obj, "empl"));
						JSONObject joinEmplObj = new JSONObject(
								JsonUtil.findByKey(obj, "joinEmpl"));
						JSONObject orgObj = new JSONObject(JsonUtil.findByKey(
								emplObj, "org"));
						JSONObject posObj = new JSONObject(JsonUtil.findByKey(
								emplObj, "position"));
						Employee e = new Employee(null,
								JsonUtil.findByKey(emplObj, "teName"),
								JsonUtil.findByKey(emplObj, "tePic"));
						Employee join = new Employee(null,
								JsonUtil.findByKey(joinEmplObj, "teName"),
								JsonUtil.findByKey(joinEmplObj, "tePic"));
						// Builds the position line as organisation name and position name joined
						// by a dash, e.g. "Sales-Manager".
						posDetail = JsonUtil.findByKey(orgObj, "teoName") + "-"
								+ JsonUtil.findByKey(posObj, "tepName");

						leave = new TbLeave(JsonUtil.findByKey(obj, "tlId"),
								JsonUtil.findByKey(obj, "tlEmplId"),
								JsonUtil.findByKey(obj, "tlStartDate"),
								JsonUtil.findByKey(obj, "tlEndDate"),
								JsonUtil.findByKey(obj, "tlJoinEmpl"),
								JsonUtil.findByKey(obj, "tlDays"),
								JsonUtil.findByKey(obj, "tlCause"),
								JsonUtil.findByKey(obj, "tlAdddate"),
								JsonUtil.findByKey(obj, "tlStatus"),
								JsonUtil.findByKey(obj, "tlIsBoss"),
								JsonUtil.findByKey(obj, "tlDepLeader"),
								JsonUtil.findByKey(obj, "tlDepExamineTime"),
								JsonUtil.findByKey(obj, "tlDepExamine"),
								JsonUtil.findByKey(obj, "tlBossExamineTime"),
								JsonUtil.findByKey(obj, "tlBossExamine"),
								JsonUtil.findByKey(obj, "tlIsPass"),
								JsonUtil.findByKey(obj, "tlTypeId"), e, join);
						// Runs only after leave and posDetail are both assigned, which loadData
						// needs.
						loadData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Shown for any failed request on this handler, including a failed decision post.
			Toast.makeText(LeaveDealActivity.this, "获取假单超时", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();

			// Only this handler closes the dialog; the type request leaves it alone.
			LeaveDealActivity.this.closeProgressDialog();
		}
	}

	/**
	 * Forwarded unchanged in the EXAM_LIST broadcast after a decision.
	 */
	private String executionId;
	private String taskId;
	private String lid;
	private String uid;
	private String resultStatus;

	private SmartImageView icon;
	private TextView teName;
	private TextView pos;
	private TextView status;
	private TextView days;

	private TextView type;
	private TextView time;
	private SmartImageView iconjoin;
	private TextView teNamejoin;
	private TextView reason;
	private TextView manager;
	private EditText managerAdd;
	private TextView boss;
	private EditText bossAdd;

	private LinearLayout buttom;
	private Button ok;
	private Button nor;

	private String posDetail;
	/**
	 * Null until the detail response is parsed; loadData and LeaveTypeHandler check for that.
	 */
	private TbLeave leave;
}
