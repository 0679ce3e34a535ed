/*
 * Shows the signed-in user's plan for tomorrow and lets them add tasks to it. The task list is
 * loaded from the server on start, then grows as other screens report new or delivered tasks
 * through a broadcast private to this app. Tasks chosen from the behaviour library or the to-do
 * list come in as JSON. Each one is first created on the server, and it only joins the list once
 * the server returns its unique id. The title-bar icon opens a popup menu that starts those
 * creation screens or the user's log.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.dao.TaskDao;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every path that changes the list works on the same taskList and then tells the current adapter
 * to redraw. Row views, the submit button and the menu icon all send their clicks to this
 * activity's onClick.
 */
public class TaskTomorrowActivity extends BaseActivity{
	
	private ListView tasklistView;
	private Button submit;
	private TomorrowTaskAdapter adapter;
	private List<Task> taskList;
	/**
	 * Source id to pending Task for the latest batch of behaviour-library tasks. Each call to
	 * addTask replaces this map, and any handler already running keeps a reference to the batch it
	 * was created for.
	 */
	private HashMap<String, Task> addTaskPosMap;
	/**
	 * Same as addTaskPosMap, but for tasks built from to-do items.
	 */
	private HashMap<String, Task> addTaskTodoMap;
	private TomorrowTaskBroadcast receiver;
	private TaskDao dao;
	
	private LinearLayout titleline;
	private ImageView more;
	/**
	 * Popup menu labels. Their order must match the positions handled in the popup's item-click
	 * switch, because position 0 creates a task and position 3 opens the log.
	 */
	private static String[] moreText = {"　　创建明日任务","　从行为库中创建","从待办事项中创建","\u3000\u3000\u3000\u3000我的日志"};
	List<Map<String, String>> moreList;
	private PopupWindow pwMyPopWindow;// popupwindow弹出窗口
	private ListView lvPopupList;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView, and the title layout
		// can only be installed after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_tomorrow_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		tasklistView = (ListView)findViewById(R.id.task_tomorrow_list);
		submit = (Button)findViewById(R.id.tomorrow_submit);
		// titleline must be assigned before setTitleBar runs, because the override adds the menu
		// icon to it.
		titleline = (LinearLayout)findViewById(R.id.function_menu);
		setTitleBar("制定明日计划");
		
		submit.setOnClickListener(this);
		dao = new TaskDao(this);
		
