/*
 * Fetches the logged-in user's own work log entries in a single request and lists each with its
 * work date, weekday, picture thumbnails and a reviewed or not-reviewed label. The user id comes
 * from the JSON saved in u_inf.dat in the app's files directory, and the request is sent only when
 * that id is all digits. MyTaskHandler parses the response into works and then attaches a new
 * MyTaskAdapter. Tapping a row opens MyTaskCheckDetail with the entry id; the back views close the
 * activity.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Work;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskListActivity extends BaseActivity {
    private ListView mytasklistview;
    private List<Work> works;
    private MyTaskAdapter adapter;

    class MyTaskHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            String jsonstr = new String(responseBody);
            if (!TextUtils.isEmpty(jsonstr)) {
                JSONArray result;
                try {
                    result = new JSONArray(jsonstr);
                    // Entries are appended to works, which is filled once per activity from
                    // onCreate and never cleared.
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject obj = result.getJSONObject(i);
                        String tewId = JsonUtil.findByKey(obj, "tewId");
                        String tewEmployeeId = JsonUtil.findByKey(obj,
                                "tewEmployeeId");
                        String addate = JsonUtil.findByKey(obj, "addate");
                        String tewWorkDate = JsonUtil.findByKey(obj,
                                "tewWorkDate");
                        String week = JsonUtil.findByKey(obj, "week");
                        String lookPics = JsonUtil.findByKey(obj, "lookPics");
                        String tewCheck = JsonUtil.findByKey(obj, "tewCheck");
                        // tewId must parse as a long, since it becomes the row tag used by
                        // onClick.
                        Work w = new Work(Long.valueOf(tewId), tewEmployeeId,
                                addate, tewWorkDate, week, lookPics);
                        w.setTewCheck(tewCheck);
                        works.add(w);
                    }
                    // A fresh adapter is attached only after the whole array has been parsed, so
                    // the list shows either nothing or every entry.
                    adapter = new MyTaskAdapter();
                    mytasklistview.setAdapter(adapter);
                } catch (JSONException e) {
                    Toast.makeText(MyTaskListActivity.this, "获取我的日志失败，请联系管理员",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            Toast.makeText(MyTaskListActivity.this, "获取我的日志失败",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Closes the dialog from onCreate whether the request succeeded or failed.
            closeProgressDialog();
        }

    }

    class MyTaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return works.size();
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
            // Recycled rows are reused, so every field below is set again for each position.
            View vi = convertView;
            if (convertView == null) {
                vi = getLayoutInflater().inflate(R.layout.my_tasklist_item,
                        null);
            }
            TextView mytasklist_date = (TextView) vi
                    .findViewById(R.id.mytasklist_date);
            TextView mytasklist_week = (TextView) vi
                    .findViewById(R.id.mytasklist_week);
            LinearLayout mytasklist_middle = (LinearLayout) vi
                    .findViewById(R.id.mytasklist_middle);
            TextView mytasklist_status = (TextView) vi.findViewById(R.id.mytasklist_status);
            
            Work tempw = works.get(position);
            mytasklist_date.setText(tempw.getTewWorkDate());
            mytasklist_week.setText(tempw.getWeek());
            // A recycled row may still hold thumbnails from another entry; clearing first stops
            // them from piling up.
            mytasklist_middle.removeAllViews();

            if (!TextUtils.isEmpty(tempw.getLookPics())) {
                // lookPics is a semicolon-separated list of file names, and empty pieces are
                // skipped; for example, "a.jpg;;b.jpg;" yields two thumbnails.
                String[] icons = tempw.getLookPics().split(";");
                for (int i = 0; i < icons.length; i++) {
                    if (!TextUtils.isEmpty(icons[i])) {
                        View iconview = LayoutInflater.from(
                                MyTaskListActivity.this).inflate(
                                R.layout.my_tasklist_icon, null);
                        SmartImageView siv = (SmartImageView) iconview
                                .findViewById(R.id.my_tasklist_icon);
                        siv.setImageUrl("http://www.server.example/upload/" + icons[i]);
                        mytasklist_middle.addView(iconview);
                    }
                }
            }
            
            // A non-empty tewCheck shows the reviewed label in grey; otherwise the not-reviewed
            // label shows in black.
            if (!TextUtils.isEmpty(tempw.getTewCheck())) {
                mytasklist_status.setText("已评");
                mytasklist_status.setTextColor(Color.GRAY);
            } else {
                mytasklist_status.setText("未评");
                mytasklist_status.setTextColor(Color.BLACK);
            }
            
            // The "work" prefix marks row views for onClick; e.g. tewId 57 becomes "work57".
            vi.setTag("work" + tempw.getTewId());
            vi.setOnClickListener(MyTaskListActivity.this);

            return vi;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_tasklist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar);

        setTitleBar("我的日志");
        mytasklistview = (ListView) findViewById(R.id.mytasklistview);
        works = new ArrayList<Work>();
        // The dialog is created before the request so that onFinish has one to close.
        createProgressDialog();
        loadMyTasklist();
    }

    private void loadMyTasklist() {
        File dir = getFilesDir();
        // Reads the saved login JSON and takes its teId field as the user id.
        String sinf = FileUtil.readFile(dir, "u_inf.dat");
        String uid = JsonUtil.findByKey(sinf, "teId");
        if (uid != null && uid.matches("\\d+")) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            client.post("http://www.server.example/interface/mytasklist", params,
                    new MyTaskHandler());
        }
    }

    @Override
    public void onClick(View v) {
        // back and backT are inherited views, and either one finishes the activity.
        if (v == back || v == backT) {
            this.finish();
        } else if (v.getTag() != null
                && v.getTag().toString().matches("work\\d+")) {
            //跳转到详情
            String wid = v.getTag().toString();
            // Drops the four-character "work" prefix, turning "work57" into "57".
            wid = wid.substring(4, wid.length());
            Intent intent = new Intent(this, MyTaskCheckDetail.class);
            intent.putExtra("wid", wid);
            startActivity(intent);
        }
    }
}
