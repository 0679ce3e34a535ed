/*
 * Lists leave requests for the logged-in user in pages, either the user's own requests or those
 * waiting for review, chosen by the "pos" extra where "0" means own. loadMyLeaves posts uid, pos
 * and pageNo; MineLeavesHandler parses the JSON array into TbLeave objects in the shared leaves
 * list, which MineLeavesAdapter draws with one of two row layouts. The refresh and load-more
 * listeners set pageNo and RTPULL_STATUS before reloading, and the handler uses RTPULL_STATUS to
 * tell the list which gesture finished. Tapping a row opens LeaveDealActivity, and its LEAVEDEAL
 * broadcast updates the matching row's status in place.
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
import android.widget.TextView;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.TbLeave;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveMine extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.leave_mine);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		// The same value selects the title, is sent to the server as "pos" and decides which row
		// layout the adapter uses.
		this.pos = getIntent().getStringExtra("pos");
		if ("0".equals(pos)) {
			setTitleBar("我的请假单");
		} else {
			setTitleBar("假单审核");
		}
		this.init();
		this.loadMyLeaves();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in loadBroadCast during init.
		unregisterReceiver(this.receiver);
	}

	private void init() {
		this.createProgressDialog();
		this.listview = (AutoListView) findViewById(R.id.leave_mine_listview);
		// The list must exist before the adapter and receiver are set up, since both read it.
		this.leaves = new ArrayList<TbLeave>();
		this.adapter = new MineLeavesAdapter();
		this.listview.setAdapter(adapter);
		this.loadRefresh();
		this.loadBroadCast();
	}

	private void loadBroadCast() {
		this.receiver = new LeaveListBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.LEAVEDEAL");
		registerReceiver(receiver, filter);
	}

	private void loadRefresh() {
		this.listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			public void onRefresh() {
				// Refresh restarts at page 1, which makes the handler clear the old rows.
				pageNo = 1;
				RTPULL_STATUS = 0;
				loadMyLeaves();
			}
		});
		this.listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			public void onLoad() {
				// Load more asks for the next page; onFailure steps pageNo back so a retry fetches
				// the same page.
				pageNo++;
				RTPULL_STATUS = 1;
				loadMyLeaves();
			}
		});
	}

	private void loadMyLeaves() {
		String uid = this.getLoginInfo("teId");
		// Nothing is requested unless the login id is all digits, so the list stays empty
		// otherwise.
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("pos", this.pos);
			params.put("pageNo", pageNo + "");

			client.post("http://www.leaveoffice.example/interface/myLeaveList", params,
					new MineLeavesHandler());
		}
	}

	class MineLeavesHandler extends AsyncHttpResponseHandler {
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if (!TextUtils.isEmpty(text)) {
				try {
					// Page 1 replaces the list, while later pages append to it.
					if (pageNo == 1) {
						leaves.clear();
					}

					JSONArray array = new JSONArray(text);
					JSONObject obj = null;
					JSONObject emplObj = null;
					for (int i = 0; i < array.length(); i++) {
						obj = array.getJSONObject(i);
						emplObj = new JSONObject(JsonUtil.findByKey(obj,
								"empl"));
						Employee e = new Employee(null,
								JsonUtil.findByKey(emplObj, "teName"),
								JsonUtil.findByKey(emplObj, "tePic"));

						// List rows carry no joined employee, so the last argument is null.
						TbLeave leave = new TbLeave(
								JsonUtil.findByKey(obj, "tlId"),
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
								JsonUtil.findByKey(obj, "tlTypeId"), e, null);
						leaves.add(leave);
					}

					// RTPULL_STATUS starts at 0, so the first load from onCreate finishes as a
					// refresh.
					if (RTPULL_STATUS == 0) {
						listview.onRefreshComplete();
					} else if (RTPULL_STATUS == 1) {
						listview.onLoadComplete();
					}
					// Passes the number of rows in this page, so an empty page reports 0.
					listview.setResultSize(array.length());

					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Only a failed load-more rolls pageNo back; a failed refresh keeps page 1.
			if (RTPULL_STATUS == 0) {
				listview.onRefreshComplete();
			} else if (RTPULL_STATUS == 1) {
				pageNo--;
				listview.onLoadComplete();
			}
		}

		public void onFinish() {
			super.onFinish();

			LeaveMine.this.closeProgressDialog();
		}
	}

	class MineLeavesAdapter extends BaseAdapter {
		public int getCount() {
			return leaves.size();
		}

		/**
		 * Rows do not use getItem; each row view carries its TbLeave as its tag.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Own requests use the row with the submission time; the review list shows the
			// applicant's photo and name.
			if ("0".equals(pos)) {
				if (convertView == null) {
					view = getLayoutInflater().inflate(
							R.layout.leave_mine_listview_item, null);
				} else {
					view = convertView;
				}

				TextView addtime = (TextView) view
						.findViewById(R.id.leave_mine_item_addtime);
				TextView startend = (TextView) view
						.findViewById(R.id.leave_mine_item_startend);
				TextView status = (TextView) view
						.findViewById(R.id.leave_mine_item_status);
				TextView days = (TextView) view
						.findViewById(R.id.leave_mine_item_days);

				TbLeave leave = leaves.get(position);

				// Reparses the submission time and drops the seconds, keeping minute precision.
				String addTime = TimerUtil.getDateFormated(
						TimerUtil.getFormatedDate(leave.getTlAdddate(),
								"yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm");
				addtime.setText("申请时间：" + addTime);
				startend.setText(leave.getTlStartDate() + " - "
						+ leave.getTlEndDate());
				status.setText(getStatus(leave.getTlStatus()));
				days.setText(getDays(leave.getTlDays()) + "天");

				// The tag lets the activity's onClick recover the leave for this row.
				view.setTag(leave);
				view.setOnClickListener(LeaveMine.this);
			} else {
				if (convertView == null) {
					view = getLayoutInflater().inflate(
							R.layout.leave_manage_list_item, null);
				} else {
					view = convertView;
				}
				
				SmartImageView icon = (SmartImageView) view.findViewById(R.id.leve_manage_item_icon);
				TextView teName = (TextView) view.findViewById(R.id.leve_manage_item_teName);
				TextView time = (TextView) view.findViewById(R.id.leve_manage_item_time);
				TextView st = (TextView) view.findViewById(R.id.leave_manage_item_status);
				TextView days = (TextView) view.findViewById(R.id.leve_manage_item_days);
				
				TbLeave leave = leaves.get(position);
				
				icon.setImageUrl("http://www.leaveoffice.example/upload/" + leave.getEmpl().getTePic());
				teName.setText(leave.getEmpl().getTeName());
				time.setText(leave.getTlStartDate() + " - " + leave.getTlEndDate());
				st.setText(getStatus(leave.getTlStatus()));
				days.setText(getDays(leave.getTlDays()) + "天");
				
				view.setTag(leave);
				view.setOnClickListener(LeaveMine.this);
			}
			return view;
		}

		private String getDays(String days) {
			if (days != null) {
				if (days.endsWith(".0")) {
					days = days.substring(0, days.length() - 2);
				}
			}
			return days;
		}

		/**
		 * Returns an empty label for null, non-digit or out-of-range codes, for example "7" gives
		 * "".
		 */
		private String getStatus(String s) {
			String st = "";
			if (s != null && s.matches("\\d+")) {
				int n = Integer.parseInt(s);
				if (n >= 0 && n < status.length) {
					st = status[n];
				}
			}
			return st;
		}
	}

	/**
	 * Only views tagged with a TbLeave, that is list rows, open the detail screen.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v.getTag() != null) {
			if (v.getTag() instanceof TbLeave) {
				TbLeave leave = (TbLeave) v.getTag();
				
				Intent intent = new Intent(this, LeaveDealActivity.class);
				// Only the leave id is passed; taskId and executionId extras are not set.
				intent.putExtra("lid", leave.getTlId());
				startActivity(intent);
			}
		}
	}

	public class LeaveListBroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("text");
			if (!TextUtils.isEmpty(text)) {
				// Splits the "id&amp;status" payload sent by LeaveDealActivity into the leave id
				// and its new status code.
				String[] str = text.split("&amp;");
				for (TbLeave l : leaves) {
					// Stops at the first row with that id; if no row matches, the list is just
					// redrawn.
					if (l.getTlId().equals(str[0])) {
						l.setTlStatus(str[1]);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same status order as in LeaveDealActivity, indexed by the numeric tlStatus.
	 */
	private String[] status = { "申请中", "经理批准", "经理驳回", "老板批准", "老板驳回" };
	private String pos;
	/**
	 * 0 means the last load was a refresh and 1 a load-more.
	 */
	private int RTPULL_STATUS;

	private AutoListView listview;
	private MineLeavesAdapter adapter;
	private Integer pageNo = 1;
	private List<TbLeave> leaves;
	private LeaveListBroadcast receiver;
}
