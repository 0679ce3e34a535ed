/*
 * Lists the logged-in user's own requests of one kind, chosen by the "execution" intent extra
 * ("goods", "wipeout" or "game"), with pull-to-refresh and load-more paging on an AutoListView.
 * getMyExamList posts uid, pageNo and execution to the server. MyExamListHandler replaces the list
 * when pageNo is 1 and appends to it otherwise, then uses RTPULL_STATUS to tell the list which
 * gesture finished. The refresh and load listeners and the handler share pageNo and RTPULL_STATUS:
 * refresh resets pageNo to 1 and sets the status to 0, load-more increments pageNo and sets it to
 * 1, and a failed load rolls pageNo back. Each row is tagged with its request id, and onClick
 * opens the detail screen for the current kind with that id.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.layout.AutoListView;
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

/**
 * 我的物品申请列表、报销申请列表和活动申请列表
 */
public class ExamMyListActivity extends BaseActivity {
	private AutoListView listview;
	private MyExamListAdapter adapter;
	private List<ExamListItems> exams;
	/**
	 * Read once in onCreate, sent with every request and compared directly in onClick when a row
	 * is tapped.
	 */
	private String execution;
	/**
	 * 0 means the last request was the initial load or a refresh, and 1 means a load-more; the
	 * handler uses it to end the right gesture.
	 */
	private int RTPULL_STATUS = 0;
	/**
	 * Starts at 1, so the first response replaces the list rather than appending to it.
	 */
	private Integer pageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam_my_list);
		// 设置标题
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		execution = getIntent().getStringExtra("execution");
		if (!TextUtils.isEmpty(execution)) {
			// An unrecognised kind leaves the title unset, but the list is still requested with
			// that value.
			if (execution.equals("goods")) {
				setTitleBar("我的物品申请单");
			} else if (execution.equals("wipeout")) {
				setTitleBar("我的报销申请单");
			} else if (execution.equals("game")) {
				setTitleBar("我的活动申请单");
			}
		}
		// The dialog is created only before this first request; later refreshes and loads only
		// reach closeProgressDialog in onFinish.
		createProgressDialog();
		init();
		getMyExamList();
	}

	private void init() {
		exams = new ArrayList<ExamMyListActivity.ExamListItems>();
		listview = (AutoListView) findViewById(R.id.exam_my_listview);
		adapter = new MyExamListAdapter();
		listview.setAdapter(adapter);
		loadRefresh();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getTag() != null) {
			// Only all-digit tags, which are request ids set in getView, open a detail screen.
			if (v.getTag().toString().matches("\\d+")) {
				if (execution.equals("goods")) {
					// 显示相应的物品申请详细信息
					Intent intent = new Intent(ExamMyListActivity.this, ExamGoodsDealActivity.class);
					intent.putExtra("id", v.getTag().toString());
					// Detail screens get the kind string under "executionId" plus an "id", where
					// the approval list sends a task's execution id and a "taskId".
					intent.putExtra("executionId", execution);
					startActivity(intent);
				} else if (execution.equals("wipeout")) {
					// 显示相应的报销申请详细信息
					Intent intent = new Intent(ExamMyListActivity.this,ExamWipeOutDealActivity.class);
					intent.putExtra("id", v.getTag().toString());
					intent.putExtra("executionId", execution);
					startActivity(intent);
				} else if (execution.equals("game")) {
					// 显示相应的活动申请详细信息
					Intent intent = new Intent(ExamMyListActivity.this,ExamGameDealActivity.class);
					intent.putExtra("id", v.getTag().toString());
					intent.putExtra("executionId", execution);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 下拉刷新，上拉加载
	 */
	private void loadRefresh() {
		listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the handler clear the old rows before adding the new
				// ones.
				pageNo = 1;
				RTPULL_STATUS = 0;
				getMyExamList();
			}
		});

		listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// After pages 1 and 2 have loaded, pageNo becomes 3 and that page is requested.
				pageNo++;
				RTPULL_STATUS = 1;
				getMyExamList();
			}
		});
	}

	/**
	 * 查看我的物品申请列表、报销申请列表和活动申请列表
	 */
	private void getMyExamList() {
		String uid = getLoginInfo("teId");
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("pageNo", "" + pageNo);
			params.put("execution", execution);
			client.post("http://www.office-portal.example/interface/exam/getMyExams", params,
					new MyExamListHandler());
		}
	}

	class MyExamListHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String s = new String(responseBody);
			if (!TextUtils.isEmpty(s)) {
				try {
					// pageNo is an Integer, and comparing it with the int 1 unboxes it, so this
					// compares values.
					if (pageNo == 1) {
						exams.clear();
					}
					JSONArray array = new JSONArray(s);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						ExamListItems items = new ExamListItems(
								JsonUtil.findByKey(obj, "id"),
								JsonUtil.findByKey(obj, "title"),
								JsonUtil.findByKey(obj, "createdOn"),
								JsonUtil.findByKey(obj, "status"),
								JsonUtil.findByKey(obj, "cost"));
						exams.add(items);
					}
					// The completion call has to match the gesture that started the request, so
					// the list can leave its refreshing or loading state.
					if (RTPULL_STATUS == 0) {
						listview.onRefreshComplete();
					} else if (RTPULL_STATUS == 1) {
						listview.onLoadComplete();
					}
					// This passes only the number of rows in this page, not the total held in
					// exams.
					listview.setResultSize(array.length());
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(ExamMyListActivity.this, "获取超时",
					Toast.LENGTH_SHORT).show();
			if (RTPULL_STATUS == 0) {
				listview.onRefreshComplete();
			} else if (RTPULL_STATUS == 1) {
				// A failed load-more rolls the page back, so if page 3 fails, pageNo returns to 2
				// and the next load asks for page 3 again.
				pageNo--;
				listview.onLoadComplete();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// This runs after success or failure, closing the dialog that was created in onCreate.
			closeProgressDialog();
		}
	}

	/**
	 * 物品申请列表、报销申请列表和活动申请列表填充容器
	 */
	class ExamListItems {
		String id;
		String title;
		String time;
		String status;
		/**
		 * Only rows with a non-empty cost show the cost view; it is hidden for the others.
		 */
		String cost;//报销申请金额

		public ExamListItems(String id, String title, String time,
				String status, String cost) {
			this.id = id;
			this.title = title;
			this.time = time;
			this.status = status;
			this.cost = cost;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getCost() {
			return cost;
		}

		public void setCost(String cost) {
			this.cost = cost;
		}

	}

	/**
	 * 物品申请列表、报销申请列表和活动申请列表适配器
	 */
	class MyExamListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return exams.size();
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
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.exam_my_list_item,
						null);
			}
			TextView title = (TextView) v
					.findViewById(R.id.exam_my_listitem_title);
			TextView time = (TextView) v
					.findViewById(R.id.exam_my_listitem_time);
			TextView status = (TextView) v
					.findViewById(R.id.exam_my_listitem_status);
			TextView cost = (TextView) v
					.findViewById(R.id.exam_my_listitem_cost);

			ExamListItems items = exams.get(position);
			title.setText(items.getTitle());
			time.setText(items.getTime());
			// 申请单状态
			if ("0".equals(items.getStatus())) {
				status.setText("申请中");
				status.setTextColor(Color.rgb(0x2D, 0x7F, 0xD8));
			} else if ("1".equals(items.getStatus())) {
				status.setText("申请成功");
				status.setTextColor(Color.GRAY);
			} else if ("2".equals(items.getStatus())) {
				status.setText("申请驳回");
				status.setTextColor(Color.GRAY);
			}

			// 报销申请单的金额状态
			if (!TextUtils.isEmpty(items.getCost())) {
				cost.setVisibility(View.VISIBLE);
				cost.setText(items.getCost());
			} else {
				cost.setVisibility(View.GONE);
			}
			// onClick reads this id tag and acts only when it is all digits.
			v.setTag(items.getId());
			v.setOnClickListener(ExamMyListActivity.this);
			return v;
		}
	}
}
