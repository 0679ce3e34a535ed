/*
 * Shows a dismissible dialog-style screen built from one string extra: a picture with text, a
 * ranked score list, and the year and month targets. onCreate binds the views in init before
 * initData parses the extra into them, and initData fills sdlist before the inner adapter reads
 * it. A tap on the outer layout, a touch that no child view consumes, or either exit button closes
 * the screen.
 */
package com.norvevia.zdzf;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.zdzf.entity.ScoreDetail;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "text" extra holds up to four parts joined by "&amp;": an object with picture and content,
 * the score array, the year target object and the month target object.
 */
public class DreamDialogActivity extends Activity {
	
	private String text;
	private TextView dreamText;
	private TextView target4Year, target4Month;
	private SmartImageView pic;
	private ListView scorelist;
	private LinearLayout layout;
	
	/**
	 * Filled once by initData; DreamScoreAdapter reads it directly by position, so it must not
	 * change after the adapter is set.
	 */
	private List<ScoreDetail> sdlist;
	private DreamScoreAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dream_dialog);
		text = getIntent().getStringExtra("text");
		init();
		initData();
	}
	
	private void init() {
		layout = (LinearLayout) findViewById(R.id.exit_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pic = (SmartImageView) findViewById(R.id.mxb_pic);
		dreamText = (TextView) findViewById(R.id.mxb_text);
		target4Year = (TextView) findViewById(R.id.mxb_target4year);
		target4Month = (TextView) findViewById(R.id.mxb_target4month);
		scorelist = (ListView) findViewById(R.id.mxb_listview);
		sdlist = new ArrayList<ScoreDetail>();
	}
	
	private void initData() {
		// Parts 0 and 1 are read every time, while parts 2 and 3 are optional. Any JSONException
		// stops the rest of the parsing, so a bad target part also leaves the score list without
		// its adapter.
		String[] infos = text.split("&amp;");
		try {
			JSONObject obj1 = new JSONObject(infos[0]);
			pic.setImageUrl("http://www.app-server.example/upload/" + JsonUtil.findByKey(obj1, "picurl"));
			dreamText.setText(JsonUtil.findByKey(obj1, "content"));
			JSONArray array = new JSONArray(infos[1]);
			for (int i = 0 ; i < array.length(); i ++){
				JSONObject obj = array.getJSONObject(i);
				// Each score entry holds the person as a JSON string under empObj, which is parsed
				// a second time to read the name and the picture.
				String empObjString = JsonUtil.findByKey(obj, "empObj");
				JSONObject empObj = new JSONObject(empObjString);
				// Only the name, picture, pm and score are filled; the other three slots are
				// passed null.
				ScoreDetail sd = new ScoreDetail(null,
						JsonUtil.findByKey(empObj, "teName"), 
						JsonUtil.findByKey(empObj, "tePic"), 
						null, 
						JsonUtil.findByKey(obj, "pm"), 
						JsonUtil.findByKey(obj, "tsdScore"), 
						null);
				sdlist.add(sd);
			}
			// Details are joined as the content, then a comma and the standard when one is set,
			// with a semicolon between entries: content A with standard 5, followed by content B
			// with no standard, gives "A,5;B". When the part is missing or empty, a blank string
			// is shown instead.
			if (infos.length > 2 && !TextUtils.isEmpty(infos[2])){
				String target4Y = "";
				JSONObject obj2 = new JSONObject(infos[2]);
				JSONArray array2 = new JSONArray(JsonUtil.findByKey(obj2, "details"));
				for (int i = 0; i < array2.length(); i ++){
					JSONObject obj = array2.getJSONObject(i);
					String ttdStandard = JsonUtil.findByKey(obj, "ttdStandard");
					target4Y += JsonUtil.findByKey(obj, "ttdContent");
					if (!TextUtils.isEmpty(ttdStandard))
						target4Y += "," + ttdStandard;
					if (i < array2.length() - 1)
						target4Y += ";";
				}
				target4Year.setText(target4Y);
			} else {
				target4Year.setText(getEmptyString(50));
			}
			if (infos.length > 3 && !TextUtils.isEmpty(infos[3])){
				String target4M = "";
				JSONObject obj3 = new JSONObject(infos[3]);
				JSONArray array3 = new JSONArray(JsonUtil.findByKey(obj3, "details"));
				for (int i = 0; i < array3.length(); i ++){
					JSONObject obj = array3.getJSONObject(i);
					String ttdStandard = JsonUtil.findByKey(obj, "ttdStandard");
					target4M += JsonUtil.findByKey(obj, "ttdContent");
					if (!TextUtils.isEmpty(ttdStandard))
						target4M += "," + ttdStandard;
					if (i < array3.length() - 1)
						target4M += ";";
				}
				target4Month.setText(target4M);
			} else {
				target4Month.setText(getEmptyString(50));
			}
			// With no scores, the list view gets no adapter and stays empty.
			if (!sdlist.isEmpty()){
				adapter = new DreamScoreAdapter();
				scorelist.setAdapter(adapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class DreamScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sdlist.size();
		}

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
			// Reuses the recycled row when one is given, so every field below is overwritten for
			// each position.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.dream_dialog_item, null);
			} else {
				view = convertView;
			}
			TextView pm = (TextView) view.findViewById(R.id.dream_item_pm);
			SmartImageView sm = (SmartImageView) view.findViewById(R.id.dream_item_icon);
			TextView namescore = (TextView) view.findViewById(R.id.dream_item_score_namescore);
			ScoreDetail sd = sdlist.get(position);
			pm.setText(sd.getPm());
			sm.setImageUrl("http://www.app-server.example/upload/" + sd.getTePic());
			namescore.setText(sd.getTeName() + "\n" + sd.getScore());
			return view;
		}

	}
	
	/**
	 * Builds a string of len ideographic spaces (U+3000), used in place of missing target text so
	 * the view still holds blank content.
	 */
	private String getEmptyString(int len) {
		String str = "";
		for (int i = 0; i < len; i ++)
			str += "\u3000";
		return str;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		finish();
		return true;
	}
	
	/**
	 * The public void (View) signature is the form that a layout's android:onClick attribute
	 * calls; both exit methods only close the screen.
	 */
	public void exitbutton1(View v){
		finish();
	}
	
	public void exitbutton0(View v){
		finish();
	}
}
