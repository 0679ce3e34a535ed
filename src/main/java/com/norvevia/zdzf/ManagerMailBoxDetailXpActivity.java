/*
 * Lets a manager assign a mailbox letter to a colleague and send an assignment note, on top of the
 * inherited letter-detail screen. Tapping the assignee row opens WorkmateActivity for a single
 * pick. The pick comes back as a broadcast on the action registered in loadBroadCast. showSelected
 * stores the chosen teId and draws that person's avatar and name. Submit checks that a person is
 * chosen and the note is filled, then posts both with the letter id. On "succ", the handler
 * broadcasts the new assignee to the detail screen and closes.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbMailBox;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * teId stays null until a pick broadcast arrives, and submit refuses to post while it is null.
 */
public class ManagerMailBoxDetailXpActivity extends ManagerMailBoxDetailActivity {
	private RelativeLayout xp;
	private LinearLayout layout;
	private EditText xpCon;
	private Button submit;
	private String teId;
	private MailBoxXiapaiBroadcast receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These inherited settings are assigned before super.onCreate is called.
		contentView=R.layout.manager_mail_detail_xiapia;
		titleName="信件下派";
		child=true;
		super.onCreate(savedInstanceState);
		// The letter comes from the "box" extra and is set before loadData runs.
		box=(TbMailBox) getIntent().getSerializableExtra("box");
		
		loadData();
		
		xp=(RelativeLayout) findViewById(R.id.mailbox_xp2);
		layout=(LinearLayout) findViewById(R.id.mailbox_xp2_layout);
		xpCon=(EditText) findViewById(R.id.mailbox_xpCon);
		submit=(Button) findViewById(R.id.mailbox_xp_submit);
		
		
		xp.setOnClickListener(this);
		submit.setOnClickListener(this);
		
		loadBroadCast();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in loadBroadCast so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);
	}
	
	private void loadBroadCast(){
		receiver=new MailBoxXiapaiBroadcast();
		IntentFilter filter=new IntentFilter();
		// This action must match the "broadcast_name" extra passed to WorkmateActivity in onClick,
		// or the picker's reply is never received.
		filter.addAction("com.norvevia.zdzf.MAILBOX_XIAPAI");
		registerReceiver(receiver, filter);
	}
	
	public class MailBoxXiapaiBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// "cc" holds a JSON array of picked people; a missing or empty extra is ignored and
			// the earlier pick is kept.
			String cc=intent.getStringExtra("cc");
			if(!TextUtils.isEmpty(cc)){
				showSelected(cc);
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==xp){
			Intent intent=new Intent(this,WorkmateActivity.class);
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.MAILBOX_XIAPAI");
			// 0 asks the picker for a single person; showSelected reads only the first entry in
			// any case.
			intent.putExtra("multiSelect", 0);
			startActivity(intent);
		}
		else if(v==submit){
			if(teId==null){
				Toast.makeText(this, "请选择下派人", Toast.LENGTH_SHORT).show();
			}
			else{
				String xpConText=xpCon.getText().toString();
				if(TextUtils.isEmpty(xpConText)){
					Toast.makeText(this, "请填写下派意见", Toast.LENGTH_SHORT).show();
				}
				else{
					String uid=getLoginInfo("teId");
					// The post is sent only when the login id is all digits; otherwise submit
					// silently does nothing.
					if(uid!=null&&uid.matches("\\d+")){
						
						AsyncHttpClient client=new AsyncHttpClient();
						RequestParams params=new RequestParams();
						params.put("uid", uid);
						params.put("id", box.getId());
						params.put("xp2id", teId);
						params.put("xpCon", xpConText);
						
						client.post("http://www.company.example/interface/mailboxiapai", params, new MailBoxXiaPaiHandler());
					}
				}
			}
		}
	}
	
	private void showSelected(String cc){
		try {
			// An empty array makes get(0) throw JSONException, which is only printed, so teId and
			// the shown row stay unchanged.
			JSONArray array=new JSONArray(cc);
			JSONObject obj=(JSONObject) array.get(0);
			String teId=JsonUtil.findByKey(obj, "teId");
			String tePic=JsonUtil.findByKey(obj, "tePic");
			String teName=JsonUtil.findByKey(obj, "teName");
			this.teId=teId;
			// Clearing first means a new pick replaces the shown assignee instead of adding a
			// second one.
			layout.removeAllViews();
			loadExecutor(tePic, teName);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void loadExecutor(String tePic,String teName){
		LayoutParams params=new LayoutParams(dip(40),dip(40));
		params.gravity=Gravity.CENTER_VERTICAL;
		
		SmartImageView sm=new SmartImageView(this);
		sm.setImageUrl("http://www.company.example/upload/"+tePic);
		sm.setLayoutParams(params);
		layout.addView(sm);
		
		LayoutParams params1=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params1.gravity=Gravity.CENTER_VERTICAL;
		params1.leftMargin=dip(10);
		TextView name=new TextView(this);
		name.setText(teName);
		name.setLayoutParams(params1);
		layout.addView(name);
		
	}
	
	class MailBoxXiaPaiHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The body is decoded with the platform default charset and compared exactly; any text
			// other than "already" or "succ" shows nothing and keeps the screen open.
			String temp=new String(responseBody);
			if("already".equals(temp)){
				Toast.makeText(ManagerMailBoxDetailXpActivity.this, "请不要重复下派", Toast.LENGTH_SHORT).show();
				
			}
			else if("succ".equals(temp)){
				// Tells the detail screen that the "xp" value is now the chosen teId.
				Intent intent=new Intent("com.norvevia.zdzf.MANANGER_MAILBOX_DETAIL");
				intent.putExtra("key", "xp");
				intent.putExtra("value", teId);
				sendBroadcast(intent);
				Toast.makeText(ManagerMailBoxDetailXpActivity.this, "下派成功，详情请点击处理记录查看", Toast.LENGTH_SHORT).show();
				
				finish();
					
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxDetailXpActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
			
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			
			// onFinish runs after both success and failure, so the dialog is closed either way.
			closeProgressDialog();
		}
		
	}

}
