/*
 * Shows the signed-in user's tasks for today, or for the date passed as "tewWorkDate", and submits
 * the day's work summary and task statuses to the server. On start, loadTasks clears the user's
 * cached rows in TaskDao and fetches the task list; TaskHandler stores each task and fills
 * taskList, which TaskAdapter renders. A background thread saves the summary text to a file every
 * three seconds until onDestroy sets destory. TaskBroadcast receives results from the screens
 * opened from the "more" menu: cc recipients, new tasks, deliveries, and batches to create through
 * addTask, addTask2Server and AddTaskHandler. Swiping a row right arms its delete icon; swiping
 * left disarms it.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.dao.TaskDao;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.norvevia.zdzf.workmate.WorkmateActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	private ListView tasklistView;
	private EditText gzzj;
	private TextView gzzjTitle;

	private ImageView more;
	private ListView lvPopupList;				// 右上角拉出的下拉列表
	private PopupWindow pwMyPopWindow;
	/**
	 * Menu labels, padded with full-width spaces; their order must match the positions handled in
	 * onItemClick, where 0 to 3 open the four screens.
	 */
	private static String[] moreText = {"　　创建今日任务", "　从行为库中创建", "从待办事项中创建", "　　　　我的日志"};
	private Button submit;
	private ImageView taskCs;
	private LinearLayout rzcsArea;

	private TaskBroadcast receiver;
	/**
	 * Ids of the chosen cc recipients as strings; they double as the tags of the recipient views,
	 * so onClick can remove one by tag and submit can join them.
	 */
	private List<String> ccIds;

	/**
	 * Rows behind TaskAdapter; TaskHandler, TaskBroadcast and AddTaskHandler append to it, and the
	 * delete branch of onClick removes from it.
	 */
	private List<Task> taskList;
	private TaskAdapter adapter;
	private LinearLayout titleline;
	
	/**
	 * Set only by loadTasks, and only when the stored teId is all digits; otherwise it stays null.
	 */
	private Long uid;
	
	private TaskDao dao;
	
	/**
	 * Empty when showing today; otherwise it changes the titles and is sent with every load and
	 * submit request.
	 */
	private String tewWorkDate;		// 老任务
	
	private GestureDetector detector;
	/**
	 * Row last touched, recorded by the row's touch listener so onFling knows which row a swipe
	 * belongs to.
	 */
	private View taskView;			// 获得焦点的任务项
	/**
	 * Delete icon of the row last swiped right; onClick compares the clicked view against it.
	 */
	private ImageView right;		// 任务项删除
	
	/**
	 * Rebuilt on each addTask call and keyed by source id; each AddTaskHandler keeps its own
	 * reference, so a later batch does not change how earlier replies are matched.
	 */
	private HashMap<String, Task> addTaskPosMap;			// 从行为库创建任务
	private HashMap<String, Task> addTaskTodoMap;			// 从待办事项创建任务
	
	/**
	 * Volatile so the autosave thread sees the flag that onDestroy sets on the main thread.
	 */
	private volatile boolean destory=false;
	
	// 首页菜单数据
	List<Map<String, String>> moreList;
	
	protected static final int SUCCESS = 1;
	protected static final int FAILED = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A custom title must be requested before setContentView; setFeatureInt then installs the
		// titlebar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tasklist);
		
		// 通过在xml定义一实现了标题风格的layout传给Window的FEATURE_CUSTOM_TITLE实现
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		dao = new TaskDao(this);
		
		tasklistView = (ListView) findViewById(R.id.tasklist);
		// titleline must be found before setTitleBar below, because the override adds the "more"
		// button to it.
		titleline = (LinearLayout) findViewById(R.id.function_menu);
		gzzj = (EditText) findViewById(R.id.gzzj);
		gzzjTitle = (TextView) findViewById(R.id.gzzj_title);
		taskCs = (ImageView) findViewById(R.id.bt_task_cs);
		submit = (Button) findViewById(R.id.tasklist_submit);
		rzcsArea = (LinearLayout) findViewById(R.id.rzcs_icon);
		
		// The activity is the single click listener; onClick tells views apart by identity or by
		// tag.
		submit.setOnClickListener(this);
		taskCs.setOnClickListener(this);
		
		/*
		 * 老任务
		 */
		tewWorkDate = getIntent().getStringExtra("tewWorkDate");
		// 重设标题栏名称
		setTitleBar((TextUtils.isEmpty(tewWorkDate) ? "今日" : tewWorkDate + "日") + "任务");
		if(!TextUtils.isEmpty(tewWorkDate)) {
			gzzjTitle.setText(tewWorkDate + "工作总结");
		}
		
		// The activity is the gesture listener; only onFling does anything.
		detector = new GestureDetector(this);
		
		receiver = new TaskBroadcast();
		ccIds = new ArrayList<String>();
		taskList = new ArrayList<Task>();
		
		// 任务列表为空时也要有适配器，以便后续新建的任务能显示
		adapter = new TaskAdapter();
		tasklistView.setAdapter(adapter);
		
		// 注册任务处理广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.TASK_BROADCAST");
		// From Android 13 a dynamically registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED accepts only this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		
		// The dialog is closed in TaskHandler.onFinish, which runs only when loadTasks actually
		// sends a request.
		createProgressDialog();
		loadTasks();
		
		// 加载工作总结
		try {
			long lastModified = FileUtil.getFileLastModified(this.getFilesDir(), "work_member.dat");
			long now = System.currentTimeMillis();
			
			// The saved summary is restored only if the file changed less than 60000 ms ago; for
			// example, a file written 30 s earlier is restored and one written 2 minutes earlier
			// is ignored. A summary returned by the server in TaskHandler can replace it later.
			if(now - lastModified < 60000) {
				// 一分钟以内
				String work_info = FileUtil.read(this, "work_member.dat");
			
				if(!TextUtils.isEmpty(work_info)) {
					gzzj.setText(work_info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 每3秒保存一次工作总结，直到Activity销毁
		new Thread() {
			public void run() {
				while(destory!=true) {
					SystemClock.sleep(3000);
					saveGzzj();
				}
			};
		}.start();
	}
	
	/**
	 * Removes the three template headings and line breaks only to test for real content; when
	 * content remains, the full unmodified text is written, so a template-only summary never
	 * overwrites a saved file.
	 */
	private void saveGzzj() {
		String gzzj_text = gzzj.getText().toString();
		String temp = gzzj_text.replaceAll("【今日学习】", "")
				.replaceAll("【今日反省】",  "")
				.replaceAll("【改进方法】",  "")
				.replaceAll("\r",  "")
				.replaceAll("\n", "");
		
		if(!TextUtils.isEmpty(temp)) {
			// 非默认文字
			try {
				FileUtil.save(this, "work_member.dat", gzzj_text);
			} catch (Exception e) {
				Log.e("tasklog", "save work info error...");
			}
		}
	}
	
	/**
	 * Setting destory lets the autosave loop end after its current sleep.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		
		destory = true;
	}
	
	@Override
	public void setTitleBar(String titleName) {
		super.setTitleBar(titleName);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		more = new ImageView(this);
        more.setImageResource(R.drawable.popmenu_btn_icon);
        more.setPadding(dip(20), 0, dip(20), 0);
        more.setLayoutParams(lp);
        more.setTag("more");
        more.setOnClickListener(this);
        
        titleline.addView(more);

        // The menu data must exist before iniPopupWindow, because the popup's adapter reads
        // moreList.
        iniMoreData();
        iniPopupWindow();
	}
	
	private void iniMoreData() {
		moreList = new ArrayList<Map<String,String>>();
		
		for(int i=0; i<moreText.length; i++) {
			Map<String, String> map = new HashMap<String, String>();

			map.put("share_key", moreText[i]);

			moreList.add(map);
		}
	}
	
	private void iniPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
		
		lvPopupList = (ListView) contentView.findViewById(R.id.lv_popup_list);
		pwMyPopWindow = new PopupWindow(contentView);
		
		// Focusable, together with setOutsideTouchable and the background drawable set below, lets
		// a touch outside the popup or the back key dismiss it.
		pwMyPopWindow.setFocusable(true);			// 使其聚集
		
		lvPopupList.setAdapter(new SimpleAdapter(this, moreList,
										R.layout.popupwindow_item, new String[] {"share_key"},
										new int[] {R.id.tv_list_item}));
		lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				
				switch (position) {
				case 0:
					// 创建今日任务
					intent = new Intent(TaskActivity.this, TaskAddActivity.class);
					TaskActivity.this.startActivity(intent);
					
					break;

				case 1:
					// 从行为库中创建
					intent = new Intent(TaskActivity.this, TargetFromPdActivity.class);
					// Passing the broadcast action lets the opened screen send its result back to
					// TaskBroadcast.
					intent.putExtra("broadcast_name", "com.norvevia.zdzf.TASK_BROADCAST");
					intent.putExtra("frequence", "0");
					TaskActivity.this.startActivity(intent);
					
					break;

				case 2:
					// 从待办事项中创建
					intent = new Intent(TaskActivity.this, TodoChooseActivity.class);
					intent.putExtra("broadcast_name", "com.norvevia.zdzf.TASK_BROADCAST");
					TaskActivity.this.startActivity(intent);
					
					break;
					
				case 3:
					// 我的日志
					intent = new Intent(TaskActivity.this, MyTaskListActivity.class);
					TaskActivity.this.startActivity(intent);
					
					break;

				default:
					break;
				}
				
				// The popup is closed after any choice, including one with no matching case.
				if (pwMyPopWindow.isShowing()) {
					pwMyPopWindow.dismiss();
				}
			}

		});
		
		// The list is measured once, unconstrained, to size the popup. The height is (measured
		// height + dip(10)) times the item count; for example, a measured height of 40 px and
		// dip(10) of 15 px give 55 × 4 = 220 px.
		lvPopupList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);					// 先
		pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth()+dip(30));		// 设置宽度
		pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight()+dip(10)) * moreText.length);	// 设置高度
		pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popupwindow));
		pwMyPopWindow.setOutsideTouchable(true);	// 触屏之外时是否退出
	}
	
	private void loadTasks() {
		// The login file is JSON; the request is sent only when its teId is all digits.
		String loginInfo = FileUtil.readFile(this.getFilesDir(), "u_inf.dat");
		String teId = JsonUtil.findByKey(loginInfo, "teId");
		
		if(teId != null && teId.matches("\\d+")) {
			uid = Long.parseLong(teId);
			
			// Cached tasks for this user are deleted first, so the server's list replaces them
			// instead of being merged with them.
			dao.deleteByUid(uid);
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			params.put("id", uid+"");
			if(!TextUtils.isEmpty(tewWorkDate)) {
				params.put("tewWorkDate", tewWorkDate);
			}
			
			client.post("http://www.taskserver.example/interface/mytask", params, new TaskHandler());
		}
	}
	
	/**
	 * Fills the summary box and the task list from the server reply; the failure callback does
	 * nothing, and onFinish closes the progress dialog in both cases.
	 */
	class TaskHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] response, Throwable e) {
			
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			Task task;
			
			String resp = new String(response);
			
			try {
				// The reply is split on the literal text "&amp;": the part before it is the work
				// summary and the part after it is a JSON array of tasks.
				String[] infos = resp.split("&amp;");
				
				if(!TextUtils.isEmpty(infos[0])) {
					gzzj.setText(infos[0]);					// 工作总结
				}
				
				JSONArray array = new JSONArray(infos[1]);			// 任务列表
				
				if(array.length() > 0) {
					// 有任务
					for(int i=0, len=array.length(); i<len; i++) {
						JSONObject json = array.getJSONObject(i);
		    			
						String tetId = JsonUtil.findByKey(json, "tetId");
		    			String tetOperId = JsonUtil.findByKey(json, "tetOperId");
		    			String tetName = JsonUtil.findByKey(json, "tetName");
		    			String tetStatus = JsonUtil.findByKey(json, "tetStatus");
		    			String tetDesp = JsonUtil.findByKey(json, "tetDesp");
		    			String tetRequest = JsonUtil.findByKey(json, "tetRequest");
		    			String tetEndDate = JsonUtil.findByKey(json, "tetEndDate");
		    			String tetResultDesp = JsonUtil.findByKey(json, "tetResultDesp");
		    			
		    			// 解析JSON
		    			task = new Task(
		    					null, 
		    					tetId==null?null:Long.parseLong(tetId), 
		    					tetOperId==null?null:Long.parseLong(tetOperId), 
		    					tetName==null?"":tetName, 
		    					tetStatus==null?null:Integer.parseInt(tetStatus),
		    					tetResultDesp,
		    					JsonUtil.findByKey(json, "tetAdddate"),
		    					tetDesp==null?"":tetDesp,
		    					tetRequest==null?"":tetRequest,
		    					tetEndDate==null?"":tetEndDate,
		    					null,
		    					null);
		    			
		    			// 保存到数据库
		    			task = dao.insert(task);
		    			// Uses the task returned by insert, whose local id is later needed by
		    			// toEditTask and by the delete branch of onClick.
		    			taskList.add(task);
					}
					
					// A fresh adapter is set only when tasks arrived; otherwise the empty adapter
					// from onCreate stays in place.
					adapter = new TaskAdapter();
					tasklistView.setAdapter(adapter);
				}
			}catch(JSONException e) {
				Toast.makeText(TaskActivity.this, "获取任务失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
	}
	
	private void toEditTask(Task task) {
		// 到编辑页面编辑任务
		Intent intent = new Intent();
		// Passes the local database id, not the server tid, as a string under "id".
		intent.setClass(this, TaskEditActivity.class);
		Bundle b = new Bundle();
		b.putString("id", task.getId() + "");
		intent.putExtras(b);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// The checks form one chain; the "more" check after it is separate and runs for any view,
		// since that button matches no branch here.
		if(v == back || v == backT) {
			finish();
		}else if(v == submit) {
			String gz = gzzj.getText().toString();
			// The same emptiness rule as saveGzzj: a summary with only template headings and line
			// breaks is rejected.
			String temp = gz.replaceAll("【今日学习】", "")
					.replaceAll("【今日反省】",  "")
					.replaceAll("【改进方法】",  "")
					.replaceAll("\r",  "")
					.replaceAll("\n", "");
			
			if(TextUtils.isEmpty(temp)) {
				Toast.makeText(this, "请填写内容", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 提交任务给服务器
			List<Task> list = dao.queryByUidDate(uid);
			JSONArray array = new JSONArray();
			
			if(list != null && !list.isEmpty()) {
				JSONObject json = null;
				
				try {
					for(Task task : list) {
						json = new JSONObject();
						
						json.put("tetId", task.getTid()+"");
						json.put("tetResultDesp",  task.getResult());
						json.put("tetStatus", task.getStatus()+"");
						
						array.put(json);
					}
				} catch (JSONException e) {
					
				}
			}
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			params.put("uid", uid+"");
			params.put("text", gz);					// 工作总结
			params.put("json", array.toString());			// 任务
			
			// 抄送
			String tewOthers = "";
			
			for(String id : ccIds) {
				tewOthers += (id + ",");
			}
			
			if(tewOthers.endsWith(",")) {
				tewOthers = tewOthers.substring(0, tewOthers.length()-1);
			}
			
			params.put("tewOthers", tewOthers);
			if(!TextUtils.isEmpty(tewWorkDate)) {
				params.put("tewWorkDate", tewWorkDate);
			}
			
			client.post("http://www.taskserver.example/interface/submitask", params, new SubmitHandler());
		}else if(v == taskCs) {
			Intent intent = new Intent(TaskActivity.this, WorkmateActivity.class);
			intent.putExtra("broadcast_name", "com.norvevia.zdzf.TASK_BROADCAST");
			startActivity(intent);
		}else if(v.getTag()!=null && v.getTag().toString().matches("\\d+")) {
			// 抄送人
			ccIds.remove(v.getTag().toString());
			v.setVisibility(View.GONE);
		}else if(v.getTag()!=null && v.getTag() instanceof Task){
			final Task t = (Task) v.getTag();
			
			toEditTask(t);
		}else if(v == right) {
			View tv = (View) v.getTag();
			Task task = (Task) tv.getTag();
			
			// A task never sent to the server is deleted locally; a sent one is marked 6
			// (cancelled), so the next submit reports the cancellation.
			if(task.getTid() == null) {
				// 未上传服务器
				dao.delete(task.getId());
			}else {
				// 更改状态
				task.setStatus(6);		// 任务取消
				dao.update(task);
			}
			
			// 从列表中删除
			for(int i=0; i<taskList.size(); i++) {
				if(task.getId().longValue() == taskList.get(i).getId().longValue()) {
					taskList.remove(i);
					break;
				}
			}
			
			tasklistView.removeViewInLayout(tv);
			adapter.notifyDataSetChanged();
		}

		/*
		 * 右上角（更多）
		 */
		if (v.getTag() != null && "more".equals(v.getTag())) {
			if (pwMyPopWindow.isShowing()) {
				pwMyPopWindow.dismiss();
			}else {
				pwMyPopWindow.showAsDropDown(more);
			}
		}
	}
	
	/**
	 * getItem and getItemId are placeholders; clicks reach the Task through each row view's tag
	 * instead.
	 */
	class TaskAdapter extends BaseAdapter {
		@Override
		public int getCount() {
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
		public View getView(int pos, View view, ViewGroup parent) {
			// Row views are reused, so every field set below must be set in both branches; this is
			// why the title colour is reset to black when a task is not overdue.
			if(view == null) {
				view = getLayoutInflater().inflate(R.layout.tasklist_mbrw, null);
			}
			
			TextView titleV = (TextView) view.findViewById(R.id.tv_task_title);
			TextView statusV = (TextView) view.findViewById(R.id.tv_task_status);
			TextView dateV = (TextView) view.findViewById(R.id.tv_task_date);
			
			Task task = taskList.get(pos);
			
			// 任务状态：1：进行中 2：已完成 3：已交付 4：执行成功 5：执行失败 6：任务取消
			String status = ""; 
			
			// Status codes outside 1 to 6 leave the status text empty.
			switch(task.getStatus()) {
			case 1:		// 进行中
				status = "进行中";
				break;
				
			case 2:		// 已完成
				status = "已完成";
				break;
				
			case 3:		// 已交付
				status = "已交付";
				break;
				
			case 4:
				status = "执行成功";
				break;
				
			case 5:		// 执行失败
				status = "执行失败";
				break;
				
			case 6:
				status = "任务取消";
				break;
			}
			
			// The description is shown when present, and the title otherwise.
			titleV.setText(!TextUtils.isEmpty(task.getDesc()) ? task.getDesc() : task.getTitle());
			statusV.setText(status);
			dateV.setText(task.getDate());
			
			// 超过截至日期为红色
			if(!TextUtils.isEmpty(task.getEndTime())
					&& TimerUtil.getFormatedDate(task.getEndTime(), "yyyy-MM-dd HH:mm:ss").getTime() < System.currentTimeMillis() ) {
				titleV.setTextColor(Color.RED);
			}else {
				titleV.setTextColor(Color.BLACK);
			}
			
			view.setTag(task);
			view.setOnClickListener(TaskActivity.this);
			// Records the touched row before the event reaches the gesture detector, so onFling
			// acts on that row.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					taskView = v;
					return detector.onTouchEvent(event);
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Expects a JSON array of people with teId, teName and tePic. Each id not yet in ccIds gets a
	 * clickable view tagged with its id, so a repeated person is added only once. A picture path
	 * is put after the upload base URL; without one, the default face is shown.
	 */
	private void loadCC(String resp) {
		if(TextUtils.isEmpty(resp)) return;
		
		try {
			JSONArray array = new JSONArray(resp);
			View ccview;
			TextView nameView;
			SmartImageView siView;
			String picurl;
			
			for(int i=0, len=array.length(); i<len; i++) {
				JSONObject json = array.getJSONObject(i);
				
				String teId = JsonUtil.findByKey(json, "teId");
				String name = JsonUtil.findByKey(json, "teName");
				picurl = JsonUtil.findByKey(json, "tePic");
				
				if(!ccIds.contains(teId)) {
					ccview = LayoutInflater.from(TaskActivity.this).inflate(R.layout.tasklist_cc, null);
					
					ccview.setTag(teId);
					ccview.setOnClickListener(TaskActivity.this);
					
					siView = (SmartImageView) ccview.findViewById(R.id.tasklist_cc_icon);
					nameView = (TextView) ccview.findViewById(R.id.tasklist_cc_name);
					
					nameView.setText(name);
					if(!TextUtils.isEmpty(picurl)) {
						picurl = "http://www.taskserver.example/upload/" + picurl;
						siView.setImageUrl(picurl);
					}else {
						siView.setImageResource(R.drawable.noface);
					}
					
					rzcsArea.addView(ccview);
					ccIds.add(teId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the exact reply "ok" counts as success; any other reply or a failure leaves the screen
	 * open without a message.
	 */
	class SubmitHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] response, Throwable e) {
			
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			String resp = new String(response);
			
			if("ok".equals(resp)) {
				Toast.makeText(TaskActivity.this, (TextUtils.isEmpty(tewWorkDate) ? "" : tewWorkDate) + "任务已提交", Toast.LENGTH_SHORT).show();
				
				// 启动明日任务Activity
				if(TextUtils.isEmpty(tewWorkDate)) {
					Intent intent = new Intent(TaskActivity.this, TaskTomorrowActivity.class);
					TaskActivity.this.startActivity(intent);
				}
				
				finish();
			}
		}
	}

	/**
	 * One intent may carry several extras; each is checked on its own, in the order shown.
	 */
	public class TaskBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * 接收抄送
			 */
			String cc = intent.getStringExtra("cc");
			
			if(!TextUtils.isEmpty(cc)) {
				loadCC(cc);
			}
			
			/*
			 * 任务创建成功
			 */
			String task_add_id = intent.getStringExtra("task_add_id");
			
			// task_add_id is the local id of a task created on another screen, so it is read back
			// from TaskDao.
			if(!TextUtils.isEmpty(task_add_id) && task_add_id.matches("\\d+")) {
				Toast.makeText(TaskActivity.this, "任务已创建", Toast.LENGTH_SHORT).show();
				Task task = dao.get(Long.valueOf(task_add_id));
				
				if(task != null) {
					taskList.add(task);
					adapter.notifyDataSetChanged();
				}
			}
			
			/*
			 * 任务交付
			 */
			String deliver = intent.getStringExtra("deliver");
			
			// deliver is a server tid; the first task with that tid is marked 2 (completed). Tasks
			// with a null tid never match, because Long.equals returns false for null.
			if(!TextUtils.isEmpty(deliver) && deliver.matches("\\d+")) {
				for(int i=0; i<taskList.size(); i++) {
					Task task = taskList.get(i);
					if(Long.valueOf(deliver).equals(task.getTid())) {
						task.setStatus(2);		// 已完成
						
						adapter.notifyDataSetChanged();
						
						break;
					}
				}
			}
			
			/*
			 * 从行为库创建任务
			 */
			String pos = intent.getStringExtra("pos_details");
			
			if(!TextUtils.isEmpty(pos)) {
				addTask(pos, 0);
			}
			
			/*
			 * 从待办事项创建任务
			 */
			String todos = intent.getStringExtra("todo_details");
			
			if(!TextUtils.isEmpty(todos)) {
				addTask(todos, 1);
			}
		}
	}

	// type 0：从行为库创建，1：从待办事项创建
	private void addTask(String details, int type) {
		JSONObject json;
		JSONArray array;
		
		String teId;
		Task task;
		
		String tepddId;
		String tepddName;
		String tepddDesp;
		
		String ttId;
		String ttName;
		String ttContent;
		String today;
		
		try {
			if(!TextUtils.isEmpty(details)) {
				// Both maps are replaced before any request is made; each AddTaskHandler reads
				// them when it is created in addTask2Server, after they are filled.
				addTaskPosMap = new HashMap<String, Task>();
				addTaskTodoMap = new HashMap<String, Task>();
				
				array = new JSONArray(details);
				teId = getLoginInfo("teId");
				
				// The first 10 characters of this timestamp are the "yyyy-MM-dd" date part.
				today = TimerUtil.getDateFormated(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
				
				for(int i=0, len=array.length(); i<len; i++) {
					json = array.getJSONObject(i);
					
					if(type == 0) {
						tepddId = JsonUtil.findByKey(json, "tepddId");
						tepddName = JsonUtil.findByKey(json, "tepddName");
						tepddDesp = JsonUtil.findByKey(json, "tepddDesp");
						
						// An entry without a name uses its description as the title.
						if(TextUtils.isEmpty(tepddName)) {
							tepddName = tepddDesp;
						}
						
						task = new Task(
								null, null, Long.valueOf(teId), tepddName, 1, null, 
								today.substring(0, 10),
								tepddDesp, null, today.substring(0, 10) + " 23:59:59", null, null);
						
						addTaskPosMap.put(tepddId, task);
					}else if(type == 1){
						ttId = JsonUtil.findByKey(json, "ttId");
						ttName = JsonUtil.findByKey(json, "ttName");
						ttContent = JsonUtil.findByKey(json, "ttContent");
						
						task = new Task(
									null, null, Long.valueOf(teId), ttName, 1, null, 
									today.substring(0, 10),
									ttContent, null, today.substring(0, 10) + " 23:59:59", null, null);
						
						addTaskTodoMap.put(ttId, task);
					}
				}

				if(!addTaskPosMap.isEmpty()) {
					Set<Entry<String, Task>> set = addTaskPosMap.entrySet();
					Iterator<Entry<String, Task>> it = set.iterator();
					
					while(it.hasNext()) {
						Entry<String, Task> e = it.next();
						
						dao.insert(e.getValue());
						
						// 创建任务2后台
						addTask2Server(teId, e.getKey(), 0);
					}
				}
				
				if(!addTaskTodoMap.isEmpty()) {
					Set<Entry<String, Task>> set = addTaskTodoMap.entrySet();
					Iterator<Entry<String, Task>> it = set.iterator();
					
					while(it.hasNext()) {
						Entry<String, Task> e = it.next();
						
						dao.insert(e.getValue());
						
						// 创建任务2后台
						addTask2Server(teId, e.getKey(), 1);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the source id as tepddId for type 0 and as ttId otherwise, with a due time at the end
	 * of today.
	 */
	private void addTask2Server(String uid, String id, Integer type) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		params.put("uid", uid);
		
		if(type.intValue() == 0) {
			params.put("tepddId", id);
		}else {
			params.put("ttId", id);
		}
		
		String today = TimerUtil.getDateFormated(System.currentTimeMillis(), "yyyy-MM-dd");
		params.put("endDate", today + " 23:59:59");
		
		client.post("http://www.taskserver.example/interface/addTaskFromPosTodo", params, new AddTaskHandler());
	}
	
	/**
	 * Matches a reply to a task in this batch and stores its server tid.
	 */
	class AddTaskHandler extends AsyncHttpResponseHandler {
		// 本批次的任务，下一批次换掉字段也不影响本批次的应答
		private HashMap<String, Task> posMap = addTaskPosMap;
		private HashMap<String, Task> todoMap = addTaskTodoMap;
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] response, Throwable e) {
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			String resp = new String(response);
			Task editedTask = null;
			
			if("error".equals(resp)) {
				Toast.makeText(TaskActivity.this, "创建任务失败", Toast.LENGTH_SHORT).show();
			}else {
				if(!TextUtils.isEmpty(resp)) {
					String[] result = resp.split("&amp;");
					
					// 0:表示pos, 1:表示todo
					if("0".equals(result[0])) {
						editedTask = posMap.get(result[1]);
					}else {
						editedTask = todoMap.get(result[1]);
					}
					
					// An id not in this batch's maps is ignored; a matching task gets its tid
					// saved and is only then shown in the list.
					if(editedTask != null) {
						editedTask.setTid(Long.valueOf(result[2]));
						dao.update(editedTask);
						
						taskList.add(editedTask);
						adapter.notifyDataSetChanged();
					}
				}
			}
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * A horizontal move of more than 20 px counts as a swipe. Swiping right greys the row, shows
	 * its strike line and arms the delete icon through right and onClick. Swiping left restores
	 * the colours and removes the icon's listener. Returning true consumes every fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if((e2.getX() - e1.getX()) > 20) {
			// 手势向右滑动
			if(taskView != null) {
				right = (ImageView) taskView.findViewById(R.id.tv_task_right);
				right.setImageResource(R.drawable.emotionstore_progresscancelbtn);
				
				TextView title = (TextView) taskView.findViewById(R.id.tv_task_title);
				title.setTextColor(Color.GRAY);
				
				ImageView deline = (ImageView) taskView.findViewById(R.id.tv_task_deline);
				deline.setVisibility(View.VISIBLE);
				
				TextView date = (TextView) taskView.findViewById(R.id.tv_task_date);
				date.setTextColor(Color.GRAY);
				
				right.setTag(taskView);
				right.setOnClickListener(this);
			}
		}else if((e1.getX() - e2.getX()) > 20){
			// 手势向左滑动
			if(taskView != null) {
				((ImageView) taskView.findViewById(R.id.tv_task_right))
					.setImageResource(R.drawable.calendar_title_next_month_arrow);
				((ImageView) taskView.findViewById(R.id.tv_task_right)).setOnClickListener(null);
				
				((TextView)taskView.findViewById(R.id.tv_task_title)).setTextColor(Color.BLACK);
				((ImageView) taskView.findViewById(R.id.tv_task_deline)).setVisibility(View.INVISIBLE);
				
				TextView date = (TextView) taskView.findViewById(R.id.tv_task_date);
				date.setTextColor(Color.rgb(0, 102, 255));
			}
		}
		
		return true;
	}
}
