/*
 * Shows one mailbox letter fetched from the server, and serves as the base for the deal, reward
 * and record screens, which set contentView, titleName and child before calling onCreate. When
 * child is false, onCreate reads the "id" extra, wires the four action areas and registers
 * MailBoxMainBroadcast. It then posts to mailboxinfo, and MailDetailHandler parses the JSON into
 * box and calls loadData to fill the views and hide actions. Child screens instead receive box as
 * the "box" extra and call loadData themselves. After a child submits, its broadcast updates this
 * screen's reward text, status or areas without a refetch.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.TbMailBox;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信件详情页面
 */
public class ManagerMailBoxDetailActivity extends BaseActivity{
	
	/**
	 * Layout inflated by onCreate. Subclasses assign it before calling super.onCreate, so the same
	 * setup runs with their own layout.
	 */
	protected int contentView = R.layout.manager_mail_detail_main;
	
	protected String titleName = "信件详情";
	
	/**
	 * When true, onCreate skips init, the receiver and the fetch, so only the shared views from
	 * initBase are bound.
	 */
	protected boolean child = false;
	
	private String uid;
	
	protected TbMailBox box;
	
	/**
	 * Set only when child is false, which is why onDestroy checks it for null before
	 * unregistering.
	 */
	private	MailBoxMainBroadcast receiver;
	
	/**
	 * Bound only by init, so they stay null in child screens. loadData null-checks them before
	 * hiding.
	 */
	private RelativeLayout clArea, jlArea, cljlArea, xpArea;
	
	protected SmartImageView icon;
	
	protected TextView title;
	
	protected TextView teName;
	
	protected TextView addate;
	
	protected TextView status;
	
	protected TextView sort;
	
	protected TextView background;
	
	protected TextView content;
	
	protected LinearLayout jiangliLinear;
	
