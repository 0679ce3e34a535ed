/*
 * Lets the user fill in and submit a leave request: a leave type, a start and end time, a reason
 * and one colleague chosen as work proxy. onCreate binds the views, registers a receiver for the
 * colleague picker's reply, and fetches the leave types for the spinner. Tapping a date field
 * opens a date-and-time dialog that writes formatted text into that field. Tapping the proxy area
 * opens WorkmateActivity, which is given the broadcast action the receiver listens on; the
 * receiver stores the chosen colleague's teId and shows that colleague's picture and name. Submit
 * checks each field, computes the length in days from the two times, and posts the request.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveActivity extends BaseActivity {

	private TextView start, end;
	private EditText reason;
	private RelativeLayout joinArea;
	private Spinner type;
	private Button submit;
	
	/**
	 * Registered in init through loadBroadCast and unregistered in onDestroy, so the two calls
	 * must stay paired.
	 */
	private LeaveBroadcast receiver;
	private LinearLayout iconArea;
	
	/**
	 * teId of the chosen work proxy; it stays null until the picker broadcast arrives, and submit
	 * is refused until then.
	 */
	private String teId;
	/**
	 * Maps each leave-type name shown in the spinner to its server id; the LinkedHashMap keeps the
	 * server's order, so the spinner items follow it.
	 */
	private LinkedHashMap<String, String> typeMap;
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == start) {
			showChooseDateDialog(1);
		} else if (v == end) {
			showChooseDateDialog(2);
		} else if (v == submit) {
			String tlStartDate = start.getText().toString();
			String tlEndDate = end.getText().toString();
			String tlCause = reason.getText().toString();
			
			// The checks run in order and only the first failing one shows a toast: start, end,
			// reason, proxy, then leave type.
			if (TextUtils.isEmpty(tlStartDate)) {
				Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(tlEndDate)) {
				Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(tlCause)) {
				Toast.makeText(this, "请填写请假原因", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(teId)) {
				Toast.makeText(this, "请选择工作代理人", Toast.LENGTH_SHORT).show();
			} else if (type.getSelectedItem() == null) {
				Toast.makeText(this, "请选择请假类型", Toast.LENGTH_SHORT).show();
			} else {
				// getDays returns -1 only when start is after end; equal times give 0 and are
				// accepted.
				double days = getDays(tlStartDate, tlEndDate);
				if (days == -1) {
					Toast.makeText(this, "请假开始时间不能大于请假结束时间", Toast.LENGTH_SHORT).show();
				} else {
					submit(tlStartDate, tlEndDate, tlCause, days);
				}
			}
		} else if (v == joinArea) {
			Intent intent = new Intent(this, WorkmateActivity.class);
			// The picker is told which broadcast action to send its result with, and it must match
			// the filter in loadBroadCast; multiSelect 0 asks for a single colleague.
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.LEAVE");
			intent.putExtra("multiSelect", 0);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.leave);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("填写假单");
		
		init();
		getLeaveType();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in init; without this the activity's receiver would
		// stay registered after it is destroyed.
		unregisterReceiver(receiver);
	}

	private void init() {
		typeMap = new LinkedHashMap<String, String>();
		type = (Spinner) this.findViewById(R.id.leave_type);
		start = (TextView) this.findViewById(R.id.leave_date_start);
		end = (TextView) this.findViewById(R.id.leave_date_end);
		reason = (EditText) this.findViewById(R.id.leave_reason);
		joinArea = (RelativeLayout) this.findViewById(R.id.leave_join_top);
		iconArea = (LinearLayout) this.findViewById(R.id.leave_join_layout);
		submit = (Button) this.findViewById(R.id.leave_submit);
		
		start.setOnClickListener(this);
		end.setOnClickListener(this);
		joinArea.setOnClickListener(this);
		submit.setOnClickListener(this);
		loadBroadCast();
	}

	private void loadBroadCast() {
		receiver = new LeaveBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.LEAVE");
		registerReceiver(receiver, filter);
	}

	private void getLeaveType() {
		String uid = getLoginInfo("teId");
		// With no stored login teId the request is skipped, and the spinner stays empty, so submit
		// stops at the leave-type check.
		if (uid != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			client.post("http://www.oa-server.example/interface/leavelist", params, new LeaveTypeHandler());
		}
	}
	
	/**
	 * Parses both texts with the pattern "yyyy-MM-dd HH:mm" and returns whole days plus whole
	 * hours as a fraction of a day; leftover minutes are dropped.
	 */
	private double getDays(String tlStartDate, String tlEndDate) {
		Date startDate = TimerUtil.getFormatedDate(tlStartDate, "yyyy-MM-dd HH:mm");
		Date endDate = TimerUtil.getFormatedDate(tlEndDate, "yyyy-MM-dd HH:mm");
		
		if (startDate.getTime() > endDate.getTime()) {
			return -1;
		} else {
			long time = endDate.getTime() - startDate.getTime();
			// For a span of 29 h 30 min: integer division gives 1 day, the remainder of 5 h 30 min
			// gives 5 whole hours, so the result is 1 + 5/24 ≈ 1.208.
			double days = Math.floor(time / (24 * 60 * 60 * 1000));
			double hours = Math.floor((time % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));
			return days + (hours / 24D);
		}
	}

	private void submit(String tlStartDate, String tlEndDate, String tlCause, double days) {
		String uid = getLoginInfo("teId");

		if (uid != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("tlJoinEmpl", teId);
			params.put("tlStartDate", tlStartDate);
			params.put("tlEndDate", tlEndDate);
			params.put("tlDays", days + "");
			// The spinner shows only names, so the type id is looked up in typeMap by the selected
			// name.
			params.put("tlTypeId", typeMap.get(type.getSelectedItem().toString()) );
			params.put("tlCause", tlCause);
			client.post("http://www.oa-server.example/interface/leaveadd", params, new LeaveAddHandler());
		}
	}
	
	class LeaveAddHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			// The server answers in plain text: "succ" opens LeaveMine with pos "0" and closes
			// this form, "deny" means an earlier request is still pending, and "error" asks the
			// user to log in again; any other text shows nothing.
			if ("succ".equals(text)) {
				Toast.makeText(LeaveActivity.this, "提交假单成功！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(LeaveActivity.this, LeaveMine.class);
				intent.putExtra("pos", "0");
				startActivity(intent);
				finish();
			} else if ("deny".equals(text)) {
				Toast.makeText(LeaveActivity.this, "你有请假单尚未处理！本次提交失败！", Toast.LENGTH_SHORT).show();
			} else if ("error".equals(text)) {
				Toast.makeText(LeaveActivity.this, "未知错误，请重新登录", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(LeaveActivity.this, "提交超时", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	class LeaveTypeHandler extends AsyncHttpResponseHandler {
		

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if(!TextUtils.isEmpty(text)){
				try {
					JSONArray array = new JSONArray(text);
					for(int i = 0 ; i < array.length(); i++){
						JSONObject obj = array.getJSONObject(i);
						String name = JsonUtil.findByKey(obj, "tltName");
						String id = JsonUtil.findByKey(obj, "tltId");
						typeMap.put(name, id);
					}
					// The adapter is built only when at least one type arrived; otherwise the
					// spinner keeps no items.
					if(!typeMap.isEmpty()){
						String[] types = new String[typeMap.size()];
						int j = 0;
						for(Map.Entry<String, String> entry : typeMap.entrySet()){
							types[j] = entry.getKey();
							j++;
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(LeaveActivity.this, android.R.layout.simple_spinner_item, types);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						type.setAdapter(adapter);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that isn't valid JSON is reported through onFailure, so the user sees
					// the same toast as for a network failure.
					onFailure(statusCode, headers, responseBody, e);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(LeaveActivity.this, "获取请假类型超时", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Receives the picker's reply on the LEAVE action; the "cc" extra holds a JSON array of chosen
	 * colleagues.
	 */
	public class LeaveBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String cc = intent.getStringExtra("cc");
			// An empty or missing "cc" leaves the previous choice in place.
			if (!TextUtils.isEmpty(cc)) {
				showSelected(cc);
			}
		}
		
	}

	private void showSelected(String cc) {
		try {
			JSONArray array = new JSONArray(cc);
			// Only the first array element is used, which fits the single-select request sent to
			// the picker.
			JSONObject obj = (JSONObject) array.get(0);
			teId = JsonUtil.findByKey(obj, "teId");
			String tePic = JsonUtil.findByKey(obj, "tePic");
			String teName = JsonUtil.findByKey(obj, "teName");
			// Clears the previous colleague's views first, so choosing again replaces the proxy
			// instead of adding a second one.
			iconArea.removeAllViews();
			loadExecutor(tePic, teName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadExecutor(String tePic, String teName) {
		// The picture is fixed at 40×40 dip and the name follows with a 10 dip left margin, both
		// centred vertically in the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.dip(40), this.dip(40));
		params.gravity = Gravity.CENTER_VERTICAL;
		SmartImageView sm = new SmartImageView(this);
		sm.setImageUrl("http://www.oa-server.example/upload/" + tePic);
		sm.setLayoutParams(params);
		iconArea.addView(sm);

		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.leftMargin = this.dip(10);
		TextView name = new TextView(this);
		name.setText(teName);
		name.setLayoutParams(params);
		iconArea.addView(name);
	}
	
	/**
	 * 弹窗选择时间
	 * @param type    1：起始时间，2：结束时间
	 */
	private void showChooseDateDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_choose_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);
		
		Calendar cal = Calendar.getInstance();
		// Both pickers start at the current date and time in 24-hour mode.
		cal.setTimeInMillis(System.currentTimeMillis());//设置当前时间
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		// type 1 writes into the start field and type 2 into the end field; any other value gives
		// a dialog with only a title-less view and no confirm button.
		if (type == 1) {
			builder.setTitle("选取起始时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuffer sb = new StringBuffer();
					// The month from DatePicker counts from 0, hence +1; date parts are
					// zero-padded, but hour and minute are appended as plain numbers.
					sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
							datePicker.getMonth() + 1,
							datePicker.getDayOfMonth()));
					sb.append(" ");
					sb.append(timePicker.getCurrentHour()).append(":").append(timePicker.getCurrentMinute());
					start.setText(sb);
					dialog.cancel();
				}
			});
		} else if (type == 2) {
			builder.setTitle("选取结束时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
							datePicker.getMonth() + 1,
							datePicker.getDayOfMonth()));
					sb.append(" ");
					sb.append(timePicker.getCurrentHour()).append(":").append(timePicker.getCurrentMinute());
					end.setText(sb);
					dialog.cancel();
				}
			});
		}
		// Cancelling, or pressing outside the dialog, leaves the field's text unchanged.
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	
	
	
	
}
