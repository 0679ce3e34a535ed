package com.norvevia.zdzf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.TbTodo;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办事宜列表
 */
public class TodoListActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	private AutoListView listview;
	private LinearLayout titleline;
	
	private List<TbTodo> todos;
	private ToDoListAdapter adapter;
	
	/**
	 * Page last requested. Refresh resets it to 1, load-more advances it, and a failed load-more
	 * steps it back.
	 */
	private Integer pageNo = 1;
	/**
	 * 0 means the pending request is a pull refresh and 1 a load-more. The handler uses it to end
	 * the matching AutoListView state.
	 */
	private int RTPULL_STATUS = 0;
	
	private GestureDetector detector;
	/**
	 * Right-hand icon of the row most recently swiped in either direction. onClick compares
	 * against it to detect a delete tap, and its tag holds that item's id.
	 */
	private ImageView right; //右边图片按钮
	/**
	 * Ids of items currently shown in delete style, each mapped to the row view showing it.
	 * getView and clearOneRow use this map to undo the style.
	 */
	private HashMap<String, View> delTtIds;
	private TodoBroadcast receiver;
	
	/**
	 * Row last touched. onFling acts on this row because the gesture callbacks receive no view.
	 */
	private View todoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.todo_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("待办事项");
		
		createProgressDialog();
		init();
		getTodoList();
	}
	
	private void init() {
		titleline = (LinearLayout)findViewById(R.id.function_menu);
		listview = (AutoListView)findViewById(R.id.todo_list);
		
		todos = new ArrayList<TbTodo>();
		// The activity itself is the gesture listener, so flings from every row reach onFling
		// below.
		detector = new GestureDetector(this);
		delTtIds = new HashMap<String, View>();
		adapter = new ToDoListAdapter();
		listview.setAdapter(adapter);
		
		loadRefresh();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		ImageView tadd = new ImageView(this);
		tadd.setImageResource(R.drawable.top_add);
		tadd.setPadding(dip(20), 0, dip(20), 0);
		tadd.setLayoutParams(lp);
		// onClick uses the tag string add_todo to tell this button apart from a row.
		tadd.setTag("add_todo");
		tadd.setOnClickListener(this);
		titleline.addView(tadd);
		
		receiver = new TodoBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norvevia.zdzf.TODO_LIST");
		// Registered here and unregistered in onDestroy. The intent's text extra is treated as the
		// id of an item to remove.
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	public class TodoBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("text");
			if (!TextUtils.isEmpty(text)) {
				clearOneRow(text);
			}
		}
	}
	
	/**
	 * 列表刷新事件
	 */
	private void loadRefresh() {
		listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pageNo = 1;
				RTPULL_STATUS = 0;
				getTodoList();
			}
			
		});
		
		listview.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// If this load fails, onFailure steps pageNo back so the next attempt asks for the
				// same page again.
				pageNo++;
				RTPULL_STATUS = 1;
				getTodoList();
			}
			
		});
	}
	
	/**
	 * 读取待办事宜列表
	 */
	private void getTodoList() {
		String uid = getLoginInfo("teId");
		// A missing or non-numeric login id sends nothing. The dialog is closed here because no
		// handler will run.
		if (uid == null || !uid.matches("\\d+")) {
			closeProgressDialog();
			return ;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		if (pageNo != null) {
			params.put("pageNo", pageNo+"");
		}
		
		client.post("http://api.example/interface/todo", params, new ToDoListHandler());
	}
	
	class ToDoListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			if (TextUtils.isEmpty(text)) return ;
			
			try {
				// Page 1 replaces the list, and later pages append to it. For example, a second
				// page of 10 items grows 20 items to 30.
				if (pageNo == 1) {
					todos.clear();
				}
				
				JSONArray array = new JSONArray(text);
				for (int i=0; i<array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					
					TbTodo todo = new TbTodo(JsonUtil.findByKey(object, "ttId"), 
							JsonUtil.findByKey(object, "ttContent"), 
							JsonUtil.findByKey(object, "ttAddtime"), 
							JsonUtil.findByKey(object, "ttAdduser"), 
							JsonUtil.findByKey(object, "ttName"), 
							JsonUtil.findByKey(object, "status"));
					todos.add(todo);
				}
				
				if (RTPULL_STATUS == 0) {
					listview.onRefreshComplete();
				} else if (RTPULL_STATUS == 1) {
					listview.onLoadComplete();
				} 
				
				listview.setResultSize(array.length());
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not a JSON array is treated like a network failure, so the toast
				// shows and the paging state is rolled back.
				onFailure(statusCode, headers, responseBody, e);
			}
			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(TodoListActivity.this, "获取待办事项超时", Toast.LENGTH_SHORT).show();
			if (RTPULL_STATUS == 0) {
				listview.onRefreshComplete();
			} else if (RTPULL_STATUS == 1) {
				// Undoes the increment from onLoad so the failed page is requested again next
				// time.
				pageNo--;
				listview.onLoadComplete();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
		
	}
	
	class ToDoListAdapter extends BaseAdapter {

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
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.todo_list_item, null);
			} else {
				view = convertView;
			}
			
			TextView content = (TextView)view.findViewById(R.id.todo_list_item_content);
			TextView addtime = (TextView)view.findViewById(R.id.todo_list_item_addtime);
			
			TbTodo todo = todos.get(position);
			
			// A recycled row may still carry another item's delete style. When this item doesn't
			// own the view, removing the view from the map's values both detects the case and
			// forgets the stale entry, and the row is then reset. For example, a row marked for id
			// 7 and reused for id 9: get(9) is null, which is not the view, so the remove succeeds
			// and the style is reset.
			if (delTtIds.get(todo.getTtId()) != view && delTtIds.values().remove(view)) { // 复用的行还是别的事项的删除样式
				ImageView arrow = (ImageView)view.findViewById(R.id.todo_list_item_right);
				arrow.setImageResource(R.drawable.calendar_title_next_month_arrow);
				arrow.setOnClickListener(null);
				content.setTextColor(Color.BLACK);
				((ImageView)view.findViewById(R.id.todo_list_item_deline)).setVisibility(View.INVISIBLE);
			}
			
			// Shows the content, or the name when the content is empty.
			content.setText(TextUtils.isEmpty(todo.getTtContent()) ? todo.getTtName() : todo.getTtContent());
			addtime.setText(todo.getTtAddtime());
			view.setTag(todo);
			
			// Every row click goes to onClick, which opens the item for editing through its TbTodo
			// tag.
			view.setOnClickListener(TodoListActivity.this);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Saved before the event is passed on, so onFling knows which row is being
					// touched.
					todoView = v;
					return detector.onTouchEvent(event);
				}
			});
			
			return view;
		}
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// The delete icon's tag is an item id string, so this identity check runs before the tag
		// checks below.
		if (v == right) {
			String ttId = (String)right.getTag();
			confirmDel(ttId);
			
		} else if (v.getTag() != null && v.getTag().toString().equals("add_todo")) {
			Intent intent = new Intent(this, TodoAddActivity.class);
			startActivity(intent);
			
		} else if (v.getTag() != null && v.getTag() instanceof TbTodo) {
			TbTodo todo = (TbTodo)v.getTag();
			Intent intent = new Intent(this, TodoAddActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("todo", todo);
			intent.putExtras(bundle);
			startActivity(intent);
		} 
	}
	
	/**
	 * Deletion starts only from the positive button; cancel just closes the dialog.
	 */
	private void confirmDel(final String ttId) {
		new AlertDialog.Builder(this)
				.setTitle("删除")
				.setMessage("是否删除该待办事项？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						delTodo(ttId);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						return ;
					}
				}).show();
	}
	
	/**
	 * 删除待办事宜
	 * @param ttId
	 */
	private void delTodo(String ttId) {
		String uid = getLoginInfo("teId");
		// Same login-id check as getTodoList: nothing is sent without a numeric id.
		if (uid == null || !uid.matches("\\d+")) return ;
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("ttId", ttId);
		client.post("http://api.example/interface/deltodo", params, new DelTodoListHandler());
	}
	
	class DelTodoListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			
			// A successful reply is taken to be the deleted id in digits. Anything else shows the
			// failure toast and leaves the row marked.
			if (TextUtils.isEmpty(text) || !text.matches("\\d+")) {
				Toast.makeText(TodoListActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				
			} else {
				clearOneRow(text);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(TodoListActivity.this, "删除超时", Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// A horizontal move of more than 20 pixels counts. Rightwards marks the touched row for
		// deletion and leftwards unmarks it; smaller moves change nothing.
		if (e2.getX()-e1.getX() > 20) { // 向右滑动
			if (todoView != null) {
				TbTodo todo = (TbTodo)todoView.getTag();
				fling2Right(todo, todoView);
			}
		} else if (e1.getX()-e2.getX() > 20) { //向左滑动
			if (todoView != null) {
				TbTodo todo = (TbTodo)todoView.getTag();
				fling2Left(todo, todoView);
			}
		}
		
		// Returns true for every fling, whether or not a row changed.
		return true;
	}
	
	/**
	 * 滑动整排消失
	 */
	private void clearOneRow(String text) {
		// The row view is looked up before the item is removed, and it exists only if the item was
		// in delete style.
		View view = delTtIds.get(text);
		
		TbTodo todo = null;
		for (int i=0; i<todos.size(); i++) {
			TbTodo tmp = todos.get(i);
			if (text.equals(tmp.getTtId())) {
				todo = tmp;
				// Removes only the first match; the break stops the loop once the indexes have
				// shifted.
				todos.remove(i);
				break;
			}
		}
		
		if (view != null) {
			// Resets the row so the reused view does not keep the delete style, and drops the id
			// from delTtIds.
			fling2Left(todo, view);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 向右滑动
	 * @param todo
	 * @param view
	 */
	private void fling2Right(TbTodo todo, View view) {
		// right now points at this row's icon, so onClick treats only this icon as the delete
		// button until another row is swiped.
		right = (ImageView)view.findViewById(R.id.todo_list_item_right);
		right.setImageResource(R.drawable.emotionstore_progresscancelbtn);
		
		((TextView)view.findViewById(R.id.todo_list_item_content)).setTextColor(Color.GRAY);
		((ImageView)view.findViewById(R.id.todo_list_item_deline)).setVisibility(View.VISIBLE);
		
		right.setTag(todo.getTtId());
		right.setOnClickListener(this);
		
		// Records the row as marked so getView and clearOneRow can undo the style later.
		delTtIds.put(todo.getTtId(), view);
	}
	
	/**
	 * 向左滑动
	 * @param todo
	 * @param view
	 */
	private void fling2Left(TbTodo todo, View view) {
		// Also points right at this row's icon, but detaches its click listener so tapping it no
		// longer deletes.
		right = (ImageView)view.findViewById(R.id.todo_list_item_right);
		right.setImageResource(R.drawable.calendar_title_next_month_arrow);
		right.setOnClickListener(null);
		((TextView)view.findViewById(R.id.todo_list_item_content)).setTextColor(Color.BLACK);
		((ImageView)view.findViewById(R.id.todo_list_item_deline)).setVisibility(View.INVISIBLE);
		
		// Removing an id that was never marked leaves the map unchanged.
		delTtIds.remove(todo.getTtId());
	}

}
