/*
 * Lists the handling records of the letter passed as the "box" extra, below the letter details
 * that loadData fills. getDetails posts only the letter id to mailboxdealist. The handler parses
 * the JSON array into TbMailBoxDeal objects, each with a nested "emp" employee, and skips dealType
 * "4". Once the whole array is parsed, it sets MailBoxDealAdapter, which renders deals row by row.
 */
package com.norvevia.zdzf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.TbMailBox;
import com.norvevia.zdzf.entity.TbMailBoxDeal;
import com.norvevia.zdzf.util.JsonUtil;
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

/**
 * 信件处理记录页面
 */
public class ManagerMailBoxDetailListActivity extends ManagerMailBoxDetailActivity {

	private ListView listview;
	
	private List<TbMailBoxDeal> deals;
	
	private MailBoxDealAdapter adapter;
	
	/**
	 * getView indexes this directly with the parsed dealType, so only codes 0–4 have a label.
	 * Index 0 is an empty label, and 4 is filtered out before display.
	 */
	private static String[] dealType = {"", "抄送", "下派", "处理", "评论"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contentView = R.layout.manager_mail_detail_clist;
		titleName = "信件处理记录";
		child = true;
		super.onCreate(savedInstanceState);
		box = (TbMailBox) getIntent().getSerializableExtra("box");
		loadData();
		listview = (ListView) findViewById(R.id.mailbox_clistview);
		// Created before the request so the handler can append into it.
		deals = new ArrayList<TbMailBoxDeal>();
		getDetails();
	}
	
	/**
	 * 获取处理详情
	 */
	private void getDetails() {
		// Without the "box" extra no request is made, and the list stays empty with no adapter.
		if(box != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", box.getId());
			client.post("http://app.example/interface/mailboxdealist", params, new MailBoxDeaListHandler());
		}
	}
	
	/**
	 * 处理详情Handler
	 *
	 */
	class MailBoxDeaListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if(!TextUtils.isEmpty(text)) {
				try {
					JSONArray array = new JSONArray(text);
					for(int i = 0; i < array.length(); i ++) {
						JSONObject obj = array.getJSONObject(i);
						String empt = JsonUtil.findByKey(obj, "emp");
						JSONObject obje = new JSONObject(empt);
						Employee emp = new Employee(null, JsonUtil.findByKey(obje, "teName"), 
								JsonUtil.findByKey(obje, "tePic"));
						TbMailBoxDeal detail = new TbMailBoxDeal(JsonUtil.findByKey(obj, "id"), 
								JsonUtil.findByKey(obj, "mid"), JsonUtil.findByKey(obj, "empId"), 
								JsonUtil.findByKey(obj, "dealType"), JsonUtil.findByKey(obj, "content"),
								JsonUtil.findByKey(obj, "createdOn"), emp);
						// Example: records with types 1, 4 and 3 produce two rows, labelled 抄送 and
						// 处理.
						if(!"4".equals(detail.getDealType())) {
							deals.add(detail);
						}
					}
					// Set only after the loop. A JSONException part-way leaves earlier rows in
					// deals but no adapter, so nothing is shown.
					adapter = new MailBoxDealAdapter();
					listview.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxDetailListActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 处理记录列表适配器
	 *
	 */
	class MailBoxDealAdapter extends BaseAdapter {

		public int getCount() {
			return deals.size();
		}

		public Object getItem(int position) {
			// getView reads deals directly, so getItem and getItemId are not needed for display.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The row view is recycled, but its child views are looked up again on every call.
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.manager_mail_detail_clist_item, null);
			}else {
				view = convertView;
			}
			SmartImageView sm = (SmartImageView) view.findViewById(R.id.mailbox_clist_item_icon);
			TextView teName = (TextView) view.findViewById(R.id.mailbox_clist_item_teName);
			TextView time = (TextView) view.findViewById(R.id.mailbox_clist_item_time);
			TextView type = (TextView) view.findViewById(R.id.mailbox_clist_item_type);
			TextView ct = (TextView) view.findViewById(R.id.mailbox_clist_tiem_content);
			TbMailBoxDeal deal = deals.get(position);
			sm.setImageUrl("http://app.example/upload/" + deal.getEmp().getTePic());
			teName.setText(deal.getEmp().getTeName());
			time.setText(deal.getCreatedOn());
			// Example: dealType "2" shows 下派.
			type.setText(dealType[Integer.parseInt(deal.getDealType())]);
			ct.setText(deal.getContent());
			return view;
		}
		
	}

}
