/*
 * Shows a paged list of other users' work log entries, fetched by POST from one of two endpoints
 * depending on the "from" launch extra, and lets the user pull down to refresh or scroll to load
 * more through AutoListView. The refresh and load listeners set pageNo and RTPULL_STATUS before
 * calling loadWorks. TaskCheckListHandler reads those two fields to decide whether to replace or
 * append entries and which completion callback to fire. A broadcast carrying an entry id marks
 * that entry as checked, so its row turns grey. Tapping a row opens MyTaskCheckDetail, and without
 * "from" a title-bar button reopens this activity in "all" mode.
 */
package com.norvevia.zdzf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.Employee;
import com.norvevia.zdzf.entity.Work;
import com.norvevia.zdzf.layout.AutoListView;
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
 * 管辖员下的用户管辖的所有日志
 */
public class MyTaskCheckListActivity extends BaseActivity {
    /**
     * Null when launched without the extra; "all" selects the all-users title and endpoint,
     * suppresses the extra title-bar button, and is forwarded to the detail screen.
     */
    private String from;
    private List<Work> works;
    private MyTaskCheckListAdapter adapter;
    private AutoListView checklist;

    /**
     * One-based page number sent to the server; 1 means the list is replaced, higher values
     * append, and a failed load-more decrements it back.
     */
    private int pageNo;
    // 0: pull-down refresh, 1: load more
    private int RTPULL_STATUS;
    private MyTaskCheckBroadcast receiver;
    private ImageView more;
    private LinearLayout titleline;