	protected TextView jiangli;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(contentView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar(titleName);
		initBase();
		if(!child) {
			String id = getIntent().getStringExtra("id");
			init();
			receiver = new MailBoxMainBroadcast();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norvevia.zdzf.MANANGER_MAILBOX_DETAIL");
			registerReceiver(receiver, filter);
			// The dialog is closed in MailDetailHandler.onFinish once the request ends.
			createProgressDialog();
			getMail(id);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 初始化基本控件
	 */
	protected void initBase() {
		// loadData writes to most of these without null checks, so each layout that calls loadData
		// needs these ids.
		icon = (SmartImageView) findViewById(R.id.mailbox_detail_icon);
		title = (TextView) findViewById(R.id.mailbox_detail_title);
		teName = (TextView) findViewById(R.id.mailbox_detail_teName);
		addate = (TextView) findViewById(R.id.mailbox_detail_addate);
		status = (TextView) findViewById(R.id.mailbox_detail_status);
		sort = (TextView) findViewById(R.id.mailbox_detail_sort);
		background = (TextView) findViewById(R.id.mailbox_detail_bg);
		content = (TextView) findViewById(R.id.mailbox_detail_content);
		jiangliLinear = (LinearLayout) findViewById(R.id.mailbox_detail_jiangli_linear);
		jiangli = (TextView) findViewById(R.id.mailbox_detail_jiangli);
	}
	
	/**
	 * 初始化控件
	 */
	private void init() {
		jlArea = (RelativeLayout) findViewById(R.id.mailbox_detailmain_jl_area);
		xpArea = (RelativeLayout) findViewById(R.id.mailbox_detailmain_xp_area);
		clArea = (RelativeLayout) findViewById(R.id.mailbox_detailmain_cl_area);
		cljlArea = (RelativeLayout) findViewById(R.id.mailbox_detailmain_cljl_area);
		jlArea.setOnClickListener(this);
		xpArea.setOnClickListener(this);
		clArea.setOnClickListener(this);
		cljlArea.setOnClickListener(this);
	}
	
	/**
	 * 加载详情
	 */
	protected void loadData() {
		// box is null until MailDetailHandler fills it, or in a child screen started without the
		// "box" extra. In both cases nothing is shown.
		if(box != null) {
			icon.setImageUrl("http://app.example/upload/" + box.getEmp().getTePic());
			title.setText(box.getTitle());
			teName.setText(box.getEmp().getTeName());
			addate.setText(box.getCreatedOn());
			status.setText(getStatus(box.getStatus()));
			sort.setText(getMailType(box.getMailType()));
			background.setText(box.getBackground());
			content.setText(box.getContent());
			// A non-empty assess is displayed as the reward text, and the reward area is hidden.
			if(!TextUtils.isEmpty(box.getAssess())) {
				jiangliLinear.setVisibility(View.VISIBLE);
				jiangli.setText(box.getAssess());
				if(jlArea != null) {
					jlArea.setVisibility(View.GONE);
				}
			}
			// canDeal "0" hides every action area except the records area (cljlArea), which is
			// never hidden here. Example: canDeal "1", status "2", haveXp "0" hides only clArea.
			if("0".equals(box.getCanDeal()) && jlArea != null) {
				jlArea.setVisibility(View.GONE);
			}
			// Status "2" is the code getStatus shows as 已处理, the same label the receiver uses to
			// hide clArea.
			if(("0".equals(box.getCanDeal()) || "2".equals(box.getStatus())) && clArea != null) {
				clArea.setVisibility(View.GONE);
			}
			if(("0".equals(box.getCanDeal()) || (box.getHaveXp() != null && Integer.parseInt(box.getHaveXp()) > 0)) && xpArea != null) {
				xpArea.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 获取状态
	 */
	private String getStatus(String status) {
		// Maps status codes 0–3 to labels, e.g. "3" to 暂不处理. Empty, non-digit or other codes such
		// as "7" give "".
		if(!TextUtils.isEmpty(status) && status.matches("\\d+")) {
			int s = Integer.parseInt(status);
			switch(s) {
			case 0:
				return "未处理";
			case 1:
				return "处理中";
			case 2:
				return "已处理";
			case 3:
				return "暂不处理";
			default:
				break;
			}
		}
		return "";
	}
	
	/**
	 * 获取邮件类型
	 */
	private String getMailType(String sort) {
		// Maps type codes 1–4 to labels, e.g. "2" to 员工成长. "0", empty or non-digit input gives "".
		if(!TextUtils.isEmpty(sort) && sort.matches("\\d+")) {
			int s = Integer.parseInt(sort);
			switch(s) {
			case 1:
				return "公司管理";
			case 2:
				return "员工成长";
			case 3:
				return "投诉建议";
			case 4:
				return "其他";
			default:
				break;
			}
		}
		return "";
	}
	
	/**
	 * 获取信件
	 */
	private void getMail(String id) {
		uid = getLoginInfo("teId");
		// Both the letter id and the logged-in teId must be all digits. Otherwise no request is
		// sent and loadData never runs.
		if(id != null && id.matches("\\d+") && uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("id", id);
			client.post("http://app.example/interface/mailboxinfo", params, new MailDetailHandler());
		}
	}
	
	/**
	 * Each area opens its child screen with the current box. Before the response arrives, box is
	 * still null.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if(v == jlArea) {
			Intent intent = new Intent(this, ManagerMailBoxDetailJlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("box", box);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v == clArea) {
			Intent intent = new Intent(this, ManagerMailBoxDetailDealActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("box", box);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v == cljlArea) {
			Intent intent = new Intent(this, ManagerMailBoxDetailListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("box", box);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v == xpArea) {
			Intent intent = new Intent(this, ManagerMailBoxDetailXpActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("box", box);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * 信件获取Handler
	 *
	 */
	class MailDetailHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// new String(byte[]) decodes with the platform default charset.
			String text = new String(responseBody);
			if(!TextUtils.isEmpty(text)) {
				try {
					JSONObject obj = new JSONObject(text);
					// The employee is a nested JSON object read from the "emp" value. A
					// JSONException here or below is caught, leaving box unchanged and loadData
					// uncalled.
					String emp = JsonUtil.findByKey(obj, "emp");
					JSONObject obje = new JSONObject(emp);
					Employee e = new Employee(null, JsonUtil.findByKey(obje, "teName"), 
							JsonUtil.findByKey(obje, "tePic"));
					box = new TbMailBox(JsonUtil.findByKey(obj, "id"), JsonUtil.findByKey(obj, "title"),
							JsonUtil.findByKey(obj, "mailType"), JsonUtil.findByKey(obj, "background"),
							JsonUtil.findByKey(obj, "content"), JsonUtil.findByKey(obj, "accessories"),
							JsonUtil.findByKey(obj, "empId"), JsonUtil.findByKey(obj, "receiveId"),
							JsonUtil.findByKey(obj, "dealContent"), JsonUtil.findByKey(obj, "assess"),
							JsonUtil.findByKey(obj, "status"), JsonUtil.findByKey(obj, "statusText"),
							JsonUtil.findByKey(obj, "createdOn"), e, null, JsonUtil.findByKey(obj, "canDeal"),
							JsonUtil.findByKey(obj, "haveXp"));
					loadData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Called for any failed request; the same message is shown whatever the cause.
			Toast.makeText(ManagerMailBoxDetailActivity.this, "获取邮件超时", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish follows both success and failure, so the progress dialog opened in onCreate
			// is closed either way.
			closeProgressDialog();
		}
	}
	
	/**
	 * 信件详情页广播
	 *
	 */
	public class MailBoxMainBroadcast extends BroadcastReceiver {

		/**
		 * Receives updates sent by the child screens, selected by the "key" extra. "jl" is also
		 * stored on box, so screens opened later carry the reward. "deal" hides clArea only for
		 * 已处理 but always shows the new label.
		 */
		public void onReceive(Context context, Intent intent) {
			String key = intent.getStringExtra("key");
			String value = intent.getStringExtra("value");
			if("jl".equals(key) && !TextUtils.isEmpty(value)) {
				jiangliLinear.setVisibility(View.VISIBLE);
				jiangli.setText(value);
				if(box != null) {
					box.setAssess(value);
				}
				if(jlArea != null) {
					jlArea.setVisibility(View.GONE);
				}
			}else if("deal".equals(key)) {
				if("已处理".equals(value)) {
					clArea.setVisibility(View.GONE);
				}
				status.setText(value);
			}else if("xp".equals(key)) {
				xpArea.setVisibility(View.GONE);
			}
		}
		
	}
	
}