		receiver = new TomorrowTaskBroadcast();
		taskList = new ArrayList<Task>();
		adapter = new TomorrowTaskAdapter();
		// The list starts empty. Rows appear only once the server reply or a broadcast fills
		// taskList.
		tasklistView.setAdapter(adapter);

		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.TOMORROW_TASK_BROADCAST");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
		// The dialog is closed in TomorrowTaskHandler.onFinish. If no request is sent because the
		// uid check fails, nothing in this class closes it.
		createProgressDialog();
		loadTomorrowTasks();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
	}
	
	@Override
	public void setTitleBar(String titleName) {
		super.setTitleBar(titleName);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		more = new ImageView(this);
		more.setImageResource(R.drawable.popmenu_btn_icon);
		more.setPadding(dip(20), 0, dip(20), 0);
		more.setLayoutParams(lp);
		// 布置tag
		more.setTag("more");
		more.setOnClickListener(this);
		titleline.addView(more);
		
		// The menu data must exist before the popup is built, because the popup's adapter reads
		// moreList.
		iniMoreData();
		iniPopupWindow();
		
	}
	
	private void iniMoreData() {
		moreList = new ArrayList<Map<String, String>>();

		for (int i = 0; i < moreText.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("share_key", moreText[i]);
			moreList.add(map);
		}
	}
	
	private void iniPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popupwindow, null);
		lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
		pwMyPopWindow = new PopupWindow(layout);
		// Without focus, the ListView inside the popup would not receive item clicks.
		pwMyPopWindow.setFocusable(true);// 加上这个popupwindow中的ListView才可以接收点击事件
		
		SimpleAdapter adapter = new SimpleAdapter(this, moreList, R.layout.popupwindow_item, new String[] { "share_key"}, new int[] { R.id.tv_list_item });
		lvPopupList.setAdapter(adapter);
		
		// listview的item点击事件
		lvPopupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
				case 0:
					Intent intent = new Intent(TaskTomorrowActivity.this, TaskAddActivity.class);
					intent.putExtra("broadcast_name", "com.norvevia.zdzf.TOMORROW_TASK_BROADCAST");
					startActivity(intent);
					break;
				case 1:
					Intent it = new Intent(TaskTomorrowActivity.this, TargetFromPdActivity.class);
					it.putExtra("broadcast_name", "com.norvevia.zdzf.TOMORROW_TASK_BROADCAST");
					// Passes "0" as the frequence extra. How it is used is up to the receiving
					// screen.
					it.putExtra("frequence", "0");
					startActivity(it);
					break;
				case 2:
					Intent it2 = new Intent(TaskTomorrowActivity.this, TodoChooseActivity.class);
					it2.putExtra("broadcast_name", "com.norvevia.zdzf.TOMORROW_TASK_BROADCAST");
					startActivity(it2);
					break;
				case 3:
					Intent it3 = new Intent(TaskTomorrowActivity.this, MyTaskListActivity.class);
					startActivity(it3);
					break;
				}
				if (pwMyPopWindow.isShowing()) {
					pwMyPopWindow.dismiss();
				}
			}
		});

		// 得到listview中item高度
		lvPopupList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth() + dip(30));

		// The height is the per-row height plus dip(10), times the menu count. For example, a 40
		// px row with 10 px padding gives (40+10)*4 = 200 px.
		pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + dip(10))*moreText.length);
		pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable( R.drawable.bg_popupwindow));
		
		
		// Outside touches dismiss the popup, because a background drawable is set.
		pwMyPopWindow.setOutsideTouchable(true);
	}
	
	/**
	 * 加载用户明日任务列表
	 */
	private void loadTomorrowTasks()
	{
		String uid = getLoginInfo("teId");
		// A request is sent only when the stored login id is all digits. An empty or missing id
		// leaves the list empty.
		if(uid != null && uid.matches("\\d+")){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			
			client.post("http://taskserver.example/interface/tomorrowtask", params, new TomorrowTaskHandler());
		}
	}
	
	private void toEditTask(Task task)
	{
		Intent intent = new Intent(this, TaskEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("task", task);
		intent.putExtra("broadcast_name", "com.norvevia.zdzf.TOMORROW_TASK_BROADCAST");
		intent.putExtras(bundle);
		// Passes the no_edit flag together with the task and the callback action. What the flag
		// restricts is decided by TaskEditActivity.
		intent.putExtra("no_edit", "1");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The checks below are separate ifs, not an else chain. One view can match only one of
		// them because each is tested on a different field or tag type.
		if(v == back || v == backT){
			finish();
		}else if(v.getTag() != null && v.getTag() instanceof Task){
			Task t = (Task)v.getTag();
			toEditTask(t);
		}
		// Submit only confirms and closes. The tasks were already created on the server when they
		// were added.
		if(v == submit){
			Toast.makeText(this, "已提交明日计划", Toast.LENGTH_SHORT).show();
			finish();
		}
		if(v.getTag() != null && "more".equals(v.getTag())){
			if (pwMyPopWindow.isShowing()) {
				pwMyPopWindow.dismiss();// 关闭
			} else {
				pwMyPopWindow.showAsDropDown(more);
			}
		}
	}
	
	/**
	 * 
	 * @param details
	 * @param type    0-岗位任务，1-待办任务
	 */
	private void addTask(String details, int type) {
		try {
			if (!TextUtils.isEmpty(details)) {
				addTaskPosMap = new HashMap<String, Task>();
				addTaskTodoMap = new HashMap<String, Task>();
				JSONArray objs = new JSONArray(details);
				String uid = getLoginInfo("teId");
				// The creation time is now. The deadline is the end of the next calendar day:
				// 24*3600*1000 = 86,400,000 ms still fits in an int, so adding it to the current
				// time moves one day ahead.
				String date = TimerUtil.getDateFormated(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
				String tomorrowDate = TimerUtil.getDateFormated(System.currentTimeMillis()+24*3600*1000, "yyyy-MM-dd");
				
				for (int i = 0; i < objs.length(); i++) {
					JSONObject post = objs.getJSONObject(i);
					// Type 0 reads the behaviour-library fields. When the name is empty, the
					// description is used as the title. Type 1 reads the to-do fields and uses
					// ttContent as the body.
					if (type == 0) {
						String id = JsonUtil.findByKey(post, "tepddId");
						String title = JsonUtil.findByKey(post, "tepddName");
						String desc = JsonUtil.findByKey(post, "tepddDesp");
						if(TextUtils.isEmpty(title))
							title = desc;
						Task t = new Task(null, null, Long.valueOf(uid), title, 1, null,
								date, desc, null, tomorrowDate + " 23:59:59", null, null);
						// A repeated source id in one batch replaces the earlier Task, so only one
						// request is sent for that id.
						addTaskPosMap.put(id, t);
					} else if (type == 1) {
						String id = JsonUtil.findByKey(post, "ttId");
						String title = JsonUtil.findByKey(post, "ttName");
						String content = JsonUtil.findByKey(post, "ttContent");
						Task t = new Task(null, null, Long.valueOf(uid), title, 1, null,
								date, content, null, tomorrowDate + " 23:59:59", null, null);
						addTaskTodoMap.put(id, t);
					}
				}
				// 提交到服务器
				if (!addTaskPosMap.isEmpty()) {
					Iterator<Map.Entry<String, Task>> iterator = addTaskPosMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Task> entry = iterator.next();
						// One request per entry. Replies can come back in any order and are
						// matched by source id, not by position.
						addTask2Server(uid, entry.getKey(), 0); // 先到服务器创建，取得唯一id后再加入列表
					}
				}
				if (!addTaskTodoMap.isEmpty()) {
					Iterator<Map.Entry<String, Task>> iterator = addTaskTodoMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Task> entry = iterator.next();
						addTask2Server(uid, entry.getKey(), 1); // 先到服务器创建，取得唯一id后再加入列表
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addTask2Server(String uid, String targetId, Integer type) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		if (type.intValue() == 0)
			params.put("tepddId", targetId); // 岗位任务id
		else
			params.put("ttId", targetId); // 待办任务事项id
		// The deadline sent to the server is computed the same way as the one stored in the local
		// Task.
		String tomorrowDate = TimerUtil.getDateFormated(System.currentTimeMillis()+24*3600*1000, "yyyy-MM-dd");
		params.put("endDate", tomorrowDate + " 23:59:59");
		
		client.post("http://taskserver.example/interface/addTaskFromPosTodo", params, new AddTaskHandler());
	}
	
	/**
	 * One instance is made per request, after addTask has filled the maps. Its field initialisers
	 * capture the batch maps current at that moment.
	 */
	class AddTaskHandler extends AsyncHttpResponseHandler {
		// 本批次的任务，下一批次换掉字段也不影响本批次的应答
		private HashMap<String, Task> posMap = addTaskPosMap;
		private HashMap<String, Task> todoMap = addTaskTodoMap;

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			if ("error".equals(result))
				Toast.makeText(TaskTomorrowActivity.this, "创建任务失败", Toast.LENGTH_SHORT).show();
			else if (!TextUtils.isEmpty(result)) {
				// For example, a reply of "0&amp;15&amp;302" splits into type 0, source id 15 and
				// server id 302. The Task stored under 15 in posMap gets tid 302 and is appended.
				String[] params = result.split("&amp;"); //params[0]=类型（0-岗位任务，1-待办任务），params[1]=岗位任务id或待办任务事项id，params[2]=在服务器生成的任务唯一id
				
				Task t = params[0].equals("0") ? posMap.get(params[1]) : todoMap.get(params[1]);
				// An id that does not match the captured batch is ignored, so nothing is added
				// twice.
				if (t != null) {
					t.setTid(Long.valueOf(params[2])); // 设置任务的id为服务器生成的id
					taskList.add(t);
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			
		}
		
	}
	
	class TomorrowTaskHandler extends AsyncHttpResponseHandler
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			
			try{
				if(!TextUtils.isEmpty(response))
				{
					// A failure to parse shows a toast. Any items read before the bad element have
					// already been appended to taskList.
					JSONArray jsonArray = new JSONArray(response);
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject obj = jsonArray.getJSONObject(i);
						String id = JsonUtil.findByKey(obj, "tetId");
						String opId = JsonUtil.findByKey(obj, "tetOperId");
						String title = JsonUtil.findByKey(obj, "tetName");
						String status = JsonUtil.findByKey(obj, "tetStatus");
						String desc = JsonUtil.findByKey(obj, "tetDesp");
						String content = JsonUtil.findByKey(obj, "tetRequest");
						String deadline = JsonUtil.findByKey(obj, "tetEndDate");
						String result = JsonUtil.findByKey(obj, "tetResultDesp");
						String date = JsonUtil.findByKey(obj, "tetAdddate");
						Task t = new Task(null, id == null?null:Long.parseLong(id), opId == null?null:Long.parseLong(opId),
								title==null?"":title, status == null?null:Integer.parseInt(status), result, 
								date, desc==null?"":desc, content == null?"":content, deadline == null?"":deadline, null, null);
						taskList.add(t);
					}
					
					// Replaces the adapter after loading. Later calls to notifyDataSetChanged use
					// this new instance through the shared field.
					adapter = new TomorrowTaskAdapter();
					tasklistView.setAdapter(adapter);
				}
			}catch(JSONException e){
				Toast.makeText(TaskTomorrowActivity.this, "获取明日任务失败", Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after both success and failure, so the progress dialog opened in onCreate is
			// always closed once a request was sent.
			closeProgressDialog();
		}
		
	}
	
	class TomorrowTaskAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Rows are drawn straight from the shared taskList. getItem and getItemId are not used
			// by the click path, because each row carries its Task as its tag.
			return taskList.size();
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
			
			if(convertView == null)
				view = getLayoutInflater().inflate(R.layout.tasklist_mbrw, null);
			else
				view = convertView;
			TextView title = (TextView)view.findViewById(R.id.tv_task_title);
			TextView status = (TextView)view.findViewById(R.id.tv_task_status);
			TextView date = (TextView)view.findViewById(R.id.tv_task_date);
			Task task = taskList.get(position);
			String statusStr = "";
			// Status 1 shows "已提交" and 2 shows "已完成". Any other value leaves the label blank.
			switch(task.getStatus()){
			case 1:
				statusStr = "已提交";
				break;
			case 2:
				statusStr = "已完成";
				break;
			}
			// The description is preferred over the title when it is not empty, which matches how
			// behaviour-library tasks fall back from title to description.
			title.setText(!TextUtils.isEmpty(task.getDesc())? task.getDesc() : task.getTitle());
			status.setText(statusStr);
			date.setText(task.getDate());
			// The title turns red once the deadline, parsed as "yyyy-MM-dd HH:mm:ss", is earlier
			// than now. It is reset to black otherwise, because recycled views keep their old
			// colour.
			if(!TextUtils.isEmpty(task.getEndTime()) && TimerUtil.getFormatedDate(task.getEndTime(),
					"yyyy-MM-dd HH:mm:ss").getTime() < System.currentTimeMillis()){
				title.setTextColor(Color.RED);
			}else
				title.setTextColor(Color.BLACK);
			// Tagging the row with its Task lets onClick open the editor for exactly this task.
			view.setTag(task);
			view.setOnClickListener(TaskTomorrowActivity.this);
			return view;
		}
		
	}
	
	public class TomorrowTaskBroadcast extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each of the four extras is handled on its own, so one broadcast can both add and
			// update tasks. task_add_id refers to a task already saved in the local TaskDao.
			String id = intent.getStringExtra("task_add_id");
			if(!TextUtils.isEmpty(id) && id.matches("\\d+"))
			{
				Toast.makeText(TaskTomorrowActivity.this, "任务已创建", Toast.LENGTH_SHORT).show();
				Task task = dao.get(Long.valueOf(id));
				if(task != null){
					taskList.add(task);
					adapter.notifyDataSetChanged();
				}
			}
			
			String deliverId = intent.getStringExtra("deliver");
			if(!TextUtils.isEmpty(deliverId) && deliverId.matches("\\d+"))
			{
				for(int i = 0; i < taskList.size(); i++){
					Task task = taskList.get(i);
					// Matches the delivered id against each task's server id, marks the first
					// match as completed (status 2), and stops searching.
					if(Long.valueOf(deliverId).equals(task.getTid())){
						task.setStatus(2);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
			
			// Behaviour-library selections arrive as a JSON array and are sent to addTask as type
			// 0. To-do selections below are sent as type 1.
			String posDetails = intent.getStringExtra("pos_details");
			if(!TextUtils.isEmpty(posDetails)){
				addTask(posDetails, 0);
			}
			
			String todoDetails = intent.getStringExtra("todo_details");
			if(!TextUtils.isEmpty(todoDetails)){
				addTask(todoDetails, 1);
			}
			
		}
		
	}

}
