package com.norvevia.zdzf.workmate;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.norvevia.zdzf.BaseActivity;
import com.norvevia.zdzf.R;
import com.norvevia.zdzf.constant.Constant;
import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.util.JsonUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择同事：确定后把选中的同事（JSON数组）以调用者给出的广播名发回
 */
public class WorkmateActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextWatcher {
	private EditText filterEdit;
	private ListView listView;
	private Button submit;
	private WorkmateAdapter adapter;
	private String broadcastName;
	// 0为单选，不传为多选
	private boolean multiSelect;
	// 全部同事
	private List<Employee> workmates = new ArrayList<Employee>();
	// 按搜索条件显示的同事
	private List<Employee> shown = new ArrayList<Employee>();
	// 选中的同事
	private List<Employee> chosen = new ArrayList<Employee>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.workmate);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("选择同事");

		Intent intent = getIntent();
		broadcastName = intent.getStringExtra("broadcast_name");
		multiSelect = intent.getIntExtra("multiSelect", 1) != 0;

		filterEdit = (EditText) findViewById(R.id.filter_edit);
		filterEdit.addTextChangedListener(this);
		listView = (ListView) findViewById(R.id.country_lvcountry);
		adapter = new WorkmateAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		submit = (Button) findViewById(R.id.workmate_submit);
		submit.setOnClickListener(this);

		loadWorkmates();
	}

	/**
	 * 获取所有同事
	 */
	private void loadWorkmates() {
		String uid = getLoginInfo("teId");
		if (uid != null && uid.matches("\\d+")) {
			createProgressDialog();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			client.post("http://www.app-server.example" + Constant.GET_ALL_WORKMATES, params, new WorkmatesHandler());
		}
	}

	/**
	 * 按输入的姓名筛选
	 */
	private void filter() {
		String text = filterEdit.getText().toString().trim();
		shown.clear();
		for (Employee e : workmates) {
			if (TextUtils.isEmpty(text) || (e.getTeName() != null && e.getTeName().contains(text))) {
				shown.add(e);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Employee e = shown.get(position);
		if (chosen.contains(e)) {
			chosen.remove(e);
		} else {
			if (!multiSelect) {
				chosen.clear();
			}
			chosen.add(e);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == submit) {
			submit();
		}
	}

	/**
	 * 把选中的同事广播给调用的界面
	 */
	private void submit() {
		if (chosen.isEmpty()) {
			Toast.makeText(this, "请选择同事", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray array = new JSONArray();
		try {
			for (Employee e : chosen) {
				JSONObject obj = new JSONObject();
				obj.put("teId", e.getTeId());
				obj.put("teName", e.getTeName());
				obj.put("tePic", e.getTePic());
				array.put(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(broadcastName);
		intent.putExtra("cc", array.toString());
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		filter();
	}

	class WorkmatesHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String text = new String(responseBody);
			try {
				JSONArray array = new JSONArray(text);
				workmates.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					workmates.add(new Employee(JsonUtil.findByKey(obj, "teId"), JsonUtil.findByKey(obj, "teName"),
							JsonUtil.findByKey(obj, "tePic")));
				}
				filter();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(WorkmateActivity.this, "获取同事列表超时", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			closeProgressDialog();
		}
	}

	class WorkmateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.workmate_item, parent, false);
			}
			Employee e = shown.get(position);
			SmartImageView pic = (SmartImageView) convertView.findViewById(R.id.workmate_pic);
			TextView name = (TextView) convertView.findViewById(R.id.workmate_name);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.workmate_check);
			if (TextUtils.isEmpty(e.getTePic())) {
				pic.setImageResource(R.drawable.noface);
			} else {
				pic.setImageUrl("http://www.app-server.example/upload/" + e.getTePic());
			}
			name.setText(e.getTeName());
			check.setChecked(chosen.contains(e));
			return convertView;
		}
	}
}
