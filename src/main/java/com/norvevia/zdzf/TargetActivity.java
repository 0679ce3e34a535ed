/*
 * Shows a paged list of targets fetched from a server, lets the user switch between their own
 * targets and two manager views through a popup menu, and opens one target's detail when a row is
 * tapped. onCreate wires up the list and the popup, then loadTarget posts uid, st, pageNo and an
 * optional manage flag. TargetHandler parses the returned JSON array into targetList, which
 * TargetAdapter renders. pageNo, isManager, st and RTPULL_STATUS are shared by the refresh,
 * load-more and popup callbacks and the response handler, so each path sets them before it calls
 * loadTarget. Tapping a row fetches that target again, and FindOneTargetHandler chooses between
 * the edit screen and the read-only screen.
 */
package com.norvevia.zdzf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Target;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetActivity extends BaseActivity {

	private ImageView more;
	private ListView lvPopupList;
	private PopupWindow pwMyPopWindow;
	private AutoListView targetlistView;
	private LinearLayout titleline;
	private List<Target> targetList;
	/**
	 * Page requested by loadTarget. Refresh and the popup choices reset it to 1, and at 1
	 * TargetHandler clears targetList before adding results.
	 */
	private Integer pageNo = 1;
	/**
	 * isManager is sent as manage=true only when set. st is sent on every request: it starts at
	 * -1, and the popup's second and third entries set it to 0 or 1.
	 */
	private boolean isManager = false;
	private int st = -1;
	private TargetAdapter adapter;
	/**
	 * Parallel to statusColor: both are indexed by a target's numeric ttStatus, so a status of 3
	 * takes the fourth label and Color.RED. Both arrays hold seven entries.
	 */
	public static String[] statustring = new String[]{"已提交","进行中","已考核","目标驳回","评分驳回","已自评","评分复核"};
	public static Integer[] statusColor = new Integer[]{Color.BLACK,Color.BLACK, Color.GRAY, Color.RED,Color.BLACK, Color.BLUE, Color.RED};
	/**
	 * Popup entries. Their positions are the cases in the popup's click listener, and their count
	 * sets the popup height.
	 */
	private static String[] moreText = new String[]{"我的目标","目标审核","目标考核","新增目标"};
	List<Map<String,String>> moreList;
	/**
	 * Set to 0 by pull-to-refresh and the popup's list entries and to 1 by load-more, so
	 * TargetHandler knows which completion call to make on the list.
	 */
	private int RTPULL_STATUS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.targetlist);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		titleline = (LinearLayout) findViewById(R.id.function_menu);
		// setTitleBar adds the popup button to titleline, so titleline must be looked up before
		// this call.
		this.setTitleBar("我的目标");
		
		targetlistView = (AutoListView) findViewById(R.id.targetlist_view);
		targetList = new ArrayList<Target>();
		adapter = new TargetAdapter();
		targetlistView.setAdapter(adapter);
		
		// Closed in TargetHandler.onFinish, on both success and failure, or by loadTarget when no
		// request is sent.
		createProgressDialog();
		// Registers pull-to-refresh and load-more. The first loadTarget then runs with pageNo 1
		// and RTPULL_STATUS at its default 0.
		loadRefresh();
		loadTarget();
	}
	
	@Override
	public void setTitleBar(String titleName) {
		super.setTitleBar(titleName);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		more = new ImageView(this);
		more.setImageResource(R.drawable.popmenu_btn_icon);
		more.setPadding(dip(20), 0, dip(20), 0);
		more.setLayoutParams(lp);
		// The tag "more" is how onClick tells this button apart from list rows, which are tagged
		// with their Target.
		more.setTag("more");
		more.setOnClickListener(this);
		titleline.addView(more);
		// moreList must be filled before iniPopupWindow builds its adapter from it.
		iniMoreData();
		iniPopupWindow();
		
	}
	private void loadRefresh(){
		targetlistView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pageNo = 1;
				RTPULL_STATUS =0;
				loadTarget();
			}
		});
		targetlistView.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// Advances before the request is sent. TargetHandler.onFailure steps it back, so a
				// failed page is requested again on the next load.
				pageNo++;
				RTPULL_STATUS = 1;
				loadTarget();
			}
		});
	}
	
	private void iniMoreData(){
		moreList = new ArrayList<Map<String,String>>();
		for(int i=0; i<moreText.length; i++){
			Map<String,String> map = new HashMap<String,String>();
			map.put("share_key", moreText[i]);
			moreList.add(map);
		}
		
	}
	
	private void iniPopupWindow(){
		
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = mLayoutInflater.inflate(R.layout.popupwindow, null);
		lvPopupList = (ListView) customView.findViewById(R.id.lv_popup_list);
		pwMyPopWindow = new PopupWindow(customView);

		// Focusable so the popup takes input while it is showing. Together with the background
		// drawable and setOutsideTouchable below, a touch outside dismisses it.
		pwMyPopWindow.setFocusable(true);

		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this,moreList,R.layout.popupwindow_item,new String[]{"share_key"},new int[]{R.id.tv_list_item});
		lvPopupList.setAdapter(mSimpleAdapter);  
		lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				boolean toAdd = false;
				// Entry 0 switches back to the user's own targets but leaves st at its last value.
				// Entries 1 and 2 map to st 0 and 1. Entry 3 opens the add screen instead of
				// reloading.
				switch (position) {
				case 0:
					isManager = false;
					pageNo = 1;
					break;
				case 1:
				case 2:
					isManager = true;
					st = position - 1;
					pageNo = 1;
					break;
				case 3:
					toAdd = true;
					break;
				default:
					break;
				}
				if (toAdd) {
					Intent intent = new Intent(TargetActivity.this,TargetAddActivity.class);
					startActivity(intent);
					// finish() closes this list, so leaving the add screen does not return here.
					finish();
				} else {
					RTPULL_STATUS = 0;
					loadTarget();
					// The chosen entry's label replaces the text of backT.
					backT.setText(moreText[position]);
					if (pwMyPopWindow.isShowing()) {
						pwMyPopWindow.dismiss();// 关闭
					}
				}
			}
		});

		lvPopupList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
		// Height is the list's measured height plus dip(10), multiplied by the number of entries.
		// For example, a measured 40px with dip(10) at 20px gives (40 + 20) * 4 = 240px.
		pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + dip(10)) * moreText.length);
		pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popupwindow));
		pwMyPopWindow.setOutsideTouchable(true);
		
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Rows carry their Target as the tag. The dialog opened here is closed by
		// FindOneTargetHandler.onFinish.
		if(v.getTag() != null && v.getTag() instanceof Target){
			createProgressDialog();
			Target target = (Target)v.getTag();
			findOneTarget(target.getTtId());
		}else if(v.getTag()!=null && "more".equals(v.getTag())){
			if (pwMyPopWindow.isShowing()) {
				pwMyPopWindow.dismiss();// 关闭
			} else {
				pwMyPopWindow.showAsDropDown(more);
			}
			
		}
		
	}
	
	private void findOneTarget(String tid){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("tid", tid);
		client.post("http://www.app-host.example/interface/findOneTarget", params, new FindOneTargetHandler());
	}
	
	/**
	 * When no teId is stored, no request is sent and the dialog is closed here, because no handler
	 * will run.
	 */
	private void loadTarget(){
		String uid = getLoginInfo("teId");
		if(uid != null){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			if (isManager){
				params.put("manage", "true");
			}
			// st is sent as a string, so the initial -1 goes out as "-1".
			params.put("st",st+"");
			params.put("pageNo", pageNo+"");
			client.post("http://www.app-host.example/interface/targetlist", params, new TargetHandler());
		}else{
			closeProgressDialog();
		}
		
	}
	
	class TargetAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return targetList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old contents, so every field and the tag are set again
			// below for the current position.
			View view = convertView;
			if(convertView == null){
				view = getLayoutInflater().inflate(R.layout.targetlist_item, parent,false);
			}
			SmartImageView siv = (SmartImageView) view.findViewById(R.id.targetlist_icon);
			TextView title = (TextView) view.findViewById(R.id.targetlist_title);
			TextView nameType = (TextView) view.findViewById(R.id.targetlist_nametype);
			TextView statusV = (TextView) view.findViewById(R.id.targetlist_status);
			Target target = targetList.get(position);
			if(!TextUtils.isEmpty(target.getTePic())){
				siv.setImageUrl("http://www.app-host.example/upload/"+target.getTePic());
			}else{
				siv.setImageResource(R.drawable.noface);
			}
			// ttType "1" and "2" each pick one of two labels. Any other value leaves the label
			// empty, so the line ends in " | ".
			String ttType ="";
			if ("1".equals(target.getTtType())) {
				ttType = "年度";
			} else if("2".equals(target.getTtType())){
				ttType = "月度";
			} 
			title.setText(target.getTtName());
			nameType.setText(target.getTeName()+" | "+ttType);
			// The parsed status is used directly as the index into both statustring and
			// statusColor.
			Integer status = Integer.parseInt(target.getTtStatus());
			
			statusV.setText(statustring[status]);
			statusV.setTextColor(statusColor[status]);
			
			// The tag plus the activity as click listener route a row tap to onClick, which reads
			// the Target back from the tag.
			view.setTag(target);
			view.setOnClickListener(TargetActivity.this);
			return view;
		}
		
	}
	
	class TargetHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			String resp= new String(responseBody);
			// The list is cleared before the body is checked, so an empty response on page 1
			// leaves the list empty.
			if(pageNo == 1){
				targetList.clear();
			}
			if(!TextUtils.isEmpty(resp)){
				try {
					JSONArray arr = new JSONArray(resp);
					if(arr.length() > 0){
						for(int i = 0; i < arr.length(); i++){
							JSONObject obj = arr.getJSONObject(i);
							String ttId = JsonUtil.findByKey(obj,"ttId");
							String ttName = JsonUtil.findByKey(obj,"ttName");
							String ttType = JsonUtil.findByKey(obj,"ttType");
							String ttStatus = JsonUtil.findByKey(obj,"ttStatus");
							String ttEmpId = JsonUtil.findByKey(obj,"ttEmpId");
							JSONObject objEmpl = new JSONObject(JsonUtil.findByKey(obj,"empl"));
							String teName = JsonUtil.findByKey(objEmpl,"teName");
							String tePic = JsonUtil.findByKey(objEmpl,"tePic");
							String ttUpExamine = JsonUtil.findByKey(obj,"ttUpExamine");
							String ttComment = JsonUtil.findByKey(obj,"ttComment");
							String ttCommentMng = JsonUtil.findByKey(obj,"ttCommentManager");
							Target target = new Target(ttId, ttName, ttType, ttStatus,ttUpExamine,ttComment,ttCommentMng);
							target.setTtEmpId(ttEmpId);
							target.setTeName(teName);
							target.setTePic(tePic);
							targetList.add(target);
						}
					}
					// The completion call matches the gesture that started the request.
					// setResultSize then receives this page's item count.
					if(RTPULL_STATUS ==0){
						targetlistView.onRefreshComplete();
					}else if(RTPULL_STATUS ==1){
						targetlistView.onLoadComplete();
					}
					targetlistView.setResultSize(arr.length());
				} catch (JSONException e) {
					// A malformed array is reported through onFailure, which shows the toast and
					// ends the refresh or load state.
					onFailure(statusCode, headers, responseBody, e);
				}
			}  //end of if(!TextUtils.isEmpty(resp))
			// Runs after an empty body or a parse error as well, so a page-1 clear still reaches
			// the screen.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			Toast.makeText(TargetActivity.this, "获取我的目标失败", Toast.LENGTH_SHORT).show();
			if(RTPULL_STATUS ==0){
				targetlistView.onRefreshComplete();
			}else if(RTPULL_STATUS ==1){
				// Undoes the increment made in onLoad. For example, a failed load of page 3 sets
				// pageNo back to 2, so the next load asks for page 3 again.
				pageNo--;
				targetlistView.onLoadComplete();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Closes the progress dialog after success and failure alike.
			closeProgressDialog();
		}
	}
	
	class FindOneTargetHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			String resp= new String(responseBody);
			if(!TextUtils.isEmpty(resp)){
				try {
					JSONObject obj = new JSONObject(resp);
					String ttEmpId = JsonUtil.findByKey(obj,"ttEmpId");
					String ttStatus = JsonUtil.findByKey(obj,"ttStatus");
					String uid = getLoginInfo("teId");
					Intent intent = null;
					// The edit screen opens only for the target's own employee when ttStatus is
					// "0" or "3", which are indices 0 and 3 of statustring. Any other owner or
					// status gets the read-only view. Both screens receive the raw JSON under
					// "json".
					if(ttEmpId.equals(uid) && ("0".equals(ttStatus) ||"3".equals(ttStatus))){
						intent = new Intent(TargetActivity.this,TargetAddActivity.class);
						intent.putExtra("json", resp);
						startActivity(intent);
					}else{
						intent = new Intent(TargetActivity.this,TargetViewActivity.class);
						intent.putExtra("json", resp);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			Toast.makeText(TargetActivity.this, "获取目标失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
	}
	
}
