/*
 * Shows a paged list of messages fetched by POST, marks a message read when it is tapped, and
 * opens a screen chosen by the message's jump type. onCreate builds the list and adapter,
 * registers the broadcast receiver and wires the pull-to-refresh and load-more listeners. Each
 * listener sets pageNo and RTPULL_STATUS before calling loadMessage, and MessagekHandler reads
 * both fields to fill the shared messlist and finish the list's refresh or load. The same handler
 * also answers read-marking requests, where a "read" reply broadcasts a badge decrement. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbMessage;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity{
	private AutoListView listview;
	private List<TbMessage> messlist;
	private MessageAdapter adapter;
	/**
	 * pageNo starts at 1; tmStatus is only sent to the server when it is not null.
	 */
	private Integer pageNo=1,tmStatus;
	/**
	 * 0 means a refresh, 1 means a load-more and 2 means the request has finished; it starts at 0,
	 * so the first load from onCreate is completed as a refresh.
	 */
	private int RTPULL_STATUS;
	private MessageBroadcast receiver; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.message_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		setTitleBar("待查阅信息");
		messlist=new ArrayList<TbMessage>();
		listview=(AutoListView) findViewById(R.id.messagelist);
		adapter=new MessageAdapter();
		listview.setAdapter(adapter);
		// The dialog created here is closed in each MessagekHandler's onFinish.
		createProgressDialog();
		initBroadCast();
		loadRefresh();
		loadMessage();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initBroadCast; onCreate always registers, so receiver is
		// set here.
		unregisterReceiver(receiver);
	}
	
	/**
	 * 注册广播
	 */
	private void initBroadCast(){
		receiver=new MessageBroadcast();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.norvevia.zdzf.MESSAGE_BROADCAST");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}
	
	/**
	 * 加载消息
	 */
	private void loadMessage(){
		String uid=this.getLoginInfo("teId");
		// Only an all-digit id sends a request; otherwise nothing is posted and no handler runs.
		if(uid!=null && uid.matches("\\d+")){
			AsyncHttpClient client=new AsyncHttpClient();
			RequestParams params=new RequestParams();
			params.put("uid", uid);
			params.put("pageNo", pageNo+"");
			if(tmStatus!=null){
				params.put("tmStatus", tmStatus+"");
			}
			client.post("http://server.example/interface/messagelist", params, new MessagekHandler());
		}
	}
	
	private void loadRefresh(){
		listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			public void onRefresh() {
				// Resetting to page 1 makes the handler clear messlist before adding, so a refresh
				// replaces the list instead of appending.
				pageNo=1;
				RTPULL_STATUS=0;
				loadMessage();
			}
		});
		listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			public void onLoad() {
				// The page is advanced before the request; if it fails, onFailure steps it back,
				// so 2 goes to 3 and then back to 2.
				pageNo=pageNo+1;
				RTPULL_STATUS=1;
				loadMessage();
			}
		});
	}
	
	public void onClick(View v) {
		super.onClick(v);
		TbMessage tm=null;
		// The tag is the tmId set in getView, compared as a string against each message's id.
		if(v.getTag()!=null && v.getTag().toString().matches("\\d+")){
			for(TbMessage tbm:messlist){
				if(v.getTag().toString().equals(tbm.getTmId())){
					tm=tbm;
					break;
				}
			}
			if(tm==null){
				return;
			}
			// The status and colour are updated locally so the row turns grey at once, before the
			// server confirms through setMsgRead.
			if("0".equals(tm.getTmStatus())){
				tm.setTmStatus("1");
				TextView tv=(TextView) v.findViewById(R.id.message_list_item_content);
				tv.setTextColor(Color.GRAY);
			}
			setMsgRead(tm.getTmId(),false);
			if(!TextUtils.isEmpty(tm.getJumpType())){
				jump(tm);
			}
		}
	}
	
	private void jump(TbMessage tm){
		// Types 1 and 4 open the same detail screen, types 5 to 8 and 10 fetch a target first, and
		// any other number does nothing.
		int tp=Integer.parseInt(tm.getJumpType());
		Intent intent=null;
		switch (tp) {
			case 1:
				intent=new Intent(MessageActivity.this,MyTaskCheckDetail.class);
				intent.putExtra("wid", tm.getTmLookInfo());
				intent.putExtra("from", "message");//用来区分从消息跳转还是从列表跳转的
				startActivity(intent);
				break;
			case 2://跳转至新建工作目标页面
				intent=new Intent(MessageActivity.this,TargetAddActivity.class);
				startActivity(intent);	
				break;
			case 3://内部邮箱详情
				intent=new Intent(MessageActivity.this,ManagerMailBoxDetailActivity.class);
				intent.putExtra("id", tm.getTmLookInfo());
				startActivity(intent);
				break;
			case 4:
				intent=new Intent(MessageActivity.this,MyTaskCheckDetail.class);
				intent.putExtra("wid", tm.getTmLookInfo());
				intent.putExtra("from", "message");//用来区分从消息跳转还是从列表跳转的
				startActivity(intent);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				// Asynchronous: the target screen opens only when the server returns a non-empty
				// body.
				findOneTarget(tm.getTmLookInfo());
				break;
			case 11:
				intent=new Intent(MessageActivity.this,TaskActivity.class);
				intent.putExtra("tewWorkDate",tm.getTmLookInfo());
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	
	class MessageAdapter extends BaseAdapter{

		public int getCount() {
			return messlist.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled, so both branches set the colour and the arrow visibility; otherwise a
		 * reused row would keep its old state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.message_list_item, null);
			}
			TextView tv=(TextView) convertView.findViewById(R.id.message_list_item_content);
			ImageView more=(ImageView) convertView.findViewById(R.id.message_list_item_right);
			TbMessage tm=messlist.get(position);
			tv.setText("【"+tm.getTmAdddate()+"】"+tm.getTmMessage());
			if("1".equals(tm.getTmStatus())){//已读的消息显示为灰色
				tv.setTextColor(Color.GRAY);
			}else{//否则显示为深色
				tv.setTextColor(Color.BLACK);
			}
			if(TextUtils.isEmpty(tm.getJumpType())){
				more.setVisibility(View.GONE);
			}else{
				more.setVisibility(View.VISIBLE);
			}
			// The tag carries the tmId that onClick uses to find the message again.
			convertView.setTag(tm.getTmId());
			convertView.setOnClickListener(MessageActivity.this);
			return convertView;
		}
	}
	
	class MessagekHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			// The reply is decoded with the platform default charset.
			String st=new String(bytes);
			if(!TextUtils.isEmpty(st)){
				// One handler serves several requests: "read" answers setMsgRead, "haveread" is
				// ignored, and anything else is parsed as a JSON array for one page of the list.
				if(st.equals("read")){//已经设置为已读
					Intent intent=new Intent("com.norvevia.zdzf.MAIN_UNREAD_MSG");
					intent.putExtra("count", "-1");//传-1告诉主页面已读取一条未读消息，角标减1
					sendBroadcast(intent);
				}else if("haveread".equals(st)){//无需处理
				}else{
					// Page 1 replaces the list contents; later pages are appended.
					if(pageNo==1){
						messlist.clear();
					}
					try {
						JSONArray jarr=new JSONArray(st);
						for(int j=0;j<jarr.length();j++){
							JSONObject jobj=jarr.getJSONObject(j);
							TbMessage tm=new TbMessage(JsonUtil.findByKey(jobj, "tmId"), JsonUtil.findByKey(jobj, "tmMessage"),
									JsonUtil.findByKey(jobj, "tmAdddate"), JsonUtil.findByKey(jobj, "tmStatus"), JsonUtil.findByKey(jobj, "tmLookInfo"),
									JsonUtil.findByKey(jobj, "jumpType"));
							messlist.add(tm);
						}
						if(RTPULL_STATUS==0){
							listview.onRefreshComplete();
						}else if(RTPULL_STATUS==1){
							listview.onLoadComplete();
						}
						RTPULL_STATUS=2;//本次刷新或加载已结束，之后已读请求的失败不再回退页码
						// The list view is given the number of items in this page.
						listview.setResultSize(jarr.length());
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						adapter.notifyDataSetChanged();
						onFailure(i, headers, bytes, e);
					}
				}
			}else{
				Toast.makeText(MessageActivity.this, "暂无消息", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			// The toast is shown for every failure, including failed read-marking requests.
			Toast.makeText(MessageActivity.this, "获取消息列表超时", Toast.LENGTH_SHORT).show();
			if(RTPULL_STATUS==0){
				listview.onRefreshComplete();
			}else if(RTPULL_STATUS==1){
				// Only a load-more rolls pageNo back; a refresh stays on page 1.
				pageNo--;
				listview.onLoadComplete();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish runs after both success and failure, so the dialog closes either way.
			closeProgressDialog();
		}
	}
	
	/**
	 * 消息广播接收者，从待查阅列表中移除对应的消息
	 *
	 */
	public class MessageBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String text=intent.getStringExtra("text");//与消息的tmLookInfo对应
			String listStr=intent.getStringExtra("listStr");//逗号分隔的消息跳转类型
			if(!TextUtils.isEmpty(text) && text.matches("\\d+")){
				// A message is matched when its jump type is one of these values and its
				// tmLookInfo equals text.
				List<String> strlist= Arrays.asList(listStr.split(","));
				resetMesslist(text,strlist);
			}
		}
	}
	
	/**
	 * 从待查阅列表中删除匹配的消息，并设置为已读
	 */
	private void resetMesslist(String text,List<String> strlist){
		// The loop breaks after the first match, so each broadcast removes at most one message.
		// Breaking also avoids reading past the index shift that the removal causes.
		for(int i=0;i<messlist.size();i++){
			TbMessage tm=messlist.get(i);
			if(strlist.contains(tm.getJumpType()) && text.equals(tm.getTmLookInfo())){
				messlist.remove(tm);
				adapter.notifyDataSetChanged();
				// noShow is true here, unlike the tap in onClick, because the row has already been
				// removed.
				setMsgRead(tm.getTmId(),true);
				break;
			}
		}
	}

	private void setMsgRead(String tmId,boolean noShow){
		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("tmId",tmId);
		if(noShow){//true，告诉服务器不用返回待读信息了
			params.put("noShow","1");
		}
		client.post("http://server.example/interface/messagelist", params,new MessagekHandler());
	}

	
	private void findOneTarget(String tid){
		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		params.put("tid", tid);
		client.post("http://server.example/interface/findOneTarget", params, new MessageFindOneTargetHandler());
	}
	
	/**
	 * The response body is passed unchanged as the "json" extra; an empty body or a failure opens
	 * nothing.
	 */
	class MessageFindOneTargetHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int i, Header[] headers, byte[] body) {
			String st=new String(body);
			if(!TextUtils.isEmpty(st)){
				Intent intent=new Intent(MessageActivity.this,TargetViewActivity.class);
				intent.putExtra("json", st);
				startActivity(intent);
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] body, Throwable throwable) {
		
		}
	}
}
