/*
 * Shows one performance-review target, which arrives as a JSON string extra, and lets the current
 * user score its items, write comments and approve or reject it. onCreate binds the views, then
 * loadTarget parses the JSON into a Target and a TargetDetail list, and init fills the header,
 * adds one row per detail and hides parts of the bottom area. What is visible depends on the
 * numeric status string and on whether the viewer is the reviewed employee or the upper examiner.
 * onClick reads back only the visible score fields and posts them. The same response handler
 * serves both the submit call and the commenter-name lookup.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Target;
import com.norvevia.zdzf.entity.TargetDetail;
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

/**
 * Listens for selections on the pass/reject spinner. Clicks reach onClick through BaseActivity,
 * since setOnClickListener(this) needs this class to be a click listener.
 */
public class TargetViewActivity extends BaseActivity implements AdapterView.OnItemSelectedListener{

	private LinearLayout viewContent;
	private SmartImageView icon;
	private TextView targetName;
	private TextView teName;
	private TextView totalscore;
	private TextView status;
	private LinearLayout ziping;
	private TextView bottomComment;
	private EditText bottomText;
	private LinearLayout zhuguan;
	private TextView zhuguanComment;
	private EditText zhuguanText;
	private LinearLayout manager;
	private TextView managetTitle;
	private TextView managerComment;
	private EditText managerText;
	private Spinner shenhe;
	private Button submit;
	/**
	 * Filled by loadTarget in JSON order and read by loadContent, so the item rows appear in the
	 * same order.
	 */
	private List<TargetDetail> details = new ArrayList<TargetDetail>();
	/**
	 * Stays null until loadTarget parses the intent extra; init and every handler below
	 * dereference it.
	 */
	private Target target;
	/**
	 * Login id stored under "teId"; compared with the target's employee id and with its upper
	 * examiner id.
	 */
	private String uid;
	/**
	 * True when the logged-in user is the employee being reviewed; it drives most visibility
	 * choices.
	 */
	private boolean isSelf;
	private FrameLayout bottomTextFl;
	
	// 统计总分
	private Integer totalScore = 0;
	/**
	 * Set only when rejection is chosen at status 0; onClick shows it as the toast text when the
	 * self summary is missing.
	 */
	private String hint;
	/**
	 * One inflated row per detail, tagged with its ttdId; onClick walks these rows to build what
	 * it submits.
	 */
	private List<View> contents = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.target_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("绩效考核");
		icon = (SmartImageView) findViewById(R.id.target_view_top_icon);
		targetName = (TextView) findViewById(R.id.target_view_top_name);
		teName = (TextView) findViewById(R.id.target_view_top_tename);
		totalscore = (TextView) findViewById(R.id.target_view_top_totalscore);
		status = (TextView) findViewById(R.id.target_view_top_status);
		viewContent = (LinearLayout) findViewById(R.id.target_view_content);
		ziping = (LinearLayout) findViewById(R.id.target_view_ziping);
		bottomComment = (TextView) findViewById(R.id.target_view_bottom_comment);
		bottomTextFl = (FrameLayout) findViewById(R.id.target_view_bottom_comment_fl);
		bottomText = (EditText) findViewById(R.id.target_view_bottom_comment_text);
		zhuguan = (LinearLayout) findViewById(R.id.target_view_zhuguanpingjia);
		zhuguanComment = (TextView) findViewById(R.id.target_view_bottom_zhuguan_comment);
		zhuguanText = (EditText) findViewById(R.id.target_view_bottom_zhuguan_comment_text);
		manager = (LinearLayout) findViewById(R.id.target_view_zongjinglipingjia);
		managetTitle = (TextView) findViewById(R.id.target_view_bottom_manager_title);
		managerComment = (TextView) findViewById(R.id.target_view_bottom_manager_comment);
		managerText = (EditText) findViewById(R.id.target_view_bottom_manager_comment_text);
		shenhe = (Spinner) findViewById(R.id.target_view_content_shenhe);
		submit = (Button) findViewById(R.id.target_view_bottom_submit);
		
