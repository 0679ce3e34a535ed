/*
 * Lets the user pick position details from a server list and sends the picks back by broadcast.
 * onCreate reads timestamp, frequence and an optional broadcast action from the starting intent,
 * then posts uid and frequence. TargetPositionHandler turns the JSON array into positions, each
 * starting unselected, and installs PositionAdapter. Row taps flip each item's selection and
 * update counts, which the title shows. The top button broadcasts the selected items as a JSON
 * array string under pos_details, adds timestamp when one was given, and closes the activity.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.PositionDetail;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetFromPdActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ImageView selectTop;
	private TextView titleName;
	private ListView pdlv;
	private List<PositionDetail> positions;
	private PositionAdapter adapter;
	private int counts;
	private String timestamp;
	private String broadName;
	private String frequence;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.targetlist_from_pd);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.multi_select_titlebar);
		selectTop = (ImageView) findViewById(R.id.multi_select_top);
		selectTop.setOnClickListener(this);
		titleName = (TextView) findViewById(R.id.multi_select_name);
		pdlv = (ListView) findViewById(R.id.targetlist_from_pdlv);
		pdlv.setOnItemClickListener(this);
		positions = new ArrayList<PositionDetail>();
		Intent intent = getIntent();
		timestamp = intent.getStringExtra("timestamp");
		frequence = intent.getStringExtra("frequence");
		// Default action, replaced when the caller passes a non-empty broadcast_name. The receiver
		// must listen for whichever action ends up here.
		broadName = "com.norvevia.zdzf.TARGET_POSITION_BROADCAST";
		String bn = intent.getStringExtra("broadcast_name");
		if(!TextUtils.isEmpty(bn)){
			broadName = bn;
		}
		createProgressDialog();
		loadPositions();
	}
	
	private void loadPositions(){
		String uid = getLoginInfo("teId");
		if(uid != null){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			if(!TextUtils.isEmpty(frequence)){
				params.put("frequence", frequence);
			}
			client.post("http://www.app-host.example/interface/findPositionDespName", params, new TargetPositionHandler());
		}
	}
	
	private void changeViewStatus(PositionDetail pd,View view){
		// Selection 0 gives a light grey row and an empty box, and 1 gives a tinted row and a
		// checked box. getView also calls this, so recycled rows show the current item's state.
		if(pd.getOnSelect()== 0){
			view.setBackgroundColor(Color.rgb(239, 239, 239));
			((ImageView)view.findViewById(R.id.targetlist_from_pd_item_check)).setImageResource(R.drawable.multi_box);
		}else{
			view.setBackgroundColor(Color.rgb(219, 227, 227));
			((ImageView)view.findViewById(R.id.targetlist_from_pd_item_check)).setImageResource(R.drawable.multi_selected);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == selectTop){
			Intent intent = new Intent(broadName);
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("pos_details", createSelectedJson());
			if(timestamp !=null){
				intent.putExtra("timestamp", timestamp);
			}
			sendBroadcast(intent);
			finish();
		}
	}
	
	private String createSelectedJson(){
		// Only items with onSelect 1 are written, each with its id, name and description. With
		// nothing selected, the result is "[]".
		JSONArray arr = new JSONArray();
		if (positions != null && !positions.isEmpty()) {
			try {
				for (PositionDetail pd : positions) {
					if (pd.getOnSelect() == 1) {
						JSONObject obj = new JSONObject();
						obj.put("tepddId", pd.getTepddId());
						obj.put("tepddName", pd.getTepddName());
						obj.put("tepddDesp", pd.getTepddDesp());
						arr.put(obj);
					}
				}
			} catch (JSONException e) {
			}
		}
		return arr.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PositionDetail pd;
		// Rows without a tag are ignored. getView tags each row with its PositionDetail.
		if(view.getTag()!=null){
			pd = (PositionDetail)view.getTag();
			// (0 - x) + 1 flips the value between 0 and 1. counts follows the new value, so
			// selecting two rows and then clearing one shows 1.
			pd.setOnSelect((0-pd.getOnSelect()) +1);
			if(pd.getOnSelect()==1){
				counts ++;
			}else{
				counts --;
			}
			changeViewStatus(pd, view);
			titleName.setText("已选中"+counts+"项");
		}
	}
	
	class PositionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return positions.size();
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
			View view = convertView;
			if(view == null){
				view = getLayoutInflater().inflate(R.layout.targetlist_from_pd_item, null);
			}
			TextView content = (TextView) view.findViewById(R.id.targetlist_from_pd_item_content);
			PositionDetail pd = positions.get(position);
			content.setText(pd.getTepddDesp());
			changeViewStatus(pd, view);
			view.setTag(pd);
			return view;
		}
		
	}
	
	class TargetPositionHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			String resp= new String(responseBody);
			try {
				JSONArray arr = new JSONArray(resp);
				// The adapter is created only for a non-empty array, so an empty result leaves the
				// list without an adapter. Items are appended to positions, which starts empty in
				// onCreate.
				if(arr.length() > 0){
					for(int i = 0; i < arr.length(); i++){
						JSONObject obj = arr.getJSONObject(i);
						String tepddId = JsonUtil.findByKey(obj,"tepddId");
						String tepddName = JsonUtil.findByKey(obj,"tepddName");
						String tepddDesp = JsonUtil.findByKey(obj,"tepddDesp");
						PositionDetail pd = new PositionDetail(tepddId, tepddName, tepddDesp,0);
						positions.add(pd);
					}
					adapter = new PositionAdapter();
					pdlv.setAdapter(adapter);
				}
			} catch (JSONException e) {
				// A parse error shows the same toast as a network failure.
				onFailure(statusCode, headers, responseBody, e);
			}	
		}
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			Toast.makeText(TargetFromPdActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Closes the dialog opened in onCreate, on success and failure alike.
			closeProgressDialog();
		}
	}
}
