/*
 * Shows one work log with its date, description, viewer avatars and task list, and lets a
 * horizontal swipe step to a neighbouring log. onCreate takes the numeric log id from the
 * launching intent and posts it to the server, and a swipe posts the same id plus a direction.
 * TaskDetailHandler either gets a bare number, which is another log's id, and relaunches this
 * activity on it, or gets the log as JSON and fills the views and taskList, which
 * TaskDetailAdapter renders. The progress dialog created in onCreate closes when each request
 * finishes.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Task;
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

public class MyTasklistDetailActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener
{
	private ScrollView detail;
	private GestureDetector detector;
	/**
	 * Numeric part of the log id, sent as the wid parameter of every request; it stays null when
	 * the extra does not match work<digits>.
	 */
	private String wid;
	private TextView date;
	private TextView desc;
	private LinearLayout icons;
	private ListView tasksView;
	private TaskDetailAdapter adapter;
	/**
	 * Backing list for TaskDetailAdapter; only TaskDetailHandler fills it, and it is appended to,
	 * never cleared.
	 */
	private List<Task> taskList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.my_tasklist_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("日志详情");
		
		// id has the form "work<number>"; keep only the number
		Intent intent = getIntent();
		String id = intent.getExtras().getString("id");
		if(!TextUtils.isEmpty(id) && id.matches("work\\d+"))
		{
			// For example "work42" yields "42", because substring from index 4 drops the
			// four-letter prefix.
			wid = id.substring(4, id.length());
		}
		
		detail = (ScrollView)findViewById(R.id.my_tasklist_detail);
		date = (TextView)findViewById(R.id.my_tasklist_detail_date);
		icons = (LinearLayout)findViewById(R.id.my_tasklist_detail_icon);
		tasksView = (ListView)findViewById(R.id.my_tasklist_detail_listview);
		desc = (TextView)findViewById(R.id.my_tasklist_detail_desc);
		
		taskList =new ArrayList<Task>();
		// Receives the touch events forwarded by onTouch and reports flings back to onFling.
		detector = new GestureDetector(this);
		
		detail.setOnClickListener(this);
		// Touches on the scroll view go to the gesture detector, so a swipe anywhere on the page
		// can change the log.
		detail.setOnTouchListener(this);
		
		// TaskDetailHandler.onFinish closes this dialog after success or failure.
		createProgressDialog();
		// A null type leaves out the type parameter, so the first request sends only wid.
		getPreNextOne(null);
	}

	@Override
	public void onClick(View v)
	{
		if(v == back || v == backT)
			finish();
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
	{
		// A fling counts when it moves more than 100 px sideways and less than 100 px vertically.
		// For example, x going from 300 to 450 with 20 px of vertical drift gives 150 > 100, so
		// type 0 is sent. Short or diagonal flings send nothing.
		if (e2.getX() - e1.getX() > 100 && Math.abs(e2.getY()-e1.getY()) < 100)   
		{
            // 从左向右滑  
			getPreNextOne(0);
        }   
        else if (e1.getX() - e2.getX() > 100 && Math.abs(e2.getY()-e1.getY()) < 100) 
        {
            // 从右向左滑 
        	getPreNextOne(1);
        }
		// Returning true reports the fling as handled whether or not it sent a request.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{	
		// Whatever the detector consumes is reported back to the touched view as handled.
		return detector.onTouchEvent(event);
	}

	private void getPreNextOne(Integer type)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("wid", wid);
		// The type is sent as text: "0" for a left-to-right swipe, "1" for right-to-left.
		if(null != type)
			params.put("type", type + "");
		
		client.post("http://www.workhub.example/interface/getwork", params, new TaskDetailHandler());
	}
	
	class TaskDetailHandler extends AsyncHttpResponseHandler
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String result = new String(responseBody);
			if(!TextUtils.isEmpty(result))
			{
				// An all-digit body is another log's id. The activity relaunches itself with
				// "work" plus that id, which onCreate parses back to the number, and finishes the
				// current screen.
				if(result.matches("\\d+"))
				{
					Intent intent = new Intent(MyTasklistDetailActivity.this, MyTasklistDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", "work" + result);
					intent.putExtras(bundle);
					startActivity(intent);
					
					finish();
				}
				else
				{
					try
					{
						JSONObject obj = new JSONObject(result);
						String wtime = JsonUtil.findByKey(obj, "tewAdddate");
						String lookpersons = JsonUtil.findByKey(obj, "lookPersonPics");
						String wContent = JsonUtil.findByKey(obj, "tewDesp");
						String ttasks = JsonUtil.findByKey(obj, "tasks");
						
						date.setText(wtime);
						desc.setText(wContent);
						
						// With no viewers the avatar row is hidden.
						if(TextUtils.isEmpty(lookpersons))
							icons.setVisibility(View.GONE);
						else
						{
							// Avatar names are separated by semicolons and empty pieces are
							// skipped, so "a.png;;b.png;" adds two icons, each loaded from the
							// upload path.
							String[] pics = lookpersons.split(";");
							for (int i = 0; i < pics.length; i++)
							{
								if(!TextUtils.isEmpty(pics[i]))
								{
									View iconview = LayoutInflater.from(MyTasklistDetailActivity.this).inflate(R.layout.my_tasklist_icon, null);
									SmartImageView siv = (SmartImageView)iconview.findViewById(R.id.my_tasklist_icon);
									siv.setImageUrl("http://www.workhub.example/upload/" + pics[i]);
									icons.addView(iconview);
								}
							}
						}
						if(!TextUtils.isEmpty(ttasks))
						{
							
							JSONArray array = new JSONArray(ttasks);
							for(int i = 0; i < array.length(); i ++)
							{
								JSONObject task = array.getJSONObject(i);
								String ttitle = JsonUtil.findByKey(task, "tetName");
								String tstatus = JsonUtil.findByKey(task, "tetStatus");
								String tresult = JsonUtil.findByKey(task, "tetResultDesp");
								String descp = JsonUtil.findByKey(task, "tetDesp");
								
								// Only title, status, result and description are filled; the other
								// Task fields stay null.
								Task t = new Task(null, null, null, ttitle, Integer.valueOf(tstatus), tresult, null, descp, null, null, null, null);
								taskList.add(t);
							}
							
							// The adapter is attached after every task is parsed; when the tasks
							// field is empty no adapter is set.
							adapter = new TaskDetailAdapter();
							tasksView.setAdapter(adapter);
						}
						
						
					} catch (JSONException e)
					{
						// A malformed body keeps whatever views were set before the exception and
						// shows a failure toast.
						e.printStackTrace();
						Toast.makeText(MyTasklistDetailActivity.this, "获取日志失败", Toast.LENGTH_SHORT).show();
					}
				}		
			}
			else
			{
				// An empty body means no log was returned.
				Toast.makeText(MyTasklistDetailActivity.this, "日志不存在", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error)
		{
		}

		@Override
		public void onFinish()
		{
			super.onFinish();
			
			// onFinish follows both success and failure, so the dialog closes either way.
			closeProgressDialog();
		}
		
	}
	
	/**
	 * Renders taskList as one row per task and reuses convertView when one is given.
	 */
	class TaskDetailAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return taskList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			if(null == convertView)
			{
				view = getLayoutInflater().inflate(R.layout.my_tasklist_detail_item, null);
			}
			else
				view = convertView;
			
			TextView taskTitle = (TextView)view.findViewById(R.id.my_tasklist_detail_item_title);
			TextView taskStatus = (TextView)view.findViewById(R.id.my_tasklist_detail_item_status);
			TextView taskResult = (TextView)view.findViewById(R.id.my_tasklist_detail_item_resultdesp);
			
			Task task = taskList.get(position);
			String statusTxt = "";
			// Status codes 1 to 6 map to labels; any other code leaves only the prefix shown.
			switch(task.getStatus())
			{
				case 1:
					statusTxt = "已提交";
					break;
				case 2:
					statusTxt = "已完成";
					break;
				case 3:
					statusTxt = "已交付";
					break;
				case 4:
					statusTxt = "执行成功";
					break;
				case 5:
					statusTxt = "执行失败";
					break;
				case 6:
					statusTxt = "任务取消";
					break;
			}
			
			// The description replaces the title whenever it is non-empty.
			taskTitle.setText(TextUtils.isEmpty(task.getDesc())? task.getTitle() : task.getDesc());
			taskStatus.setText("状态：" + statusTxt);
			taskResult.setText(task.getResult());
			
			view.setTag(task);
			view.setOnClickListener(MyTasklistDetailActivity.this);
			// Rows forward touches to the gesture detector too, so a swipe that starts on the list
			// still changes the log.
			view.setOnTouchListener(MyTasklistDetailActivity.this);
			
			return view;
		}
		
	}
}
