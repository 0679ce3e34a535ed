/*
 * Form screen for submitting a game request. The person in charge starts as the logged-in user;
 * tapping that row opens WorkmateActivity with the broadcast action this screen registers for, and
 * GameAddBroadcast takes the picked person from the cc extra and redraws the row. The start and
 * end fields open a date-time picker dialog. Submit checks the person and the title, posts the
 * form with the user id, and finishes when the server answers succ. The receiver is registered in
 * onCreate and unregistered in onDestroy, so the two calls must stay paired.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvevia.zdzf.util.JsonUtil;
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

public class ExamGameAddActivity extends BaseActivity {

	private SmartImageView tepic;
	private TextView tename;
	private RelativeLayout inchargerl;
	private LinearLayout inchargeLinear;
	private EditText gameTitle, playin, costtime, cost, startTime, endTime;
	private Button submit;
	/**
	 * teId of the person in charge; init sets it to the logged-in user, showSelected replaces it,
	 * and submit sends it as inCharge.
	 */
	private String inCharger;
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == startTime) {
			showChooseDateDialog(1);
		} else if (v == endTime) {
			showChooseDateDialog(2);
		} else if (v == inchargerl) {
			Intent intent = new Intent(this, WorkmateActivity.class);
			// The action must equal the one loadBroadcast registers, or the selection never
			// reaches GameAddBroadcast.
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.EXAM_GAME_ADD");
			intent.putExtra("multiSelect", 0);
			startActivity(intent);
		} else if (v == submit) {
			// Checks the person in charge first, then the title; the other fields may be empty and
			// are sent as entered.
			if (TextUtils.isEmpty(inCharger)) {
				Toast.makeText(this, "请选择负责人", Toast.LENGTH_SHORT).show();
				return;
			}
			String titleStr = gameTitle.getText().toString();
			if (TextUtils.isEmpty(titleStr)) {
				Toast.makeText(this, "请填写活动项目", Toast.LENGTH_SHORT).show();
				return;
			}
			String playinStr = playin.getText().toString();
			String costTimeStr = costtime.getText().toString();
			String costStr = cost.getText().toString();
			String startTimeStr = startTime.getText().toString();
			String endTimeStr = endTime.getText().toString();
			String uid = getLoginInfo("teId");
			// The request is sent only when the stored teId is all digits; otherwise the tap does
			// nothing and shows no message.
			if (uid != null && uid.matches("\\d+")) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("inCharge", inCharger);
				params.put("title", titleStr);
				params.put("playin", playinStr);
				params.put("costTime", costTimeStr);
				params.put("cost", costStr);
				// Empty times are left out of the request, and a picked time ending in 14:30 gets
				// ":00" added as seconds, giving 14:30:00.
				if (!TextUtils.isEmpty(startTimeStr))
					params.put("startTime", startTimeStr + ":00");
				if (!TextUtils.isEmpty(endTimeStr))
					params.put("endTime", endTimeStr + ":00");
				client.post("http://www.app-server.example/interface/exam/addgame", params, new AddGameHandler());
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam_game_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("活动申请");
		init();
		loadBroadcast();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private void loadBroadcast() {
		receiver = new GameAddBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.EXAM_GAME_ADD");
		registerReceiver(receiver, filter);
		
	}

	private void init() {
		tepic = (SmartImageView) findViewById(R.id.tepic);
		tename = (TextView) findViewById(R.id.tename);
		inchargerl = (RelativeLayout) findViewById(R.id.game_inCharge_rl);
		inchargeLinear = (LinearLayout) findViewById(R.id.game_inCharge_linear);
		gameTitle = (EditText) findViewById(R.id.game_title);
		playin = (EditText) findViewById(R.id.game_playin);
		costtime = (EditText) findViewById(R.id.game_costtime);
		cost = (EditText) findViewById(R.id.game_cost);
		startTime = (EditText) findViewById(R.id.game_starttime);
		endTime = (EditText) findViewById(R.id.game_endtime);
		submit = (Button) findViewById(R.id.game_add_submit);
		
		// Shows the logged-in user in the header and as the default person in charge, so submit
		// works without choosing anyone.
		tepic.setImageUrl("http://www.app-server.example/upload/" + getLoginInfo("tePic"));
		tename.setText(getLoginInfo("teName"));
		loadExecutor(getLoginInfo("tePic"), getLoginInfo("teName"));
		inCharger = getLoginInfo("teId");
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		inchargerl.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	/**
	 * 日期选择控件
	 */
	private void showChooseDateDialog(int type) {
		// Type 1 writes the picked value to startTime and type 2 to endTime; any other value gives
		// a dialog with no confirm button. Both pickers start at the current date and time.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.date_time_choose_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

		// 24-hour mode keeps the hour written to the field in the 0-23 range, so the text needs no
		// AM/PM marker.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		if (type == 1) {
			builder.setTitle("选取起始时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text takes the form year-month-day, a space, then hour:minute.
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%d-%02d-%02d", 
								datePicker.getYear(),
								datePicker.getMonth() + 1,                           //DatePicker 的月份从 0 开始
								datePicker.getDayOfMonth()
							));
					sb.append(" ").append(timePicker.getCurrentHour()).append(":").append(timePicker.getCurrentMinute());
					startTime.setText(sb);
					dialog.cancel();
				}
			});
		} else if (type == 2) {
			builder.setTitle("选取结束时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%d-%02d-%02d", 
							datePicker.getYear(),
							datePicker.getMonth() + 1,                           //DatePicker 的月份从 0 开始
							datePicker.getDayOfMonth()
						));
					sb.append(" ").append(timePicker.getCurrentHour()).append(":").append(timePicker.getCurrentMinute());
					endTime.setText(sb);
					dialog.cancel();
				}
			});
		}

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only a body exactly equal to succ counts as success; any other body shows a failure toast
	 * and keeps the form open.
	 */
	class AddGameHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Decodes with the platform default charset before comparing.
			String text = new String(responseBody);
			if ("succ".equals(text)) {
				Toast.makeText(ExamGameAddActivity.this, "申请成功！", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ExamGameAddActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Network failures say that the request was not sent.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Only shows a toast; the form keeps its contents, so the user can submit again.
			Toast.makeText(ExamGameAddActivity.this, "提交超时", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public class GameAddBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String cc = intent.getStringExtra("cc");
			// Intents without a non-empty cc extra are ignored.
			if (!TextUtils.isEmpty(cc)) {
				showSelected(cc);
				return;
			}
		}
		
	}
	private GameAddBroadcast receiver;
	
	private void showSelected(String cc) {
		try {
			JSONArray array = new JSONArray(cc);
			// Only the first picked person is used. An empty array makes get(0) throw
			// JSONException, which is caught, so the current person stays unchanged.
			JSONObject obj = (JSONObject) array.get(0);
			inCharger = JsonUtil.findByKey(obj, "teId");
			final String tePic = JsonUtil.findByKey(obj, "tePic");
			final String teName = JsonUtil.findByKey(obj, "teName");
			// Clears the row first so that only the newly chosen person is shown.
			inchargeLinear.removeAllViews();
			loadExecutor(tePic, teName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadExecutor(String tePic, String teName) {
		// Appends a 40 dp square picture and the name 10 dp to its right, both centred vertically,
		// to inchargeLinear.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip(40), dip(40));
		params.gravity = Gravity.CENTER_VERTICAL;
		
		SmartImageView sm = new SmartImageView(ExamGameAddActivity.this);
		sm.setImageUrl("http://www.app-server.example/upload/" + tePic);
		sm.setLayoutParams(params);
		inchargeLinear.addView(sm);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		params1.gravity = Gravity.CENTER_VERTICAL;
		params1.leftMargin = dip(10);
		TextView name = new TextView(ExamGameAddActivity.this);
		name.setText(teName);
		name.setLayoutParams(params1);
		inchargeLinear.addView(name);
	}

}
