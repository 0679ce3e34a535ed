/*
 * Shows the tasks the logged-in user has assigned to others, fetched page by page by POST, and
 * lets the user swipe a row right to put it in cancel mode and then tap its icon to cancel the
 * task on the server. onCreate builds the list and starts the first load. The refresh and
 * load-more listeners reset or advance pageNo and record in RTPULL_STATUS which one ran;
 * ToMyTaskListHandler reads both to replace or append rows and to end the matching pull indicator.
 * Swipes reach onFling through a touch listener on each row, which first stores that row in
 * taskView. cancelTetIds outlives row recycling, so getView can restore each row's look, and the
 * cancel reply handler finds its task through currentCancelingTetId.
 */
package com.norvevia.zdzf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.Task;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToTaskActivity extends BaseActivity implements GestureDetector.OnGestureListener{
	
	private LinearLayout titleline;
	private AutoListView listview;
	private ToMyTaskListAdapter adapter;
	private List<Task> tasks;
	/**
	 * Uses this activity as its listener and is fed only by the row touch listeners set in
	 * getView.
	 */
	private GestureDetector detector;
	/**
	 * Row last touched, stored just before the detector sees the event, so onFling acts on that
	 * row.
	 */
	private View taskView;
	
	/**
	 * Maps a task id to the row view currently in cancel mode. getView uses the key to choose a
	 * row's look, and onClick uses it to tell cancel-icon clicks from other clicks.
	 */
	private HashMap<Long, View> cancelTetIds;
	/**
	 * Set by cancelTask and read by the cancel reply handler to find the task and row the reply is
	 * for.
	 */
	private Long currentCancelingTetId;
	
	/**
	 * 0 means first load or pull-to-refresh, 1 means load more.
	 */
	private int RTPULL_STATUS=0;
	/**
	 * Page requested from the server, starting at 1.
	 */
	private int pageNo=1;
	private ImageView right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout is set
		// after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.to_task_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		titleline = (LinearLayout)findViewById(R.id.function_menu);
		
		setTitleBar("我指派的任务");
		createProgressDialog();
		tasks = new ArrayList<Task>();
		cancelTetIds = new HashMap<Long, View>();
		listview = (AutoListView)findViewById(R.id.to_task_listview);
		adapter = new ToMyTaskListAdapter();
		listview.setAdapter(adapter);
		
		detector = new GestureDetector(this);
		
		// The first load runs with pageNo 1 and RTPULL_STATUS 0, so its reply clears the list and
		// ends the refresh indicator.
		loadTasks();
		loadRefresh();
	}
	
	@Override
	public void setTitleBar(String titleName) {
		super.setTitleBar(titleName);
		
		// titleline is looked up in onCreate before this runs, so the add button has a parent to
		// go into.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ImageView tadd = new ImageView(this);
		tadd.setImageResource(R.drawable.top_add);
		tadd.setPadding(dip(20), 0, dip(20), 0);
		tadd.setLayoutParams(lp);
		// onClick matches this tag to open the assign screen with no task.
		tadd.setTag("assign_task");
		tadd.setOnClickListener(this);
		titleline.addView(tadd);
		
	}
	
	private void loadRefresh(){
		listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Restarting at page 1 makes the reply clear the list before adding rows.
				pageNo=1;
				RTPULL_STATUS = 0;
				loadTasks();
			}
		});

		listview.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// Advances to the next page; a failed reply steps pageNo back so the same page is
				// asked for again.
				pageNo++;
				RTPULL_STATUS = 1;
				loadTasks();
			}
		});
	}
	
	private void loadTasks(){
		String uid = getLoginInfo("teId");
		// The request is sent only when the stored teId is all digits; otherwise nothing is posted
		// and no handler runs.
		if(uid!=null&&uid.matches("\\d+")){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("pageNo", pageNo+"");
			client.post("http://www.tasks.example/interface/fromytask", params, new ToMyTaskListHandler());
		}
	}
	
	/**
	 * Copies the server fields into a Task, plus an Employee read from the nested executorEmp JSON
	 * text. Returns null when tetId or tetStatus is not a number or executorEmp does not parse,
	 * and callers skip nulls.
	 */
	public static Task getTaskFromJsonObject(JSONObject obj){
		try {
			String tetId = JsonUtil.findByKey(obj, "tetId");
			String tetName = JsonUtil.findByKey(obj, "tetName");
			String tetStartDate = JsonUtil.findByKey(obj, "tetStartDate");
			String tetEndDate = JsonUtil.findByKey(obj, "tetEndDate");
			String tetStatus = JsonUtil.findByKey(obj, "tetStatus");
			String status = JsonUtil.findByKey(obj, "status");
			String result = JsonUtil.findByKey(obj, "tetResultDesp");
			String executor = JsonUtil.findByKey(obj, "executor");
			String tetDesp = JsonUtil.findByKey(obj, "tetDesp");
			String executorEmp = JsonUtil.findByKey(obj, "executorEmp");
			
			String tetEvalDesp = JsonUtil.findByKey(obj, "tetEvalDesp");
			String tetResultType = JsonUtil.findByKey(obj, "tetResultType");
			
			Task task = new Task();
			task.setTid(Long.parseLong(tetId));
			task.setTitle(tetName);
			task.setStartTime(tetStartDate);
			task.setEndTime(tetEndDate);
			task.setStatus(Integer.valueOf(tetStatus));
			task.setStatusText(status);
			task.setDesc(tetDesp);
			task.setResult(result);
			task.setExecutor(executor);
			
			task.setTetEvalDesp(tetEvalDesp);
			task.setTetResultType(tetResultType);
			
			JSONObject empObj = new JSONObject(executorEmp);
			String teId = JsonUtil.findByKey(empObj, "teId");
			String tePic = JsonUtil.findByKey(empObj, "tePic");
			Employee emp = new Employee(teId, null, tePic);
			task.setEmp(emp);
			
			return task;
		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keeps only the first year-month-day match. For example, a value like YYYY-M-D hh:mm:ss
	 * yields YYYY-M-D, and empty or non-matching input yields an empty string.
	 */
	private String cutDate(String date){
		String s;
		if(TextUtils.isEmpty(date)){
			s = "";
		}else{
			Pattern p = Pattern.compile("(\\d{4}-\\d{1,2}-\\d{1,2})");
			Matcher m = p.matcher(date);
			if(m.find()){
				s = m.group(1);
			}else{
				s="";
			}
		}
		return s;
	}
	
	private void confirmCancel(final Long tetId){
		new AlertDialog.Builder(this).setTitle("取消任务").setMessage("是否取消该任务？")
		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelTask(tetId);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
			// The negative button only closes the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	private void cancelTask(Long tetId){
		// Recorded before posting so the reply handler knows which task it concerns.
		currentCancelingTetId = tetId;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("tetId", tetId+"");
		client.post("http://www.tasks.example/interface/taskover", params, new ToCancelMyTaskListHandler());
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The cancel icon is tagged with a Long task id, while rows carry a Task tag, so only
		// icons in cancel mode can match here.
		if(cancelTetIds.containsKey(v.getTag())){
			Long tid = (Long)v.getTag();
			View v1 = cancelTetIds.get(tid);
			// The registered row's tag is the Task bound to it in getView.
			Task t = (Task)v1.getTag();
			// Status 6 is the value the cancel reply assigns, so a task already cancelled is not
			// sent again.
			if(t.getStatus()==6){
				Toast.makeText(this, "已取消的任务无法再次取消", Toast.LENGTH_SHORT).show();
			}else{
				confirmCancel(t.getTid());
			}
		}else if(v.getTag()!=null&&"assign_task".equals(v.getTag().toString())){
			Intent intent = new Intent(this, ToTaskAssign.class);
			startActivity(intent);
		}else if(v.getTag()!=null&&v.getTag() instanceof Task){
			Task task = (Task)v.getTag();
			Intent intent = new Intent(this, ToTaskAssign.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("task", task);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false lets the row's own touch handling, and so its click listener, still see
		// the press.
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// A horizontal move of more than 20 pixels counts: for example, from x 100 to x 150 is 50
		// to the right and enters cancel mode, while the reverse leaves it.
		if(e2.getX()-e1.getX()>20){
			if(taskView!=null){
				Task task = (Task)taskView.getTag();
				fling2Right(task, taskView);
			}			
		}else if (e1.getX()-e2.getX()>20){
			if(taskView!=null){
				Task task = (Task)taskView.getTag();
				fling2Left(task, taskView);
			}			
		}
		return true;
	}
	
	private void fling2Right(Task task, View view){
		right = (ImageView)view.findViewById(R.id.to_task_list_right);
		// Shows the cancel icon, greys the title and status, and shows the strike line.
		right.setImageResource(R.drawable.emotionstore_progresscancelbtn);
		TextView title = (TextView)view.findViewById(R.id.to_task_list_item_name);
		title.setTextColor(Color.GRAY);
		ImageView deline = (ImageView)view.findViewById(R.id.to_task_list_item_deline);
		deline.setVisibility(View.VISIBLE);
		TextView status = (TextView)view.findViewById(R.id.to_task_list_item_status);
		status.setTextColor(Color.GRAY);
		// onClick reads this id tag to look the row up in cancelTetIds.
		right.setTag(task.getTid());
		right.setOnClickListener(this);
		
		cancelTetIds.put(task.getTid(), view);
	}
	
	private void fling2Left(Task task, View view){
		right = (ImageView)view.findViewById(R.id.to_task_list_right);
		right.setImageResource(R.drawable.calendar_title_next_month_arrow);
		// With the listener removed, the arrow no longer leads to a cancel.
		right.setOnClickListener(null);
		TextView title = (TextView)view.findViewById(R.id.to_task_list_item_name);
		TextView status = (TextView)view.findViewById(R.id.to_task_list_item_status);
		// Cancelled tasks keep their grey look. Statuses other than 1 and 2 keep whatever status
		// colour the row already had.
		if(task.getStatus()!=6){
			title.setTextColor(Color.BLACK);
			if(task.getStatus()==1){
				status.setTextColor(Color.BLACK);
			}else if (task.getStatus()==2){
				status.setTextColor(Color.GREEN);
			}
		}
		status.setText(task.getStatusText());
		ImageView deline = (ImageView)view.findViewById(R.id.to_task_list_item_deline);
		deline.setVisibility(View.INVISIBLE);
		
		// Removing the id makes getView and onClick treat the row as normal again.
		cancelTetIds.remove(task.getTid());
	}
	
	class ToMyTaskListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are read straight from tasks by position, so this and getItemId return
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(convertView==null){
				view = getLayoutInflater().inflate(R.layout.to_task_list_item, null);
			}
			
			TextView name = (TextView)view.findViewById(R.id.to_task_list_item_name);
			TextView executor = (TextView)view.findViewById(R.id.to_task_list_item_emp);
			TextView endtime = (TextView)view.findViewById(R.id.to_task_list_item_endtime);
			TextView status = (TextView)view.findViewById(R.id.to_task_list_item_status);
			
			Task task = tasks.get(position);
			
			name.setText(task.getTitle());
			executor.setText("执行人："+task.getExecutor());
			endtime.setText("结束时间："+cutDate(task.getEndTime()));
			status.setText(task.getStatusText());
			
			if(task.getStatus()==6){
				name.setTextColor(Color.GRAY);
				status.setTextColor(Color.GRAY);
			}else if (task.getStatus()==2){
				status.setTextColor(Color.GREEN);
			}else{
				status.setTextColor(Color.BLACK);
			}
			
			// Recycled views may carry another task's look, so cancel mode is re-applied from
			// cancelTetIds on each bind.
			if(cancelTetIds.containsKey(task.getTid())){
				fling2Right(task, view);
			}else{
				fling2Left(task, view);
			}
			
			view.setTag(task);				
			view.setOnClickListener(ToTaskActivity.this);
		
			// Binding creates a new listener each time. It records the row before the detector
			// runs, so onFling knows which row was swiped.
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
	
	class ToMyTaskListHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// An empty body skips all handling, including ending the pull indicator.
			String text = new String(responseBody);
			if(!TextUtils.isEmpty(text)){
				try {
					JSONArray array = new JSONArray(text);
					// Page 1 replaces the list and later pages append to it.
					if(pageNo==1){
						tasks.clear();
					}
					for(int i=0;i<array.length();i++){
						JSONObject obj = array.getJSONObject(i);
						Task task = getTaskFromJsonObject(obj);
						if(task!=null){
							tasks.add(task);
						}
					}
					
					if(RTPULL_STATUS==0){					
						listview.onRefreshComplete();
					}else if (RTPULL_STATUS==1){
						listview.onLoadComplete();
					}
					
					// The count includes entries skipped by the parser, because it is the size of
					// the raw array.
					listview.setResultSize(array.length());	
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error goes through onFailure, so the indicator still ends and a
					// load-more page is rolled back.
					onFailure(statusCode, headers, responseBody, e);
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ToTaskActivity.this, "获取我下派的任务超时", Toast.LENGTH_SHORT).show();
			if(RTPULL_STATUS==0){
				listview.onRefreshComplete();
			}else if (RTPULL_STATUS==1){
				// Undoes the increment from onLoad so the next load-more requests the same page.
				pageNo--;
				listview.onLoadComplete();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after both success and failure, closing the dialog made in onCreate.
			closeProgressDialog();
		}
		
	}
	
	class ToCancelMyTaskListHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String text = new String(responseBody);
			// Only the exact body "succ" or "error" is acted on; any other reply shows nothing.
			if("succ".equals(text)){
				// Takes the row out of cancel mode whether or not it still shows this task.
				View view = cancelTetIds.remove(currentCancelingTetId);
				for(Task task : tasks){
					if(task.getTid().equals(currentCancelingTetId)){
						task.setStatus(6);
						task.setStatusText("任务取消");
						// Compares by reference, so only a row still bound to this exact task is
						// redrawn; a recycled row showing another task is left alone.
						if(view!=null&&view.getTag()==task){
							fling2Left(task, view);
						}
					}
				}
				Toast.makeText(ToTaskActivity.this, "取消成功，请下拉刷新", Toast.LENGTH_SHORT).show();
			}else if("error".equals(text)){
				Toast.makeText(ToTaskActivity.this, "取消任务失败或超时", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ToTaskActivity.this, "取消任务超时", Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
