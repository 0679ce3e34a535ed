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

import com.norvevia.zdzf.entity.TbTodo;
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
 * 待办事宜选择
 */
public class TodoChooseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView pdlv;
	private TextView titleName;
	private ImageView selectTop;
	private TodoAdapter adapter;
	private String broadName; 
	private List<TbTodo> todos;
	/**
	 * Number of rows currently marked selected. onItemClick keeps it in step with the onSelect
	 * flags, and it is shown in the title.
	 */
	private int counts;
	/**
	 * Copied into the result broadcast only when the launching intent supplied it.
	 */
	private String timestamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, or Android throws
		// when the content is set. The title layout itself is applied just after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.targetlist_from_pd);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.multi_select_titlebar);
		
		selectTop =  (ImageView)findViewById(R.id.multi_select_top);
		selectTop.setOnClickListener(this);
		
		titleName = (TextView)findViewById(R.id.multi_select_name);
		
		pdlv = (ListView)findViewById(R.id.targetlist_from_pdlv);
		pdlv.setOnItemClickListener(this);
		
		todos = new ArrayList<TbTodo>();
		
		Intent intent = getIntent();
		timestamp = intent.getStringExtra("timestamp");
		
		broadName = "com.norvevia.zdzf.TARGET_POSITION_BROADCAST";
		String bn = intent.getStringExtra("broadcast_name");
		if (!TextUtils.isEmpty(bn)) {
			broadName = bn;
		} 
		
		createProgressDialog();
		loadTodos();
	}

	/**
	 * 读取我的待办事宜
	 */
	private void loadTodos() {
		// Without a stored login id, no request is sent and the list stays empty.
		String uid = getLoginInfo("teId");
		if (uid == null) return ;
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		// Only a single page of size 50 is requested, and this screen has no paging.
		params.put("pageSize", "50");
		client.post("http://api.example/interface/todo", params, new TodosHandler());
	}
	
	class TodosHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			
			try {
				JSONArray array = new JSONArray(text);
				// An empty array sets no adapter, so the list stays blank.
				if (array.length() > 0) {
					for (int i=0; i<array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String ttId = JsonUtil.findByKey(object, "ttId");
						String ttName = JsonUtil.findByKey(object, "ttName");
						String ttContent = JsonUtil.findByKey(object, "ttContent");
						
						TbTodo todo = new TbTodo(ttId, ttContent, null, null, ttName, null);
						// Every item starts unselected, and onItemClick toggles this flag.
						todo.setOnSelect(0);
						todos.add(todo);
					}
					
					adapter = new TodoAdapter();
					pdlv.setAdapter(adapter);
				}
			} catch (JSONException e) {
				
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// onFinish still runs after a failure, so the dialog closes in either case.
			Toast.makeText(TodoChooseActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
		
	}

	/**
	 * 切换背景颜色
	 * @param todo
	 * @param view
	 */
	private void changeViewStatus(TbTodo todo, View view) {
		// A flag of 0 gives the light grey background and an empty box. Any other value gives the
		// tinted background and a checked box.
		if (todo.getOnSelect() == 0) {
			view.setBackgroundColor(Color.rgb(0xef, 0xef, 0xef));
			((ImageView)view.findViewById(R.id.targetlist_from_pd_item_check)).setImageResource(R.drawable.multi_box);
		} else {
			view.setBackgroundColor(Color.rgb(219, 227, 227));
			((ImageView)view.findViewById(R.id.targetlist_from_pd_item_check)).setImageResource(R.drawable.multi_selected);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Only the title bar's top image finishes the selection. Every click still goes to
		// BaseActivity first.
		if (v == selectTop) {
			Intent intent = new Intent(broadName);
			intent.putExtra("todo_details", createSelectedJson());
			
			if (timestamp != null) intent.putExtra("timestamp", timestamp);
			
			sendBroadcast(intent);
			finish();
		} 
	}
	
	/**
	 * 生成选中的待办事宜数据
	 * @return
	 */
	private String createSelectedJson() {
		JSONArray  array = new JSONArray();
		if (todos == null || todos.isEmpty()) return array.toString();
		
		try {
			for (TbTodo todo : this.todos) {
				if (todo.getOnSelect() == 1) {
					JSONObject  object = new JSONObject();
		    		object.put("ttId", todo.getTtId());
		    		object.put("ttName", todo.getTtName());
		    		object.put("ttContent", todo.getTtContent());
		    		array.put(object);
				} 
			}
		} catch (JSONException e) {
			
		}
		
		return array.toString();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tag is the TbTodo set in getView, and a row without one is ignored.
		if (view.getTag() != null) {
			TbTodo todo = (TbTodo)view.getTag();
			//做切换
			todo.setOnSelect(todo.getOnSelect()*-1 + 1);
			if (todo.getOnSelect() == 1) {
				// The count follows each flip. For example, selecting two rows and then
				// deselecting one shows 1.
				counts++;
			} else {
				counts--;
			}
			
			changeViewStatus(todo, view);
			titleName.setText("已选中" + counts +"项");
		}
	}
	
	/**
	 * 待办事宜适配器
	 */
	class TodoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return todos.size();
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
			View view;
			// Row views are recycled, so changeViewStatus runs on every call to give a reused view
			// the style of its new item rather than the old one.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.targetlist_from_pd_item, null);
			} else {
				view = convertView;
			}
			
			TextView content = (TextView)view.findViewById(R.id.targetlist_from_pd_item_content);
			TbTodo todo = todos.get(position);
			content.setText(todo.getTtContent());
			
			changeViewStatus(todo, view);
			// onItemClick uses this tag to find which item a tapped row shows.
			view.setTag(todo);
			
			return view;
		}
		
	}
	

}
