/*
 * Lets the logged-in user submit an office-supplies request with a title and an optional remark.
 * init fills the header from stored login info and hooks the submit button. onClick checks the
 * input and posts it to addgoods. AddExamGoodsHandler reports the result and closes the screen on
 * success.
 */
package com.norvevia.zdzf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

public class ExamGoodsAddActivity extends BaseActivity {
  
	private SmartImageView tepic;
	private TextView tename;
	private EditText title;
	private EditText remark;
	private Button submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.exam_goods_add);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("办公用品申请");
		init();
	}

	private void init() {
		tepic=(SmartImageView) findViewById(R.id.tepic);
		tename=(TextView) findViewById(R.id.tename);
		title=(EditText) findViewById(R.id.goods_title);
		remark=(EditText) findViewById(R.id.goods_remark);
		submit=(Button) findViewById(R.id.goods_add_submit);
		// The picture URL is the upload path followed by the stored tePic value.
		tepic.setImageUrl("http://office.example/upload/"+getLoginInfo("tePic"));
		tename.setText(getLoginInfo("teName"));
		submit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if(view==submit){
			String titleStr=title.getText().toString();
			// An empty title stops the submit with a prompt; an empty remark is still sent.
			if(TextUtils.isEmpty(titleStr)){
				Toast.makeText(ExamGoodsAddActivity.this, "请填写申请项目", Toast.LENGTH_SHORT).show();
			}else{
				String remarkStr=remark.getText().toString();
				String uid = getLoginInfo("teId");
				// The request goes out only when teId is all digits; a null or non-numeric id
				// makes the tap do nothing and show no message.
				if (uid != null && uid.matches("\\d+")) {
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("uid", uid);
					params.put("title", titleStr);
					params.put("remark",remarkStr);
					String url = "http://office.example/interface/exam/addgoods";
					client.post(url, params, new AddExamGoodsHandler());
				}
			}
		}
	}
	
	class AddExamGoodsHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			String content = new String(responseBody);
			// Only the exact body "succ" counts as success; any other body, including an empty
			// one, shows the failure toast and keeps the form open.
			if("succ".equals(content)){
				Toast.makeText(ExamGoodsAddActivity.this, "申请成功！", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(ExamGoodsAddActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody, Throwable error) {
			// Any network or HTTP failure shows the timeout message, whatever the cause.
			Toast.makeText(ExamGoodsAddActivity.this, "提交超时", Toast.LENGTH_SHORT).show();
		}
	}
}