    /**
     * Expects a "text" extra holding a decimal entry id; the first Work with that id gets tewCheck
     * "1", which the adapter renders in grey.
     */
    public class MyTaskCheckBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("text");
            // The empty and digits checks mean Long.parseLong below only sees digit strings, and
            // any other broadcast text is ignored.
            if (!TextUtils.isEmpty(text) && text.matches("\\d+")) {
                for (Work w : works) {
                    // Stops at the first match; if no entry matches, the list is unchanged but
                    // still redrawn.
                    if (w.getTewId().longValue() == Long.parseLong(text)) {
                        w.setTewCheck("1");
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

    class TaskCheckListHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            String jsonstr = new String(responseBody);
            if (!TextUtils.isEmpty(jsonstr)) {
                JSONArray result;
                try {
                    result = new JSONArray(jsonstr);
                    // Page 1 is the initial load or a refresh, so the old entries are dropped;
                    // later pages are appended to what is already shown.
                    if (pageNo == 1) {
                        works.clear();
                    }
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject obj = result.getJSONObject(i);
                        String tewId = JsonUtil.findByKey(obj, "tewId");
                        String tewDesp = JsonUtil.findByKey(obj, "tewDesp");
                        String tewAdddate = JsonUtil
                                .findByKey(obj, "tewAdddate");
                        String tewWorkDate = JsonUtil.findByKey(obj,
                                "tewWorkDate");
                        String tewCheck = JsonUtil.findByKey(obj, "tewCheck");
                        // empl is a nested employee object as a string, parsed below for the name
                        // and picture file shown in the row.
                        String empl = JsonUtil.findByKey(obj, "empl");

                        Work w = new Work();
                        // tewId must be numeric, because the row tag and the broadcast matching
                        // both compare against this Long.
                        w.setTewId(Long.valueOf(tewId));
                        w.setAddate(tewAdddate);
                        w.setTewWorkDate(tewWorkDate);
                        w.setTewDesp(tewDesp);
                        w.setTewCheck(tewCheck);
                        JSONObject emobj = new JSONObject(empl);
                        Employee emp = new Employee(null,
                                JsonUtil.findByKey(emobj, "teName"),
                                JsonUtil.findByKey(emobj, "tePic"));
                        w.setEmp(emp);
                        works.add(w);
                    }

                    // RTPULL_STATUS defaults to 0, so the first load from onCreate also ends with
                    // onRefreshComplete.
                    if (RTPULL_STATUS == 0) {
                        checklist.onRefreshComplete();
                    } else if (RTPULL_STATUS == 1) {// 说明是加载
                        checklist.onLoadComplete();
                    }

                    // Reports how many entries this page returned, set after each response whether
                    // it was a refresh or a load.
                    checklist.setResultSize(result.length());
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error goes through the same path as a network failure, so the toast
                    // shows and the list's loading state is reset.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            Toast.makeText(MyTaskCheckListActivity.this, "获取管辖日志失败",
                    Toast.LENGTH_SHORT).show();
            if (RTPULL_STATUS == 0) {
                checklist.onRefreshComplete();
            } else if (RTPULL_STATUS == 1) {
                // Undoes the increment from onLoad so the next load-more asks for the same page
                // again, e.g. pageNo 3 fails, drops back to 2, and the next onLoad requests 3.
                pageNo--;
                checklist.onLoadComplete();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Runs after either success or failure and closes the dialog created in onCreate.
            closeProgressDialog();
        }

    }

    /**
     * Rows are read straight from works by position; getItem and getItemId return fixed values.
     */
    class MyTaskCheckListAdapter extends BaseAdapter {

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
            View vi = convertView;
            // A recycled row is reused and only a null convertView is inflated, so every field
            // below must be reset for each position.
            if (convertView == null) {
                vi = getLayoutInflater().inflate(
                        R.layout.my_task_checklist_item, null);
            }
            SmartImageView checklist_icon = (SmartImageView) vi
                    .findViewById(R.id.checklist_icon);
            TextView checklist_name = (TextView) vi
                    .findViewById(R.id.checklist_name);
            TextView checklist_addate = (TextView) vi
                    .findViewById(R.id.checklist_addate);
            TextView checklist_desp = (TextView) vi
                    .findViewById(R.id.checklist_desp);
            Work tempw = works.get(position);
            checklist_icon.setImageUrl("http://www.server.example/upload/"
                    + tempw.getEmp().getTePic());
            checklist_name.setText(tempw.getEmp().getTeName());
            checklist_addate.setText(tempw.getTewWorkDate());
            checklist_desp.setText(tempw.getTewDesp());
            // An empty tewCheck means not yet checked and shows in black; any value, such as the
            // "1" set by the broadcast, shows in grey.
            if (TextUtils.isEmpty(tempw.getTewCheck())) {
                checklist_name.setTextColor(Color.BLACK);
                checklist_desp.setTextColor(Color.BLACK);
            } else {
                checklist_name.setTextColor(Color.GRAY);
                checklist_desp.setTextColor(Color.GRAY);
            }
            // The tag holds the numeric id, so onClick's digits test recognises row clicks and
            // passes it on as "wid".
            vi.setTag(tempw.getTewId());
            vi.setOnClickListener(MyTaskCheckListActivity.this);
            return vi;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so the first loadWorks requests page 1.
        pageNo = 1;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_task_checklist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar);

        createProgressDialog();
        // Read before init and loadWorks, which use it for the extra button and for the endpoint.
        from = getIntent().getStringExtra("from");
        if ("all".equals(from)) {
            setTitleBar("全部用户日志");
        } else {
            setTitleBar("管辖日志");
        }

        // init must run first because it creates works, the adapter and the list that the response
        // handler uses.
        init();
        loadWorks();
        loadRefresh();
    }

    /**
     * Registers the receiver here; it is unregistered in onDestroy.
     */
    private void init() {
        titleline = (LinearLayout) findViewById(R.id.function_menu);
        checklist = (AutoListView) findViewById(R.id.checklist);
        works = new ArrayList<Work>();

        receiver = new MyTaskCheckBroadcast();
        adapter = new MyTaskCheckListAdapter();
        checklist.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvevia.zdzf.TASKCHECK_LIST");
        registerReceiver(receiver, filter);
        // The extra button exists only when no "from" was given; its "more" tag is matched in
        // onClick.
        if (from == null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            more = new ImageView(this);
            more.setImageResource(R.drawable.popmenu_btn_icon);
            more.setPadding(dip(20), 0, dip(20), 0);
            more.setLayoutParams(lp);
            more.setTag("more");
            more.setOnClickListener(this);
            titleline.addView(more);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Each listener sets pageNo and RTPULL_STATUS before loading, because the handler reads both
     * when the response arrives.
     */
    private void loadRefresh() {
        checklist.setOnRefreshListener(new AutoListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                pageNo = 1;
                RTPULL_STATUS = 0;
                loadWorks();
            }
        });

        checklist.setOnLoadListener(new AutoListView.OnLoadListener() {

            @Override
            public void onLoad() {
                pageNo++;
                RTPULL_STATUS = 1;
                loadWorks();
            }
        });
    }

    private void loadWorks() {
        String uid = getLoginInfo("teId");
        // Without a stored all-digit teId no request is sent, so no handler callback runs.
        if (uid != null && uid.matches("\\d+")) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            params.put("pageNo", pageNo + "");
            StringBuilder reqUrlBuilder = new StringBuilder("http://www.server.example");
            if ("all".equals(from)) {
                reqUrlBuilder.append("/interface/checklistall");
            } else {
                reqUrlBuilder.append("/interface/checklist");
            }

            client.post(reqUrlBuilder.toString(), params,
                    new TaskCheckListHandler());
        }
    }

    /**
     * BaseActivity handles its own views first. Row tags are digits and the button tag is "more",
     * so at most one branch runs.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getTag() != null && v.getTag().toString().matches("\\d+")) {
            Intent intent = new Intent(this, MyTaskCheckDetail.class);
            intent.putExtra("wid", v.getTag().toString());
            // "from" is forwarded only when present, so the detail screen can tell which list
            // opened it.
            if (!TextUtils.isEmpty(from)) {
                intent.putExtra("from", from);
            }
            startActivity(intent);
        } else if ("more".equals(v.getTag())) {
            Intent intent = new Intent(this, MyTaskCheckListActivity.class);
            intent.putExtra("from", "all");
            startActivity(intent);
        }

    }

}