		// The adapter positions matter: 0 is pass and 1 is reject, and onClick sends the selected
		// position as "sh".
		ArrayAdapter<String> statusAs = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				new String[]{"通过","驳回"});
		statusAs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shenhe.setAdapter(statusAs);
		shenhe.setOnItemSelectedListener(this);
		submit.setOnClickListener(this);
		
		// loadTarget must run before init, because init reads target, details and totalScore.
		loadTarget();
		init();
	}

	private void init() {
		if (!TextUtils.isEmpty(target.getTePic())) {
			// tePic is a bare file name, joined here to the server's upload path.
			icon.setImageUrl("http://app.example/upload/" + target.getTePic());
		}
		targetName.setText(target.getTtName());
		teName.setText(target.getTeName());
		if (totalScore != 0) {
			totalscore.setText(totalScore + "分");
		} else {
			totalscore.setVisibility(View.INVISIBLE);
		}
		// The status string is parsed and used as an index into TargetActivity.statustring, so it
		// must be a valid index there.
		status.setText(TargetActivity.statustring[Integer.parseInt(target.getTtStatus())]);
		
		// 内容
		loadContent();
		
		// 底部
		initBottom();
		
	}

	/**
	 * Inflates one content row per detail and fills its read-only texts. setDealContent then
	 * decides which input fields stay in the row.
	 */
	private void loadContent() {
		for (int i = 0; i < details.size(); i++) {
			TargetDetail detail = details.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.target_view_content, viewContent, false);
			TextView contentName = (TextView)view.findViewById(R.id.target_view_content_name);
			TextView contentScore = (TextView)view.findViewById(R.id.target_view_content_score);
			TextView contentPercent = (TextView)view.findViewById(R.id.target_view_content_percent);
			TextView contentStandard = (TextView)view.findViewById(R.id.target_view_content_standard);
			TextView contentStrategy = (TextView)view.findViewById(R.id.target_view_content_strategy);
			TextView conDescTitle = (TextView) view.findViewById(R.id.target_view_content_desc_title);
			TextView contentDesc = (TextView)view.findViewById(R.id.target_view_content_desc);
			EditText contentScore2 = (EditText)view.findViewById(R.id.target_view_content_2_score);
			
			contentName.setText(detail.getTtdContent());
			String defen = "得分";
			// At status 5 the stored item score is labelled as the self score rather than as the
			// final score.
			if (target!= null && "5".equals(target.getTtStatus())) {
				defen = "自评分";
			}
			if (!TextUtils.isEmpty(detail.getTtdScore())) {
				contentScore.setText(defen + ":" + detail.getTtdScore() + "分");
				// The stored score also prefills the editable score, so an unchanged row resubmits
				// the same value.
				contentScore2.setText(detail.getTtdScore());
			} else {
				contentScore.setText(defen + ": -");
			}
			contentPercent.setText("权重:" + detail.getTtdPercent() + "%");
			if (!TextUtils.isEmpty(detail.getTtdStandard())) {
				contentStandard.setText(detail.getTtdStandard());
			}
			if (!TextUtils.isEmpty(detail.getTtdStrategy())) {
				contentStrategy.setText(detail.getTtdStrategy());
			}
			if (!TextUtils.isEmpty(detail.getTtdDesp())) {
				contentDesc.setText(detail.getTtdDesp());
			} else {
				conDescTitle.setVisibility(View.GONE);
				contentDesc.setVisibility(View.GONE);
			}
			setDealContent(view, Integer.parseInt(target.getTtStatus()));
			// Index i+1 keeps the container's first child on top; e.g. detail 0 goes to position 1
			// and detail 1 to position 2.
			viewContent.addView(view, i+1);
			// onClick reads this tag back as the ttdId of the row.
			view.setTag(detail.getTtdId());
			contents.add(view);
		}
	}
	
	/**
	 * Hides parts of the three bottom sections (self summary, supervisor comment, manager
	 * comment), the spinner and submit, per status. It then fills in whichever comment texts the
	 * target carries.
	 */
	private void initBottom() {
		int status = Integer.parseInt(target.getTtStatus());
		switch (status) {
		// Statuses 0 and 3 keep all bottom sections for the reviewed employee and hide the three
		// comment sections from anyone else.
		case 0:
		case 3:
			if (!isSelf) { // 不是被评者
				ziping.setVisibility(View.GONE);
				zhuguan.setVisibility(View.GONE);
				manager.setVisibility(View.GONE);
			}
			break;
		// At status 1 the employee writes a summary, while other viewers see it only as text and
		// write the supervisor comment.
		case 1:
			if (isSelf) {
				bottomComment.setVisibility(View.GONE);
				zhuguan.setVisibility(View.GONE);
				manager.setVisibility(View.GONE);
			} else { // 不是被评人
				bottomTextFl.setVisibility(View.GONE);
				ziping.setVisibility(View.GONE);
				manager.setVisibility(View.GONE);
			}
			shenhe.setVisibility(View.GONE);
			break;
		// Status 2 is read-only for everyone: editors, spinner and submit are hidden, and only the
		// stored texts remain.
		case 2:
			bottomTextFl.setVisibility(View.GONE);
			zhuguanText.setVisibility(View.GONE);
			managerText.setVisibility(View.GONE);
			shenhe.setVisibility(View.GONE);
			submit.setVisibility(View.GONE);
			break;
		// At status 4 the employee sees existing supervisor or manager comments without editors.
		// Sections with no stored comment are hidden.
		case 4:
			if (isSelf) {
				zhuguanText.setVisibility(View.GONE);
				managerText.setVisibility(View.GONE);
				if (TextUtils.isEmpty(target.getTtComment())) {
					zhuguan.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(target.getTtCommentManager())) {
					manager.setVisibility(View.GONE);
				}
				shenhe.setVisibility(View.GONE);
			} else {
				bottomTextFl.setVisibility(View.GONE);
			}
			break;
		case 5:
			if (isSelf) {
				zhuguan.setVisibility(View.GONE);
				manager.setVisibility(View.GONE);
				submit.setVisibility(View.GONE);
				shenhe.setVisibility(View.GONE);
			} else {
				zhuguanComment.setVisibility(View.GONE);
				manager.setVisibility(View.GONE);
			}
			bottomTextFl.setVisibility(View.GONE);
			break;
		case 6:
			// At status 6 only the upper examiner who is not the reviewed employee keeps the
			// manager section, the spinner and submit.
			if (isSelf || !uid.equals(target.getTtUpExamine())) { // 不是审批人
				manager.setVisibility(View.GONE);
				submit.setVisibility(View.GONE);
				shenhe.setVisibility(View.GONE);
			} else {
				if (TextUtils.isEmpty(target.getTtCommentManager())) {
					managerComment.setVisibility(View.GONE);
				}
			}
			zhuguanText.setVisibility(View.GONE);
			bottomTextFl.setVisibility(View.GONE);
			break;
		}
		if (!TextUtils.isEmpty(target.getTtSelfSummary())) {
			bottomComment.setText(target.getTtSelfSummary());
		}
		if (!TextUtils.isEmpty(target.getTtComment())) {
			// A "Reject_" prefix marks a rejection comment. The prefix is stripped, and
			// loadUserInfo then fetches the commenter's name to put in front of the text set here.
			if (target.getTtComment().startsWith("Reject_")) {
				zhuguanComment.setText(target.getTtComment().replace("Reject_",""));
				loadUserInfo();
			} else {
				zhuguanComment.setText(target.getTtComment());
			}
		}
		if (!TextUtils.isEmpty(target.getTtCommentManager())) {
			// The manager comment also has the prefix stripped, but no name lookup is made for it.
			managerComment.setText(target.getTtCommentManager().replace("Reject_",""));
		}
	}
	
	
	private void loadUserInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Posts the commenter's employee id. SubmitTargetHandler treats a non-empty response other
		// than "succ" or "error" as JSON and prepends its teName to the supervisor comment.
		params.put("id", target.getTtCommentEmpl());
		client.post("http://app.example/interface/userinf",params, new SubmitTargetHandler());
	}

	/**
	 * 处理具体列表中的内容
	 * @param view
	 */
	private void setDealContent(View view, int status) {
		TextView con2ScoreTitle = (TextView)view.findViewById(R.id.target_view_content_2_score_title);
		FrameLayout scoreFl = (FrameLayout)view.findViewById(R.id.target_view_content_score_fl);
		TextView con2DescTitle = (TextView)view.findViewById(R.id.target_view_content_2_desc_title);
		EditText con2Desc = (EditText) view.findViewById(R.id.target_view_content_2_desc);
		TextView con2CommTitle = (TextView)view.findViewById(R.id.target_view_content_2_comment_title);
		EditText con2Comm = (EditText) view.findViewById(R.id.target_view_content_2_comment);
		
		// Each slot is 1 to keep and 0 to hide: the score input, the description input and the
		// comment input. Statuses outside 0 to 6 keep all three.
		Integer[] change = new Integer[]{1,1,1};// 分别表示评分、评价、点评
		boolean changeCommTitle = false; // 改变点评标题
		
		// In short, the score input stays for status 1, for status 4, for non-self viewers at
		// status 5 and for the examiner at status 6. The description input stays only for the
		// employee at statuses 1 and 4.
		switch (status) {
		case 0:
		case 3:
			for (int i = 0; i < change.length; i++) {
				change[i] = 0;
			}
			break;
		case 1:
			if (!isSelf) { // 不是被评人
				change[1] = 0;
				changeCommTitle = true;
			}
			break;
		case 2:
			for (int i = 0; i < change.length; i++) {
				change[i] = 0;
			}
			break;
		case 4:
			if (!isSelf) {
				change[1] = 0;
				changeCommTitle = true;
			}
			break;
		case 5:
			if (isSelf) {
				for (int i = 0; i < change.length; i++) {
					change[i] = 0;
				}
			} else {
				change[1] = 0;
				changeCommTitle = true;
			}
			break;
		case 6:
			if (isSelf || !uid.equals(target.getTtUpExamine())){
				for (int i = 0; i < change.length; i++) {
					change[i] = 0;
				}
			} else { // 审批人
				change[1] = 0;
				changeCommTitle = true;
			}
			break;
		}
		
		if (change[0] == 0) {
			con2ScoreTitle.setVisibility(View.GONE);
			scoreFl.setVisibility(View.GONE);
		}
		if (change[1] == 0) {
			con2DescTitle.setVisibility(View.GONE);
			con2Desc.setVisibility(View.GONE);
		}
		if (change[2] == 0) {
			con2CommTitle.setVisibility(View.GONE);
			con2Comm.setVisibility(View.GONE);
		}
		// The comment input is shown only when changeCommTitle is set, that is for non-self
		// viewers at statuses 1, 4 and 5 and for the examiner at status 6; otherwise it is hidden
		// whatever change[2] holds.
		if (changeCommTitle) {
			con2CommTitle.setText("点        评：");
		} else {
			con2CommTitle.setVisibility(View.GONE);
			con2Comm.setVisibility(View.GONE);
		}
	}

	private void loadTarget() {
		// uid is read first because isSelf below is derived from it.
		uid = getLoginInfo("teId");
		Intent intent = getIntent();
		String json = intent.getStringExtra("json");
		// With no extra, target stays null and details stays empty.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				String ttId = JsonUtil.findByKey(obj, "ttId");
				String ttName = JsonUtil.findByKey(obj, "ttName");
				String ttType = JsonUtil.findByKey(obj, "ttType");
				String ttYear = JsonUtil.findByKey(obj, "ttYear");
				String ttMonth = JsonUtil.findByKey(obj, "ttMonth");
				String ttEmpId = JsonUtil.findByKey(obj, "ttEmpId");
				String ttStatus = JsonUtil.findByKey(obj, "ttStatus");
				String ttCommentEmpl = JsonUtil.findByKey(obj, "ttCommentEmpl");
				String ttSelfSummary = JsonUtil.findByKey(obj, "ttSelfSummary");
				
				// The employee record under "empl" is parsed as its own JSON object to get the
				// name and picture.
				JSONObject emp = new JSONObject(JsonUtil.findByKey(obj, "empl"));
				String teName = JsonUtil.findByKey(emp, "teName");
				String tePic = JsonUtil.findByKey(emp, "tePic");
				
				target = new Target(ttId, ttName, ttType, ttStatus, JsonUtil.findByKey(obj,
						"ttUpExamine"), JsonUtil.findByKey(obj,"ttComment"), JsonUtil.findByKey(obj,"ttCommentManager"));
				target.setTtYear(ttYear);
				target.setTtMonth(ttMonth);
				target.setTtEmpId(ttEmpId);
				target.setTtSelfSummary(ttSelfSummary);
				target.setTeName(teName);
				target.setTePic(tePic);
				target.setTtCommentEmpl(ttCommentEmpl);
				
				isSelf = uid.equals(ttEmpId);
				// 详细信息
				String detailist = JsonUtil.findByKey(obj,"details");
				if (!TextUtils.isEmpty(detailist)) {
					JSONArray array = new JSONArray(detailist); 
					if (array.length()>0) {
						JSONObject objDetail;
						for (int i = 0 ; i<array.length() ; i++) {
							objDetail = array.getJSONObject(i);
							String ttdId = JsonUtil.findByKey(objDetail, "ttdId");
							String ttdContent = JsonUtil.findByKey(objDetail, "ttdContent");
							String ttdPercent = JsonUtil.findByKey(objDetail, "ttdPercent");
							String ttdStandard = JsonUtil.findByKey(objDetail, "ttdStandard");
							String ttdStrategy = JsonUtil.findByKey(objDetail, "ttdStrategy");
							String pdDetails = JsonUtil.findByKey(objDetail, "pdDetails");
							String ttdScore = JsonUtil.findByKey(objDetail, "ttdScore");
							String ttdDesp = JsonUtil.findByKey(objDetail, "ttdDesp");
							String ttdComment = JsonUtil.findByKey(objDetail, "ttdComment");
							
							TargetDetail detail = new TargetDetail(ttdContent, ttdPercent, ttdStandard, ttdStrategy,
									null);
							detail.setTtdId(ttdId);
							detail.setPdDetails(pdDetails);
							detail.setTtdScore(ttdScore);
							detail.setTtdDesp(ttdDesp);
							detail.setTtdComment(ttdComment);
							details.add(detail);
							if (!TextUtils.isEmpty(ttdScore)) {
								// Non-empty item scores are added as integers; e.g. "30" and "45"
								// give 75. A score that is not an integer throws
								// NumberFormatException, which the JSON catch below does not
								// handle.
								totalScore+=Integer.valueOf(ttdScore);
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == submit) {
			int status = Integer.parseInt(target.getTtStatus());
			// A viewer other than the reviewed employee cannot submit again once the target is at
			// status 4.
			if (!isSelf && status == 4) {
				Toast.makeText(this, "您不能重复评分", Toast.LENGTH_SHORT).show();
			} else {
				Integer total = 0; 
				List<TargetDetail> detailist = new ArrayList<TargetDetail>();
				// 遍历各项内容
				for (View view : contents) {
					TargetDetail detail = new TargetDetail();
					detail.setTtdId(view.getTag().toString());
					EditText score = (EditText)view.findViewById(R.id.target_view_content_2_score);
					EditText desc = (EditText)view.findViewById(R.id.target_view_content_2_desc);
					EditText comment = (EditText)view.findViewById(R.id.target_view_content_2_comment);
					FrameLayout scoreFl = (FrameLayout)view.findViewById(R.id.target_view_content_score_fl);
					// Only rows whose score input is visible must have a score; one empty visible
					// score stops the whole submit with a toast.
					if (scoreFl.getVisibility() == View.VISIBLE) {
						String ttdScore = score.getText().toString();
						if (TextUtils.isEmpty(ttdScore)) {
							Toast.makeText(this, "请填写评分", Toast.LENGTH_SHORT).show();
							return;
						}
						detail.setTtdScore(ttdScore);
						total += Integer.parseInt(ttdScore);
					} 
					if (!TextUtils.isEmpty(desc.getText().toString())) {
						detail.setTtdDesp(desc.getText().toString());
					}
					if (!TextUtils.isEmpty(comment.getText().toString())) {
						detail.setTtdComment(comment.getText().toString());
					}
					detailist.add(detail);
				}
				// 评分不能超过100
				if (total > 100) {
					Toast.makeText(this, "评分总和不能超过100分", Toast.LENGTH_SHORT).show();
				} else {
					// The three bottom editors are joined whether or not they are visible, and any
					// "null" text is removed, so one "comm" value carries whichever comment was
					// typed.
					String content = (bottomText.getText().toString() + zhuguanText.getText().toString() +
							managerText.getText().toString()).replaceAll("null", "");
					// Only the employee at status 1 must fill in the self summary before
					// submitting.
					if (isSelf && TextUtils.isEmpty(bottomText.getText().toString()) && status==1) {
						Toast.makeText(this, hint==null?"请填写评价内容":hint, Toast.LENGTH_SHORT).show();
					} else {
						int sh = shenhe.getSelectedItemPosition();
						submit(sh,content,detailist);
					}
				}
			}
		}
	}

	/**
	 * Handles the responses of both the submit post and the user-info post. "succ" and "error" end
	 * the activity, and any other non-empty body is read as user-info JSON.
	 */
	class SubmitTargetHandler extends AsyncHttpResponseHandler{

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Toast.makeText(TargetViewActivity.this, "本次操作失败，请重新尝试", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// The body is decoded with the platform default charset.
			String text = new String(responseBody);
			if ("succ".equals(text)) {
				Toast.makeText(TargetViewActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
				// Tells listeners which target changed, passing its id and a fixed list string,
				// before closing.
				Intent intent = new Intent("com.norvevia.zdzf.MESSAGE_BROADCAST");
				intent.putExtra("text", target.getTtId());
				intent.putExtra("listStr", "5,6,7,8");
				sendBroadcast(intent);
				finish();
			} else if ("error".equals(text)) {
				Toast.makeText(TargetViewActivity.this, "本次操作失败，请重新尝试", Toast.LENGTH_SHORT).show();
				finish();
			} else if(!TextUtils.isEmpty(text)) {
				try {
					JSONObject json = new JSONObject(text);
					String teName = JsonUtil.findByKey(json, "teName");
					if (!TextUtils.isEmpty(teName)) {
						zhuguanComment.setText(teName+"："+zhuguanComment.getText().toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Builds one JSON object per collected detail and posts it with the user id, the target id,
	 * the pass/reject position and the joined comment text.
	 */
	private void submit(int sh, String bottomComment, List<TargetDetail> detailist) {
		JSONArray array = new JSONArray();
		for(TargetDetail detail : detailist) {
			JSONObject json = new JSONObject();
			try {
				json.put("ttdId", detail.getTtdId());
				// Values that were never set are null, and JSONObject.put with a null value leaves
				// that key out of the object.
				json.put("ttdScore", detail.getTtdScore());
				json.put("ttdDesp", detail.getTtdDesp());
				json.put("ttdComment", detail.getTtdComment());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(json);
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("tid", target.getTtId());
		params.put("sh", sh + "");
		params.put("comm", bottomComment);
		params.put("json", array.toString());
		client.post("http://app.example/interface/targetdeal",params, new SubmitTargetHandler());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only status 0 reacts to the spinner. Reject shows the manager editor with a rejection
		// hint but hides its title and stored comment, and pass hides the section again.
		if (parent == shenhe) {
			int status = Integer.parseInt(target.getTtStatus());
			if (position == 0) { // 通过
				if (status == 0) {
					manager.setVisibility(View.GONE);
				}
			} else if(position == 1) { //驳回
				if (status == 0) {
					manager.setVisibility(View.VISIBLE);
					managetTitle.setVisibility(View.GONE);
					managerComment.setVisibility(View.GONE);
					hint = "请填写驳回意见";
					managerText.setHint(hint);
				}
			}
		}
	}

	/**
	 * Required by the listener interface; losing the selection changes nothing.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
