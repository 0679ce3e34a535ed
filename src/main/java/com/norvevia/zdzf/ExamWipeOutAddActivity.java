/*
 * Provides the form for submitting an expense request: the expense item title, amount and remark
 * are posted with the user's id, and a "succ" reply closes the screen. Setup waits for the first
 * onWindowFocusChanged, because the popup width comes from the title field's measured width, which
 * exists only after layout; the initialized flag keeps this to a single run. Tapping the dropdown
 * image shows a PopupWindow listing fixed expense categories through an OptionsAdapter that is
 * given this activity's handler. A message with what 1 and an int "selIndex" copies that category
 * into the title and closes the popup.
 */
package com.norvevia.zdzf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 提交报销申请单
 */
public class ExamWipeOutAddActivity extends BaseActivity implements
		Callback {
	private EditText title;
	private EditText amount;
	private EditText remark;
	private Button submit;
	private ImageView image;
	private SmartImageView tepic;
	private TextView tename;
	private LinearLayout parent;
	/**
	 * Built once in initPopuWindow, and null until the window first gains focus.
	 */
	private PopupWindow selectPopupWindow = null;
	/**
	 * Taken from the title field so the dropdown is as wide as that field.
	 */
	private int pwidth;
	private OptionsAdapter optionsAdapter = null;
	/**
	 * The category list that handleMessage indexes by selIndex.
	 */
	private ArrayList<String> datas = new ArrayList<String>();

	private ListView listView = null;

	private Handler handler;
	
	private boolean initialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam_wipeout_add);
		// 设置标题
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		// The views are not bound here; init runs from initWedget on first focus, so the fields
		// stay null until then.
		setTitleBar("报销申请");
	}

	private void init() {
		tepic = (SmartImageView) findViewById(R.id.tepic);
		tename = (TextView) findViewById(R.id.tename);
		parent = (LinearLayout) findViewById(R.id.line2);
		title = (EditText) findViewById(R.id.title);
		image = (ImageView) findViewById(R.id.btn_select);
		amount = (EditText) findViewById(R.id.amount);
		remark = (EditText) findViewById(R.id.wipeout_remark);

		submit = (Button) findViewById(R.id.wipeout_add_submit);
		// The avatar URL is the upload path followed by the stored picture name from the login
		// info.
		tepic.setImageUrl("http://www.office-portal.example/upload/"+ getLoginInfo("tePic"));
		tename.setText(getLoginInfo("teName"));
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == submit) {
			String titleStr = title.getText().toString();// 用款项目
			// Only the title is required; amount and remark are sent as entered, even when empty.
			if (TextUtils.isEmpty(titleStr)) {
				Toast.makeText(ExamWipeOutAddActivity.this, "请填写用款项目",
						Toast.LENGTH_SHORT).show();
			} else {
				String amountStr = amount.getText().toString();// 申请金额
				String remarkStr = remark.getText().toString();// 申请备注
				String uid = getLoginInfo("teId");
				// A login id that is not all digits sends nothing and shows no message.
				if (uid != null && uid.matches("\\d+")) {
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					params.put("title", titleStr);
					params.put("amount", amountStr);
					params.put("remark", remarkStr);
					client.post("http://www.office-portal.example/interface/exam/addwipeout",
							params, new AddWipeOutHandler());
				}
			}
		}
	}

	class AddWipeOutHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String s = new String(responseBody);
			// Only the exact body "succ" counts as success, and any other reply shows a failure
			// toast and keeps the form open.
			if ("succ".equals(s)) {
				Toast.makeText(ExamWipeOutAddActivity.this, "申请成功！",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ExamWipeOutAddActivity.this, "发布失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable e) {
			Toast.makeText(ExamWipeOutAddActivity.this, "提交超时",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The body runs once because the flag is set right after it, so later focus changes skip
		// setup.
		while (!initialized) {
			initWedget();
			initialized = true;
		}
	}

	private void initWedget() {
		handler = new Handler(this);
		// init has to run before getWidth, because it is what assigns the title field.
		init();
		pwidth = title.getWidth();
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(initialized) {
					popupWindwShowing();
				}
			}
		});
		initPopuWindow();
	}

	private void initDatas() {
		datas.clear();
		datas.add("差旅费");
		datas.add("办公用品费");
		datas.add("电话费");
		datas.add("招待费");
		datas.add("日常开支");
		datas.add("其他");
	}

	private void initPopuWindow() {
		initDatas();
		View optionsView = this.getLayoutInflater().inflate(
				R.layout.options, null);
		listView = (ListView) optionsView.findViewById(R.id.options_list);
		optionsAdapter = new OptionsAdapter(ExamWipeOutAddActivity.this,
				handler, datas);
		listView.setAdapter(optionsAdapter);
		// The popup is focusable, and the background drawable is what lets an outside touch
		// dismiss it.
		selectPopupWindow = new PopupWindow(optionsView, pwidth,
				LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());

	}

	public void popupWindwShowing() {
		// The popup is anchored below the parent row, shifted right by the title's left edge and 3
		// pixels up.
		selectPopupWindow.showAsDropDown(parent, title.getLeft(), -3);
	}

	public void dismiss() {
		selectPopupWindow.dismiss();
	}

	@Override
	public boolean handleMessage(Message message) {
		Bundle data = message.getData();
		switch (message.what) {
		case 1:
			// selIndex indexes datas, so 2 fills the title with the third category added in
			// initDatas.
			int selIndex = data.getInt("selIndex");
			title.setText(datas.get(selIndex));
			dismiss();
			break;
		}
		// Returning false lets the Handler's own handleMessage run after this one as well.
		return false;
	}
}
