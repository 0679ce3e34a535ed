/*
 * Registers a new account from a password pair, a phone number or email used as the login name, a
 * sex choice and a company name. Each edit of the company field posts its text to a lookup
 * service, and CpNameHandler refills cpNames, which feeds that field's suggestion list. onClick
 * checks the form in a fixed order and stops at the first problem with a toast, so only a complete
 * form reaches submit. After a successful registration, RegHandler saves the login name,
 * broadcasts it and closes the screen.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistAcitvity extends BaseActivity
{

	/**
	 * Created on the first lookup response and reused after that; it wraps cpNames directly, so
	 * list changes only need notifyDataSetChanged.
	 */
	public ArrayAdapter<String> aAdapter;
	private EditText password;
	private EditText repwd;
	private EditText mobphone;
	private RadioGroup sex;
	private Button submit;
	private List<String> cpNames;
	private AutoCompleteTextView cpName;
	/**
	 * Set in onClick before submit runs and read again by submit and RegHandler, so it holds the
	 * phone or email of the latest submission.
	 */
	private String teLoginName;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.regist);			
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("注册");
		
		init();
	}
	
	private void init()
	{
		password = (EditText)findViewById(R.id.regist_password);
		repwd = (EditText)findViewById(R.id.regist_repwd);
		mobphone = (EditText)findViewById(R.id.regist_mobphone);
		sex = (RadioGroup)findViewById(R.id.regist_sex_group);
		submit = (Button)findViewById(R.id.regist_submit);
		
		submit.setOnClickListener(this);
		
		cpNames = new ArrayList<String>();
		cpName = (AutoCompleteTextView)findViewById(R.id.regist_cpname);
		cpName.addTextChangedListener(new TextWatcher()
		{	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
				String newText = s.toString();
				// Every change to the field text sends a new lookup request.
				getCpName(newText);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	
	private void getCpName(String newText)
	{
		// Clearing the field sends no request and leaves the last suggestions in place.
		if(!TextUtils.isEmpty(newText))
		{
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("cpName", newText);
			
			client.post("http://www.workhub.example/reg/checkcpname", params, new CpNameHandler());
		}
	}
	@Override
	public void onClick(View v)
	{
		// The click goes to BaseActivity's onClick before the submit check.
		super.onClick(v);
		if(v == submit)
		{
			String pwd = password.getText().toString();
			String repass = repwd.getText().toString();
			String tePhone = mobphone.getText().toString();
			teLoginName = tePhone;
			String cpname = cpName.getText().toString();
			
			// Checks run in this order and only the first failing one shows its toast. The login
			// field must be 11 digits starting with 1, such as 13800000000, or must pass
			// StringUtil.checkEmail.
			if(TextUtils.isEmpty(pwd))
				Toast.makeText(RegistAcitvity.this, "请填写密码", Toast.LENGTH_SHORT).show();
			else if(TextUtils.isEmpty(repass))
				Toast.makeText(RegistAcitvity.this, "请填写确认密码", Toast.LENGTH_SHORT).show();
			else if(!pwd.equals(repass))
				Toast.makeText(RegistAcitvity.this, "两次密码输入不匹配", Toast.LENGTH_SHORT).show();
			else if(TextUtils.isEmpty(tePhone))
				Toast.makeText(RegistAcitvity.this, "请填写手机号或邮箱", Toast.LENGTH_SHORT).show();
			else if(!(tePhone.matches("1\\d{10}") || StringUtil.checkEmail(tePhone)))
			{
				Toast.makeText(RegistAcitvity.this, "请填写正确的手机号或邮箱", Toast.LENGTH_SHORT).show();
			}
			else if(TextUtils.isEmpty(cpname))
			{
				Toast.makeText(RegistAcitvity.this, "请填写公司名称", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The phone or email text is passed as both teName and tePhone.
				submit(tePhone, pwd, tePhone, cpname);
			}
		}
	}
	
	private void submit(String teName, String pwd, String tePhone, String cpname)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("teName", teName);
		params.add("teLoginName", teLoginName);
		params.add("pwd", pwd);
		params.add("tePhone", tePhone);
		// The checked radio's label decides the sex code: 男 sends 1, 女 sends 0, and any other
		// label leaves teSex out.
		RadioButton radioSex = (RadioButton)findViewById(sex.getCheckedRadioButtonId());
		String t = radioSex.getText().toString();
		if(t.equals("男"))		
			params.add("teSex", "1");
		else if(t.equals("女"))
			params.add("teSex", "0");
		params.add("cpName", cpname);
		
		client.post("https://www.workhub.example/interface/regist", params, new RegHandler());
	}
	
	class RegHandler extends AsyncHttpResponseHandler
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody)
		{
			String result = new String(responseBody);
			if(!TextUtils.isEmpty(result))
			{
				// The body is a plain word. succ means success and error an unspecified failure;
				// any other text is shown as is, and an empty body shows nothing.
				if("succ".equals(result))
				{
					// The login name is written to lln.dat in the app's files directory. It is
					// then broadcast under the LOGIN_USERNAME action in a text extra, so a
					// listening screen can pick it up before this one closes.
					FileUtil.saveFile(getFilesDir(), "lln.dat", teLoginName);
					Toast.makeText(RegistAcitvity.this, "注册成功，现在你可以登录了", Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent("com.norvevia.zdzf.LOGIN_USERNAME");
					intent.putExtra("text", teLoginName);
					sendBroadcast(intent);
					finish();
				}
				else if("error".equals(result))
					Toast.makeText(RegistAcitvity.this, "未知错误", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(RegistAcitvity.this, result, Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error)
		{
			// Transport or HTTP errors show a generic retry message.
			Toast.makeText(RegistAcitvity.this, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	class CpNameHandler extends AsyncHttpResponseHandler
	{
		public CpNameHandler()
		{
			super();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String result = new String(responseBody);
			if(!TextUtils.isEmpty(result))
			{
				try
				{
					JSONArray array = new JSONArray(result);
					// The list is replaced, not merged, so the suggestions reflect only the latest
					// response, one entry per teoName value.
					cpNames.clear();
					for(int i = 0; i < array.length(); i ++)
					{
						JSONObject obj = array.getJSONObject(i);
						String name = JsonUtil.findByKey(obj, "teoName");
						
						cpNames.add(name);
					}
					if(null == aAdapter)
					{
						aAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.autocomplete_listview, cpNames);
						cpName.setAdapter(aAdapter);
					}else
						aAdapter.notifyDataSetChanged();
				} catch (JSONException e)
				{
					// A body that does not parse as an array leaves the previous suggestions
					// unchanged.
					e.printStackTrace();
				}
			}
				
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error)
		{
		}
		
	}
}
