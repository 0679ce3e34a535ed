/*
 * Shows the manager's mailbox as a paged list and supports pull-to-refresh, load-more,
 * swipe-to-delete and opening a letter's detail. loadMails posts the current pageNo, and
 * MailBoxListHandler either replaces the list (page 1) or appends to it before refreshing the
 * adapter. RTPULL_STATUS records which gesture started the request, so the handler ends the
 * matching list animation. Each row's touch listener stores the row in boxView before passing the
 * event to the GestureDetector. This lets onFling know which row to switch into or out of delete
 * mode. delIds maps mail ids to rows in delete mode, and currentdelingId carries the id from
 * delMail to DelMailListHandler.
 */
package com.norvevia.zdzf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.TbMailBox;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerMailBoxListActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	private AutoListView listview;
	private List<TbMailBox> mails;
	private GestureDetector detector;
	private View boxView;
	private ImageView right;
	private MailBoxAdapter adapter;
	/**
	 * One-based page number; on failure a load-more rolls it back, so a retry asks for the same
	 * page.
	 */
	private Integer pageNo = 1;
	/**
	 * Holds only rows currently in delete mode, keyed by mail id; fling2Left removes entries.
	 */
	private HashMap<String, View> delIds;
	private String currentdelingId;
	/**
	 * 0 means refresh and 1 means load-more; as an int it starts at 0, so the first load is
	 * handled as a refresh.
	 */
	private int RTPULL_STATUS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.manager_mail_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		setTitleBar("总经理信箱");
		listview = (AutoListView) findViewById(R.id.mailbox_listview);
		mails = new ArrayList<TbMailBox>();
		adapter = new MailBoxAdapter();
		listview.setAdapter(adapter);
		detector = new GestureDetector(this);

		delIds = new HashMap<String, View>();

        // The dialog is closed in MailBoxListHandler.onFinish after each list request.
        createProgressDialog();
        
		loadMails();

		loadRefresh();

	}

	public void loadMails() {
		String uid = getLoginInfo("teId");
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("pageNo", pageNo + "");
			client.post("http://www.company.example/interface/mailist", params, new MailBoxListHandler());
		}
	}

	private void loadRefresh() {
		listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the handler clear the list before adding rows.
				pageNo = 1;
				RTPULL_STATUS = 0;
				loadMails();
			}
		});

		listview.setOnLoadListener(new AutoListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// Incremented before the request; for example, page 2 becomes 3, and if that
				// request fails, onFailure sets it back to 2.
				pageNo++;
				RTPULL_STATUS = 1;
				loadMails();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The right-hand icon only has this listener while its row is in delete mode, and
		// fling2Right sets its tag to the mail id.
		if (v.getId() == R.id.mailbox_listview_item_right) {
			confirmDel(v.getTag().toString());
		}
		else if(v.getTag()!=null&&v.getTag() instanceof TbMailBox){
			TbMailBox box=(TbMailBox) v.getTag();
			Intent intent=new Intent(this,ManagerMailBoxDetailActivity.class);
			intent.putExtra("id", box.getId());
			startActivity(intent);
			
		}
			
			
		
	}

	private void confirmDel(final String id) {
		new AlertDialog.Builder(this).setTitle("删除邮件")
				.setMessage("是否删除该邮件？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delMail(id);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void delMail(String id) {
		// Only one pending delete is tracked; starting another before the reply arrives overwrites
		// this id.
		currentdelingId = id;
		String uid = getLoginInfo("teId");
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("id", id);
			client.post("http://www.company.example/interface/maildel", params, new DelMailListHandler());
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
		// A horizontal move of more than 20 pixels counts; for example, a swipe from x=100 to
		// x=150 puts the row into delete mode, and one from 150 to 100 takes it out. The event is
		// always consumed.
		if (e2.getX() - e1.getX() > 20) {
			if (boxView != null) {
				TbMailBox box = (TbMailBox) boxView.getTag();
				fling2Right(box, boxView);
			}
		} else if (e1.getX() - e2.getX() > 20) {
			if (boxView != null) {
				TbMailBox box = (TbMailBox) boxView.getTag();
				fling2Left(box, boxView);
			}
		}
		return true;
	}

	/**
	 * Puts a row into delete mode: a cancel icon, grey text and a desaturated avatar. The icon is
	 * made clickable for confirmDel and the row is recorded in delIds.
	 */
	private void fling2Right(TbMailBox box, View view) {

		right = (ImageView) view.findViewById(R.id.mailbox_listview_item_right);
		right.setImageResource(R.drawable.emotionstore_progresscancelbtn);

		TextView title = (TextView) view
				.findViewById(R.id.mailbox_listview_item_title);
		title.setTextColor(Color.GRAY);

		TextView status = (TextView) view
				.findViewById(R.id.mailbox_listview_item_status);
		status.setTextColor(Color.GRAY);

		SmartImageView sm = (SmartImageView) view
				.findViewById(R.id.mailbox_listview_item_icon);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns the avatar greyscale.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		sm.setColorFilter(filter);

		right.setTag(box.getId());
		right.setOnClickListener(this);
		delIds.put(box.getId(), view);
	}

	private void fling2Left(TbMailBox box, View view) {
		right = (ImageView) view.findViewById(R.id.mailbox_listview_item_right);
		right.setImageResource(R.drawable.calendar_title_next_month_arrow);
		// Removing the listener means taps on the icon no longer start a delete.
		right.setOnClickListener(null);

		TextView title = (TextView) view
				.findViewById(R.id.mailbox_listview_item_title);
		TextView status = (TextView) view
				.findViewById(R.id.mailbox_listview_item_status);
		title.setTextColor(Color.BLACK);
		// Status "2" keeps its grey colour, matching getView.
		if (!"2".equals(box.getStatus())) {
			status.setTextColor(Color.BLACK);
		}

		SmartImageView sm = (SmartImageView) view
				.findViewById(R.id.mailbox_listview_item_icon);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 1 is the identity matrix, which restores the avatar's colours.
		matrix.setSaturation(1);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		sm.setColorFilter(filter);
		delIds.remove(box.getId());
	}

	class MailBoxAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mails.size();
		}

		/**
		 * Rows carry their data through view tags instead, so getItem and getItemId are not used
		 * for lookup.
		 */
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
				view = getLayoutInflater().inflate(
						R.layout.manager_mail_list_item, null);
			} else {
				view = convertView;
			}
			SmartImageView icon = (SmartImageView) view
					.findViewById(R.id.mailbox_listview_item_icon);
			TextView title = (TextView) view
					.findViewById(R.id.mailbox_listview_item_title);
			TextView sender = (TextView) view
					.findViewById(R.id.mailbox_listview_item_sender);
			TextView receiver = (TextView) view
					.findViewById(R.id.mailbox_listview_item_receiver);
			TextView time = (TextView) view
					.findViewById(R.id.mailbox_listview_item_time);
			TextView status = (TextView) view
					.findViewById(R.id.mailbox_listview_item_status);

			TbMailBox box = mails.get(position);
			icon.setImageUrl("http://www.company.example/upload/" + box.getEmp().getTePic());

			title.setText(box.getTitle());
			sender.setText("发件人：" + box.getEmp().getTeName());
			receiver.setText("收件人：" + box.getReceiver().getTeName());
			time.setText("发送时间：" + box.getCreatedOn());
			status.setText(box.getStatusText());
			if ("2".equals(box.getStatus())) {
				status.setTextColor(Color.GRAY);
			} else {
				status.setTextColor(Color.BLACK);
			}

			// The tag is read by onClick, onFling and DelMailListHandler.
			view.setTag(box);
			view.setOnClickListener(ManagerMailBoxListActivity.this);
			// 复用的行只保留本邮件的左滑删除状态
			if (delIds.get(box.getId()) == view) {
				fling2Right(box, view);
			} else {
				fling2Left(box, view);
			}

			// Each bind attaches a listener that records the touched row before the detector can
			// call onFling.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boxView = v;
					return detector.onTouchEvent(event);
				}
			});

			return view;
		}
	}

	class MailBoxListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String temp = new String(responseBody);
			if (!TextUtils.isEmpty(temp)) {
				try {
					// The clear happens before parsing, so a malformed page-1 reply leaves the
					// list empty.
					if(pageNo==1){
						mails.clear();
					}

					JSONArray array = new JSONArray(temp);
					for (int i = 0; i < array.length(); i++) {
						JSONObject rowObj = array.getJSONObject(i);

						// emp and receiver are nested objects that are read back as strings and
						// parsed again; only names and the sender's picture are kept.
						String emp = JsonUtil.findByKey(rowObj, "emp");
						JSONObject empObj = new JSONObject(emp);
						Employee employee = new Employee(null,
								JsonUtil.findByKey(empObj, "teName"),
								JsonUtil.findByKey(empObj, "tePic"));

						String receiver = JsonUtil
								.findByKey(rowObj, "receiver");
						JSONObject receiverObj = new JSONObject(receiver);
						Employee receiverEmployee = new Employee(null,
								JsonUtil.findByKey(receiverObj, "teName"), null);

						TbMailBox box = new TbMailBox(JsonUtil.findByKey(
								rowObj, "id"), JsonUtil.findByKey(rowObj,
								"title"), JsonUtil.findByKey(rowObj, "mailType"),
								JsonUtil.findByKey(rowObj, "background"),
								JsonUtil.findByKey(rowObj, "content"),
								JsonUtil.findByKey(rowObj, "accessories"),
								JsonUtil.findByKey(rowObj, "empId"),
								JsonUtil.findByKey(rowObj, "receiveId"),
								JsonUtil.findByKey(rowObj, "dealContent"),
								null, JsonUtil.findByKey(rowObj, "status"),
								JsonUtil.findByKey(rowObj, "statusText"),
								JsonUtil.findByKey(rowObj, "createdOn"),
								employee, receiverEmployee, null, null);

						mails.add(box);
					}
					
					// Ends the refresh or load-more animation, whichever started this request.
					if (RTPULL_STATUS == 0) {
						listview.onRefreshComplete();// 顶部完成
					} else if (RTPULL_STATUS == 1) {
						listview.onLoadComplete();// 底部完成
					}

					listview.setResultSize(array.length());

					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxListActivity.this, "获取邮件列表超时",
					Toast.LENGTH_SHORT).show();
			if (RTPULL_STATUS == 0) {
				listview.onRefreshComplete();
			} else if (RTPULL_STATUS == 1) {
				// Undoes the increment made in onLoad, so the failed page is requested again next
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

	class DelMailListHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			if ("succ".equals(result)) {

				// The row is found through delIds, which fling2Right filled when the row entered
				// delete mode.
				View view = delIds.get(currentdelingId);
				TbMailBox box = (TbMailBox) view.getTag();
				// Removes only the first mail with a matching id.
				for (int i = 0; i < mails.size(); i++) {
					if (currentdelingId.equals(mails.get(i).getId())) {
						mails.remove(i);
						break;
					}
				}

				// Resets the row's look and drops its delIds entry before the view is reused for
				// another mail.
				fling2Left(box, view);

				adapter.notifyDataSetChanged();

				Toast.makeText(ManagerMailBoxListActivity.this, "删除成功",
						Toast.LENGTH_SHORT).show();
			} else if ("error".equals(result)) {

				Toast.makeText(ManagerMailBoxListActivity.this, "删除失败或超时",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(ManagerMailBoxListActivity.this, "删除超时",
					Toast.LENGTH_SHORT).show();
		}
	}
}
