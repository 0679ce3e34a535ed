/*
 * Builds a form for creating or editing a monthly or yearly target made of weighted detail rows,
 * each of which can carry position duties picked on another screen. Two structures stay in step:
 * contents holds the row views in display order, and details maps each row's key string to its
 * TargetDetail. That key is also the view tag, the suffix of every click tag and the "timestamp"
 * extra of broadcasts. Data comes from a "json" intent extra when editing, or for a new target
 * from a draft file that a background thread rewrites every three seconds. Submission checks
 * required fields, integer weights summing to 100 and duplicate duties across rows, then posts
 * form fields and closes on a "succ" reply.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Target;
import com.norvevia.zdzf.entity.TargetDetail;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.norvevia.zdzf.util.TimerUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetAddActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private Button addCon;
	private Button submit;
	private LinearLayout addLayout;
	/**
	 * Rows go into addLayout at index baseViews + contents.size(), so the first four children of
	 * that layout stay above the rows; with two rows present, a new row is inserted at index 6.
	 */
	private int baseViews = 4;
	private List<View> contents;
	private TargetBroadcast receiver;
	/**
	 * LinkedHashMap keeps insertion order, so loadContent rebuilds rows in the order they were
	 * parsed. Keys are either ttId + "_" + index for loaded details or a millisecond time string
	 * for new rows.
	 */
	private HashMap<String,TargetDetail> details = new LinkedHashMap<String,TargetDetail>();
	private Target target;
	private String titleContent = "新增目标";
	private Spinner mSpinner;
	private String[] mItems;
	private Spinner ySpinner;
	/**
	 * Written on the UI thread in onDestroy and read by the draft thread's loop; volatile makes
	 * that write visible to the loop so it stops.
	 */
	private volatile boolean destory = false;
	private Spinner monSpinner;
	private RelativeLayout monSelection;
	private TextView comment;
	/**
	 * Maps duty id to its description, filled by addPositionDetail and read by member so the saved
	 * draft can rebuild duty labels.
	 */
	private HashMap<String,String> tepddMap = new HashMap<String,String>();
	/* (non-Javadoc)
	 * @see com.norvevia.zdzf.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt only
		// takes effect after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.targetlist_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		contents = new ArrayList<View>();
		monSelection = (RelativeLayout)findViewById(R.id.targetlist_add_month);
		addCon = (Button)findViewById(R.id.targetlist_add_con);
		addLayout = (LinearLayout)findViewById(R.id.targetlist_add);
		addCon.setOnClickListener(this);
		submit = (Button)findViewById(R.id.targetlist_add_submit);
		submit.setOnClickListener(this);
		comment = (TextView)findViewById(R.id.targetlist_add_comment);
		// edit() must run before setTitleBar because it may change titleContent, and before the
		// spinner setup because it sets the target used for preselection.
		edit();
		setTitleBar(titleContent);
		//类型选择
		mSpinner = (Spinner)findViewById(R.id.targetlist_add_typesp);
		mItems = new String[]{"月度","年度"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,mItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		// Type position 0 is monthly and 1 is yearly; a ttType of "1" selects yearly here and
		// toSubmit maps the positions back to "2" and "1".
		if(target!=null&&"1".equals(target.getTtType())){
			mSpinner.setSelection(1, true);
		}
		mSpinner.setOnItemSelectedListener(this);
		//年份选择
		ySpinner = (Spinner)findViewById(R.id.targetlist_add_yearsp);
		// For current year Y the list runs from Y-1 to Y+2, so default index 1 at the else branch
		// is the current year.
		String[] recentYears = getRecentYears();
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,recentYears);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ySpinner.setAdapter(adapter2);
		if (target != null && !TextUtils.isEmpty(target.getTtYear())) {
			for (int i = 0; i < recentYears.length; i++) {
				// Compares against the label with its year suffix; a target year outside the
				// four-year window matches nothing and leaves the adapter's default selection.
				if(recentYears[i].equals(target.getTtYear()+"年")){
					ySpinner.setSelection(i, true);
					break;
				}
			}
		}else{
			ySpinner.setSelection(1, true);
		}
		//月份选择
		monSpinner = (Spinner)findViewById(R.id.targetlist_add_monthsp);
		String[] selectMon = getMonth();
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,selectMon);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monSpinner.setAdapter(adapter3);
		if (target != null && !TextUtils.isEmpty(target.getTtMonth())) {
			for (int i = 0; i < selectMon.length; i++) {
				// Labels are unique, so at most one index matches even though the loop does not
				// break.
				if(selectMon[i].equals(target.getTtMonth()+"月")){
					monSpinner.setSelection(i, true);
				}
			}
		}else{
			// "MM" gives 1 to 12 and index i shows month i+1, so this selects the following month:
			// in month 3 it picks index 3, shown as "4月"; in month 12, 12 % 12 = 0 picks "1月".
			monSpinner.setSelection(Integer.parseInt(TimerUtil.getDateFormated(System.currentTimeMillis(), "MM"))%12, true);
		}
		if(target!=null&&"1".equals(target.getTtType())){
			monSelection.setVisibility(View.GONE);
		}
		// Editing fills rows from the details parsed by edit(); a new target restores a draft or
		// adds one blank row, then starts autosaving.
		if(target!=null){
			loadContent();
		}else{
			loadRemember();
			remember();
		}
		loadBroadcast();
	}
	
	/**
	 * Restores the draft only if the file changed within the last 60000 ms; an older file yields a
	 * single blank row keyed by the current time. A fresh but empty file adds no row, and any
	 * exception, such as a missing spinner position, is printed and leaves the form as built so
	 * far.
	 */
	private void loadRemember(){
		try {
			long fileLastModified = FileUtil.getFileLastModified(this.getFilesDir(), "target_member.dat");
			if(System.currentTimeMillis()-fileLastModified<60000){
				String targetMember = FileUtil.read(this, "target_member.dat");
				if(!TextUtils.isEmpty(targetMember)){
					JSONObject obj = new JSONObject(targetMember);
					String ttId = JsonUtil.findByKey(obj, "ttId");
					//如果原有目标为空，则执行
					if(target==null||target.getTtId()==null){
						String typePos = JsonUtil.findByKey(obj, "typePos");
						String year = JsonUtil.findByKey(obj, "year");
						String month = JsonUtil.findByKey(obj, "month");
						String details = JsonUtil.findByKey(obj, "details");
						loadDetail(details,ttId);
						// The draft stores spinner positions rather than labels, so they are
						// restored directly as indexes.
						mSpinner.setSelection(Integer.valueOf(typePos), true);
						ySpinner.setSelection(Integer.valueOf(year), true);
						monSpinner.setSelection(Integer.valueOf(month), true);
						loadContent();
					}
				}
			}else{
				loadOneContent(System.currentTimeMillis()+"");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first save happens three seconds after start, then one every three seconds until the
	 * destroy flag is seen after a sleep.
	 */
	private void remember() {
		new Thread(){
			public void run() {
				while(!destory){
					SystemClock.sleep(3000);
					member();
				}
			}
		}.start();
	}

	/**
	 * 判断是否为编辑状态
	 */
	private void edit() {
		// Parses the "json" extra into target and details; a JSON error is printed and leaves
		// target as it was, so the screen falls back to the new-target path.
		Intent intent = this.getIntent();
		if(intent!=null){
			String json = intent.getStringExtra("json");
			if(!TextUtils.isEmpty(json)){
				try {
					JSONObject obj = new JSONObject(json);
					String ttId = JsonUtil.findByKey(obj, "ttId");
					String ttType = JsonUtil.findByKey(obj, "ttType");
					String ttStatus = JsonUtil.findByKey(obj, "ttStatus");
					String ttYear = JsonUtil.findByKey(obj, "ttYear");
					String ttMonth = JsonUtil.findByKey(obj, "ttMonth");
					String ttComment = JsonUtil.findByKey(obj, "ttComment");
					target = new Target(ttId,"",ttType,ttStatus,null,null,null);
					target.setTtYear(ttYear);
					target.setTtMonth(ttMonth);
					target.setTtComment(ttComment);
					if(!TextUtils.isEmpty(ttMonth)){
						target.setTtMonth(ttMonth);
					}
					// Only status "3" switches the title to the edit label; other statuses keep
					// the default title.
					if("3".equals(ttStatus)){
						titleContent = "修改目标";
					}
					String detailist = JsonUtil.findByKey(obj, "details");
					loadDetail(detailist, ttId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The comment view shows ttComment with its label prefix only when present; otherwise it
		// is hidden so it takes no space.
		if(target!=null&&!TextUtils.isEmpty(target.getTtComment())){
			comment.setText("驳回原因："+target.getTtComment());
		}else{
			comment.setVisibility(View.GONE);
		}
	}

	//加载目标的详细内容
	private void loadDetail(String detailist, String ttId) {
		// Keys are ttId + "_" + index, so ttId "7" with two entries gives "7_0" and "7_1"; a null
		// ttId becomes the text "null" in the key. These keys later become view tags.
		try {
			if (!TextUtils.isEmpty(detailist)) {
				JSONArray array = new JSONArray(detailist);
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject objDetail = array.getJSONObject(i);
						String ttdContent = JsonUtil.findByKey(objDetail, "ttdContent");
						String ttdPercent = JsonUtil.findByKey(objDetail, "ttdPercent");
						String ttdStandard = JsonUtil.findByKey(objDetail, "ttdStandard");
						String ttdStrategy = JsonUtil.findByKey(objDetail, "ttdStrategy");
						String pdDetails = JsonUtil.findByKey(objDetail, "pdDetails");
						TargetDetail detail = new TargetDetail(ttdContent, ttdPercent, ttdStandard,ttdStrategy, null);
						detail.setPdDetails(pdDetails);
						details.put(ttId+"_"+i, detail);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//加载目标的内容
	private void loadContent() {
		// loadOneContent keeps an existing map entry for the key, so each row view is bound to the
		// parsed detail and then filled from its non-empty fields.
		Iterator<Map.Entry<String,TargetDetail>> iter = details.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,TargetDetail> entity = iter.next();
			String key = entity.getKey();
			TargetDetail detail = entity.getValue();
			View view = loadOneContent(key);
			EditText content = (EditText)view.findViewById(R.id.targetlist_add_content_tgcon);
			EditText percent = (EditText)view.findViewById(R.id.targetlist_add_content_qzcon);
			if(!TextUtils.isEmpty(detail.getTtdContent()))
				content.setText(detail.getTtdContent());
			if(!TextUtils.isEmpty(detail.getTtdPercent()))
				percent.setText(detail.getTtdPercent());
			if(!TextUtils.isEmpty(detail.getTtdStandard())){
				EditText standard = (EditText)view.findViewById(R.id.targetlist_add_content_pjbz);
				standard.setText(detail.getTtdStandard());
			}
			if(!TextUtils.isEmpty(detail.getTtdStrategy())){
				EditText strategy = (EditText)view.findViewById(R.id.targetlist_add_content_mbcl);
				strategy.setText(detail.getTtdStrategy());
			}
			if(!TextUtils.isEmpty(detail.getPdDetails())){
				// A freshly parsed detail has no id list yet, so every duty in its pdDetails gets
				// a label.
				addPositionDetail(detail.getPdDetails(),key,view);
			}
		}
	}
	
	/**
	 * The receiver stays registered for the activity's lifetime and is unregistered in onDestroy.
	 */
	private void loadBroadcast(){
		receiver = new TargetBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.TARGET_POSITION_BROADCAST");
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
		destory = true;
	}

	/**
	 * 增加岗位职责
	 * @param cc 岗位职责内容
	 * @param timestamp 原文本框的时间戳
	 * @param view 文本框view
	 */
	private void addPositionDetail(String cc,String timestamp,View view) {
		// For each duty in the JSON array not already in the row's id list, adds a red label at
		// position i in the row's duty container and records the id. Ids already present are
		// skipped, so repeated broadcasts for the same row do not add labels twice.
		LinearLayout xwk = (LinearLayout)view.findViewById(R.id.targetlist_add_content_xwk);
		try {
			JSONArray array = new JSONArray(cc);
			TargetDetail td = details.get(timestamp);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String tepddId = JsonUtil.findByKey(obj, "tepddId");
				String tepddDesp = JsonUtil.findByKey(obj, "tepddDesp");
				if(td.getTtdPddId()==null){
					td.setTtdPddId(new ArrayList<String>());
				}
				if(!td.getTtdPddId().contains(tepddId)){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(dip(5), dip(5), dip(5), 0);
					TextView tv = new TextView(this);
					tv.setLayoutParams(lp);
					tv.setText(tepddDesp);
					tv.setTextSize(14f);
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundColor(Color.RED);
					tv.setGravity(Gravity.CENTER);
					tv.setPadding(0, dip(5), 0, dip(5));
					// The tag joins row key and duty id, e.g. row "123" and duty "9" give
					// "del_xwk123,9"; onClick splits it at the first comma.
					tv.setTag("del_xwk"+timestamp+","+tepddId);
					tv.setOnClickListener(this);
					xwk.addView(tv,i);
					td.getTtdPddId().add(tepddId);
					// Only the first description seen for an id is kept.
					if(!tepddMap.containsKey(tepddId)){
						tepddMap.put(tepddId, tepddDesp);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载一个目标内容
	 * @param timestamp
	 */
	private View loadOneContent(String timestamp) {
		// Inflates a row, tags it with its key, places it after the fixed children and creates an
		// empty detail only when the key is new. Its delete icon and duty button carry the key
		// behind action prefixes that onClick dispatches on.
		View view = getContentView();
		view.setTag(timestamp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = dip(10);
		lp.topMargin = dip(10);
		lp.rightMargin = dip(10);
		addLayout.addView(view, baseViews+contents.size(), lp);
		contents.add(view);
		if(!details.containsKey(timestamp)){
			details.put(timestamp, new TargetDetail());
		}
		ImageView del = (ImageView)view.findViewById(R.id.targetlist_add_content_del);
		del.setTag("del_content"+timestamp);
		del.setOnClickListener(this);
		Button fromxwk = (Button)view.findViewById(R.id.targetlist_add_content_fromxwk);
		// "to_xwk" is six characters long, which matches the substring(6) in onClick.
		fromxwk.setTag("to_xwk"+timestamp);
		fromxwk.setOnClickListener(this);
		showDelIconOrNot();
		return view;
	}

	//获取目标view
	private View getContentView() {
		// Passing the parent with attachToRoot false resolves layout attributes without adding the
		// view; loadOneContent adds it with its own params.
		return LayoutInflater.from(this).inflate(R.layout.targetlist_add_content, addLayout, false);
	}

	/**
	 * 添加目标后刷新，是否显示删除键
	 */
	private void showDelIconOrNot() {
		// A single remaining row hides its delete icon so the form always keeps at least one row;
		// with more rows every icon is shown again.
		if(contents.size()==1){
			View v = contents.get(0);
			ImageView del = (ImageView)v.findViewById(R.id.targetlist_add_content_del);
			del.setVisibility(View.INVISIBLE);
		}else{
			for (int i = 0; i < contents.size(); i++) {
				View v = contents.get(i);
				ImageView del = (ImageView)v.findViewById(R.id.targetlist_add_content_del);
				del.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//获取最近的4个年份
	private String[] getRecentYears() {
		String year = TimerUtil.getDateFormated(System.currentTimeMillis(),"yyyy");
		String[] years = new String[4];
		int y = Integer.parseInt(year)-1;
		for (int i = 0; i < 4; i++) {
			years[i] = y+i+"年";
		}
		return years;
	}
	//获取月份
	private String[] getMonth() {
		String[] month = new String[12];
		for(int i=0;i<12;i++){
			month[i] = (i+1)+"月";
		}
		return month;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Dispatch is by identity for the add and submit buttons and by tag prefix for row,
		// duty-button and duty-label clicks.
		if(v==addCon){
			loadOneContent(System.currentTimeMillis()+"");
		}else{
			if(v.getTag()!=null&&v.getTag().toString().startsWith("del_content")){
				String key = v.getTag().toString();
				key = key.substring("del_content".length(), key.length());
				for (int i = 0; i < contents.size(); i++) {
					View view = contents.get(i);
					if(view.getTag()!=null&&view.getTag().toString().equals(key)){
						// The row view is hidden rather than removed from addLayout, while
						// contents drops it so later validation and saving skip it.
						contents.remove(view);
						view.setVisibility(View.GONE);
						break;
					}
				}
				// Removing the entry drops the row's data from the map that drafts and submission
				// read.
				details.remove(key);
				showDelIconOrNot();
			}else if(v.getTag()!=null&&v.getTag().toString().startsWith("to_xwk")){
				// Six is the length of "to_xwk"; the receiver later matches a "timestamp" extra
				// against row tags to find where chosen duties go.
				String timestamp = v.getTag().toString().substring(6, v.getTag().toString().length());
				Intent intent = new Intent(this,TargetFromPdActivity.class);
				intent.putExtra("timestamp", timestamp);
				startActivity(intent);
			}else if(v.getTag()!=null&&v.getTag().toString().startsWith("del_xwk")){
				String str = v.getTag().toString();
				// Seven is the length of "del_xwk"; the text before the first comma is the row key
				// and the rest is the duty id.
				String timestamp = str.substring(7, str.indexOf(","));
				String tepddId = str.substring(str.indexOf(",")+1, str.length());
				TargetDetail td = details.get(timestamp);
				if(td.getTtdPddId()!=null){
					// Removing the id leaves it out of submission and drafts, and lets the same
					// duty be added again later since addPositionDetail checks this list.
					td.getTtdPddId().remove(tepddId);
				}
				v.setVisibility(View.GONE);
			}else if(v==submit){
				//检查权重
				submit();
			}
		}
	}

	/**
	 * 判断是否符合提交条件
	 */
	private void submit() {
		// Rows are checked in display order and the first failure shows a toast and stops. Weights
		// must be digits only, so "12.5" or "-5" are rejected; a duty id already used by an
		// earlier row is rejected; and weights must sum to exactly 100, e.g. 40, 35 and 25 pass
		// while 40 and 50 give 90 and fail.
		int score = 0;
		List<String> tepddid = new ArrayList<String>();
		for (View view : contents) {
			TargetDetail td = getTargetDetailByView(view);
			if(TextUtils.isEmpty(td.getTtdContent())||TextUtils.isEmpty(td.getTtdPercent())){
				Toast.makeText(this, "请填写带*号必填项", Toast.LENGTH_SHORT).show();
				return;
			}else{
				if(!td.getTtdPercent().matches("\\d+")){
					Toast.makeText(this, "目标权重必须为整数", Toast.LENGTH_SHORT).show();
					return;
				}
				if(td.getTtdPddId()!=null&&!td.getTtdPddId().isEmpty()){
					for (String toAdd : td.getTtdPddId()) {
						boolean flag = true;
						for (String haveAdd : tepddid) {
							if(toAdd.equals(haveAdd)){
								flag = false;
								break;
							}
						}
						if(!flag){
							Toast.makeText(this, "检测到您选择了重复的岗位职责，请检查！", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					tepddid.addAll(td.getTtdPddId());
				}
				score += Integer.parseInt(td.getTtdPercent());
			}
		}
		if(score!=100){
			Toast.makeText(this, "目标权重之和必须为100！", Toast.LENGTH_SHORT).show();
			return;
		}else{
			//判断完上面没有问题调用网络提交
			toSubmit();
		}
	}

	/**
	 * Copies the four text fields into the detail mapped by the view's tag and returns that same
	 * object, so details is updated in place.
	 */
	private TargetDetail getTargetDetailByView(View view) {
		EditText contentV = (EditText)view.findViewById(R.id.targetlist_add_content_tgcon);
		EditText percentV = (EditText)view.findViewById(R.id.targetlist_add_content_qzcon);
		EditText standard = (EditText)view.findViewById(R.id.targetlist_add_content_pjbz);
		EditText strategy = (EditText)view.findViewById(R.id.targetlist_add_content_mbcl);
			String content = contentV.getText().toString();
			String percent = percentV.getText().toString();
			TargetDetail td = details.get(view.getTag().toString());
			td.setTtdContent(content);
			td.setTtdPercent(percent);
			td.setTtdStandard(standard.getText().toString());
			td.setTtdStrategy(strategy.getText().toString());
		return td;
	}

	/**
	 * 提交目标
	 */
	private void toSubmit() {
		// Nothing is sent when no "teId" login value exists.
		int typePos = mSpinner.getSelectedItemPosition();
		String year = ySpinner.getSelectedItem().toString();
		String month = monSpinner.getSelectedItem().toString();
		String uid = getLoginInfo("teId");
		if(uid!=null){
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			// ttId is sent only when the target has an id.
			if(target!=null&&target.getTtId()!=null){
				params.put("ttId", target.getTtId());
			}
			// Position 0 sends ttType "2" with the month number stripped of its suffix; position 1
			// sends ttType "1" and no month.
			if(typePos==0){
				params.put("ttType", "2");//月
				params.put("ttMonth", month.replace("月", ""));
			}else if(typePos==1){ 
				params.put("ttType", "1");//年
			}
			params.put("ttYear", year.replace("年", ""));
			// The name joins the year label, the month label for monthly targets, and the target
			// suffix, e.g. "Y年3月目标".
			params.put("ttName", year+(typePos==0?month:"")+"目标");
			for (int i = 0; i < contents.size(); i++) {
				View view = contents.get(i);
				TargetDetail td = details.get(view.getTag().toString());
				// Detail fields are indexed by position in contents, so hidden deleted rows never
				// take an index.
				params.put("details["+i+"].ttdContent", td.getTtdContent());
				params.put("details["+i+"].ttdPercent",td.getTtdPercent()+"");
				if(!TextUtils.isEmpty(td.getTtdStandard()))
					params.put("details["+i+"].ttdStandard",td.getTtdStandard());
				if(!TextUtils.isEmpty(td.getTtdStrategy()))
					params.put("details["+i+"].ttdStrategy",td.getTtdStrategy());
				if(td.getTtdPddId()!=null&&!td.getTtdPddId().isEmpty()){
					params.put("details["+i+"].ttdPddId",createTtdPddId(td.getTtdPddId()));
				}
			}
			client.post("http://server.example/interface/addTarget", params,new TargetAddHandler());
		}
	}
	
	/**
	 * Snapshots spinner positions and all rows into JSON and writes target_member.dat, the file
	 * loadRemember reads. Duty descriptions come from tepddMap so a restored draft can rebuild
	 * labels.
	 */
	private void member() {
		try {
			int typePos = mSpinner.getSelectedItemPosition();
			int year = ySpinner.getSelectedItemPosition();
			int month = monSpinner.getSelectedItemPosition();
			JSONObject obj = new JSONObject();
			if(target!=null&&target.getTtId()!=null){
				obj.put("ttId",target.getTtId());
			}
			obj.put("typePos",typePos);
			obj.put("year",year);
			obj.put("month",month);
			JSONArray detailArray = new JSONArray();
			for (int i = 0; i < contents.size(); i++) {
				View view = contents.get(i);
				TargetDetail td = getTargetDetailByView(view);
				JSONObject detailsObj = new JSONObject();
				detailsObj.put("ttdContent", td.getTtdContent());
				detailsObj.put("ttdPercent", td.getTtdPercent());
				if(!TextUtils.isEmpty(td.getTtdStandard()))
					detailsObj.put("ttdStandard", td.getTtdStandard());
				if(!TextUtils.isEmpty(td.getTtdStrategy()))
					detailsObj.put("ttdStrategy", td.getTtdStrategy());
				if(td.getTtdPddId()!=null&&!td.getTtdPddId().isEmpty()){
					JSONArray ttdPdArray = new JSONArray();
					for (int j = 0; j < td.getTtdPddId().size(); j++) {
						JSONObject ttdPdObj = new JSONObject();
						ttdPdObj.put("tepddId", td.getTtdPddId().get(j));
						ttdPdObj.put("tepddDesp",tepddMap.get(td.getTtdPddId().get(j)));
						ttdPdArray.put(ttdPdObj);
					}
					detailsObj.put("pdDetails", ttdPdArray);
				}
				detailArray.put(detailsObj);
			}
			obj.put("details",detailArray);
			FileUtil.save(this, "target_member.dat", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins ids with commas: ["3","8"] builds "3,8," and returns "3,8"; an empty list returns an
	 * empty string.
	 */
	private String createTtdPddId(List<String> ids) {
		String str = "";
		for (String id : ids) {
			str += id+",";
		}
		if(str.length()>0)
			return str.substring(0,str.length()-1);
		else
			return str;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the type spinner matters: monthly shows the month row and yearly hides it.
		if(parent==mSpinner){
			if(position==0){
				monSelection.setVisibility(View.VISIBLE);
			}else if(position==1){
				monSelection.setVisibility(View.GONE);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * 岗位职责详情
	 * 当选择岗位职责时执行该方法更新选中的职责项
	 */
	public class TargetBroadcast extends BroadcastReceiver{
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Needs both "pos_details", a JSON array of duties, and "timestamp", a row key; a key
			// with no row in contents, such as a deleted row, is ignored.
			String cc = intent.getStringExtra("pos_details");
			String timestamp = intent.getStringExtra("timestamp");
			if(!TextUtils.isEmpty(cc)&&!TextUtils.isEmpty(timestamp)){
				View view = null;
				for (View v : contents) {
					if(timestamp.equals(v.getTag().toString())){
						view = v;
						break;
					}
				}
				if(view!=null){
					addPositionDetail(cc,timestamp,view);
				}
			}
		}
		
	}
	
	class TargetAddHandler extends AsyncHttpResponseHandler{
		/* (non-Javadoc)
		 * @see com.loopj.android.http.AsyncHttpResponseHandler#onFailure(int, org.apache.http.Header[], byte[], java.lang.Throwable)
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			Toast.makeText(TargetAddActivity.this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}

		/* (non-Javadoc)
		 * @see com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int, org.apache.http.Header[], byte[])
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// A "succ" body closes the screen after a toast, "already" only warns, and any other
			// body shows nothing; the body is decoded with the platform default charset.
			String text = new String(responseBody);
			if("succ".equals(text)){
				// The verb is chosen by whether target was set from the edit extra.
				Toast.makeText(TargetAddActivity.this, (target==null?"添加":"修改")+"目标成功！", Toast.LENGTH_SHORT).show();
				TargetAddActivity.this.finish();
			}else if("already".equals(text)){
				Toast.makeText(TargetAddActivity.this, "目标已存在", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
