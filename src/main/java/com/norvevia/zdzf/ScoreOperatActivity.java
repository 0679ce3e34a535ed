/*
 * Records a reward or penalty of points for one or more employees. Tapping the add icon opens
 * WorkmateActivity with the SCORE_OPERAT action name. ScoreOperatBroadcast is registered in init
 * and unregistered in onDestroy; it receives employees as a JSON cc extra, and loadCC adds an icon
 * and an id to empIcons and empIds for each employee not yet chosen. Tapping an icon removes that
 * id again. tosubmit checks the form and posts the ids, item, type and score, and
 * ScoreOperatHandler closes the screen on success.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.StringUtil;
import com.norvevia.zdzf.workmate.WorkmateActivity;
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

public class ScoreOperatActivity extends BaseActivity
{

	private RadioGroup operaType;
	private LinearLayout empIcons;
	private ImageView addEmp;
	private EditText tsdName;
	private EditText tsdScore;
	private Button submit;
	/**
	 * Ids of the chosen employees, each present at most once; every icon loadCC adds is tagged
	 * with its id.
	 */
	private List<String> empIds;
	private ScoreOperatBroadcast receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.score_operat);			
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("积分奖惩");
		
		init();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This pairs with the registration in init, so the receiver is registered only while this
		// activity exists.
		unregisterReceiver(receiver);
	}
	
	private void init()
	{
		operaType = (RadioGroup)findViewById(R.id.score_operat_type);
		empIcons = (LinearLayout)findViewById(R.id.score_operat_emp_icon);
		addEmp = (ImageView)findViewById(R.id.score_operat_emp);
		tsdName = (EditText)findViewById(R.id.score_operat_tsdName);
		tsdScore = (EditText)findViewById(R.id.score_operat_score);
		submit = (Button)findViewById(R.id.score_operat_submit);
		
		addEmp.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		receiver = new ScoreOperatBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norvevia.zdzf.SCORE_OPERAT");
		registerReceiver(receiver, intentFilter);
		
		empIds = new ArrayList<String>();
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if(v == addEmp)
		{
			Intent intent = new Intent(ScoreOperatActivity.this, WorkmateActivity.class);
			// This action name matches the filter ScoreOperatBroadcast is registered under in
			// init.
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.SCORE_OPERAT");
			startActivity(intent);
		}else if(null != v.getTag() && v.getTag().toString().matches("\\d+"))
		{
			// tapping a selected employee icon deselects it
			empIds.remove(v.getTag().toString());
			// The icon is hidden, not removed from empIcons; picking the same employee again adds
			// a new icon, because the id is no longer in empIds.
			v.setVisibility(View.GONE);
		}else if(v == submit)
		{
			tosubmit();
		}
	}
	
	private void tosubmit()
	{
		String tsdname = tsdName.getText().toString();
		String score = tsdScore.getText().toString();
		
		// Checks run in order and stop at the first missing value with a toast.
		if(empIds.isEmpty())
			Toast.makeText(ScoreOperatActivity.this, "请选择员工", Toast.LENGTH_SHORT).show();
		else if(TextUtils.isEmpty(tsdname))
			Toast.makeText(ScoreOperatActivity.this, "请填写奖惩事项", Toast.LENGTH_SHORT).show();
		else if(TextUtils.isEmpty(score))
			Toast.makeText(ScoreOperatActivity.this, "请填写分值", Toast.LENGTH_SHORT).show();
		else
		{
			// The checked radio's label decides the rule type: 奖励 sends 1 and any other label
			// sends 2.
			RadioButton rbutton = (RadioButton)findViewById(operaType.getCheckedRadioButtonId());
			String type = rbutton.getText().toString();
			
			// All chosen ids go into one parameter, joined with commas.
			String tsdEmployeeids = StringUtil.join(empIds, ",");
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// The acting user's id comes from the stored login info.
			params.put("uid", getLoginInfo("teId"));
			params.put("tsdEmployeeids", tsdEmployeeids);
			params.put("tsdName", tsdname);
			params.put("ruleType", "奖励".equals(type) ? "1" : "2");
			params.put("tsdScore", score);
			
			client.post("http://www.workhub.example/interface/addScoreOperat", params, new ScoreOperatHandler());
		}
	}
	
	public class ScoreOperatBroadcast extends BroadcastReceiver
	{
		public ScoreOperatBroadcast()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts whose cc extra is missing or empty are ignored.
			String cc = intent.getStringExtra("cc");
			if(!TextUtils.isEmpty(cc))
				loadCC(cc);
		}
	}
	
	private void loadCC(String cc)
	{
		boolean isEmpty = TextUtils.isEmpty(cc);
		try
		{
			if(!isEmpty)
			{
				JSONArray array = new JSONArray(cc);
				
				for(int i = 0; i < array.length(); i ++)
				{
					JSONObject obj = array.getJSONObject(i);
					String teId = JsonUtil.findByKey(obj, "teId");
					String name = JsonUtil.findByKey(obj, "teName");
					String picurl = JsonUtil.findByKey(obj, "tePic");
					
					// Ids already present are skipped, so receiving teId 5 in two broadcasts adds
					// one icon.
					if(!empIds.contains(teId))
					{
						View ccview = LayoutInflater.from(ScoreOperatActivity.this).inflate(R.layout.tasklist_cc, null);
						// The id in the tag passes onClick's digit check, so a tap on this icon
						// reaches the deselect branch.
						ccview.setTag(teId);
						ccview.setOnClickListener(this);
						
						SmartImageView siView = (SmartImageView)ccview.findViewById(R.id.tasklist_cc_icon);
						TextView nameView = (TextView)ccview.findViewById(R.id.tasklist_cc_name);
						
						nameView.setText(name);
						
						if(!TextUtils.isEmpty(picurl))
						{
							String url = "http://www.workhub.example/upload/" + picurl;
							siView.setImageUrl(url);
						}
						else
						{
							// Employees without a picture get the default face image.
							siView.setImageResource(R.drawable.noface);
						}
						
						empIcons.addView(ccview);
						empIds.add(teId);
					}
				}
			}
		} catch (JSONException e)
		{
			// Icons added before a parse error stay in place.
			e.printStackTrace();
		}
	}
	
	class ScoreOperatHandler extends AsyncHttpResponseHandler
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String result = new String(responseBody);
			// Only the exact body succ counts as success; any other body, and any request failure,
			// shows the same retry message and keeps the form open.
			if("succ".equals(result))
			{
				Toast.makeText(ScoreOperatActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
				Toast.makeText(ScoreOperatActivity.this, "本次提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error)
		{
			Toast.makeText(ScoreOperatActivity.this, "本次提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			
		}
		
	}
}
