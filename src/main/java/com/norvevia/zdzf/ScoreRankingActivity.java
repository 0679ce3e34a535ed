/*
 * Shows the logged-in user's rank and score for a chosen period in a header, with a paged ranking
 * list below it. Pull-to-refresh adds rows at the top and load-more adds them at the bottom. Each
 * request posts the user id, an optional row offset and a period condition to the ranking
 * endpoint. ScoreRankingHandler parses the JSON rows, updates the header from the user's own row
 * and merges the rows into scorelist, which ScoreRankingAdapter renders. The listeners, the
 * request and the handler share startRow, RTPULL_STATUS, pos and scoreDetail, so each caller sets
 * them before loadRanking, and the handler or onFailure corrects startRow afterward.
 */
package com.norvevia.zdzf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.zdzf.entity.ScoreDetail;
import com.norvevia.zdzf.layout.AutoListView;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreRankingActivity extends BaseActivity {
    /**
     * Popup menu labels. The first four match conditions by index and also prefix the header rank
     * and score text; the fifth opens the reward and penalty page instead of a ranking.
     */
    private static String[] moreText = { "本年度", "上一年度", "上月排行", "上周排行", "积分奖惩" };
    /**
     * Period codes sent as the condition parameter, indexed by pos. The popup only passes
     * positions 0 to 3 to reloadRanking, because position 4 starts another activity.
     */
    private static String[] conditions = { "toyear", "year", "month", "week" };

    private SmartImageView icon;
    private TextView name;
    private TextView totalScore;
    private TextView pm;
    private TextView ljScore;
    private AutoListView listview;
    private ScoreRankingAdapter adapter;
    private LinearLayout titleline;
    private ImageView more;

    private ListView lvPopupList;
    private PopupWindow pwMyPopWindow;
    private List<Map<String, String>> moreList;

    /**
     * Zero-based offset of the first row held in scorelist, taken from the first returned row's pm
     * minus 1. It is null until a page arrives and after a period switch; while null, no startRow
     * parameter is sent.
     */
    private Integer startRow;
    /**
     * 0 marks the pending request as a first load or pull-to-refresh, and 1 marks it as a
     * load-more. The handler and onFailure branch on this value to merge rows and to undo the
     * offset change.
     */
    private int RTPULL_STATUS = 0;

    private List<ScoreDetail> scorelist;
    /**
     * The logged-in user's entry. loadRanking puts the user id in it, and the handler replaces it
     * with the parsed row that has the same empId; the header and the red name highlight read from
     * it.
     */
    private ScoreDetail scoreDetail;
    /**
     * Index of the selected period into conditions and moreText; it defaults to 0, the first
     * entry.
     */
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.score_ranking);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        setTitleBar("积分排行");
        createProgressDialog();

        scorelist = new ArrayList<ScoreDetail>();
        scoreDetail = new ScoreDetail();

        // init must run first so the list, its adapter and the header views exist before any
        // response arrives.
        init();
        loadRanking();
        loadRefresh();
    }

    private void init() {
        icon = (SmartImageView) findViewById(R.id.score_ranking_icon);
        name = (TextView) findViewById(R.id.score_ranking_name);
        totalScore = (TextView) findViewById(R.id.score_ranking_totalscore);
        pm = (TextView) findViewById(R.id.score_ranking_pm);
        ljScore = (TextView) findViewById(R.id.score_ranking_lj_score);

        listview = (AutoListView) findViewById(R.id.score_ranking_listview);

        titleline = (LinearLayout) findViewById(R.id.function_menu);

        adapter = new ScoreRankingAdapter();
        listview.setAdapter(adapter);

        // The popup trigger is added to the custom title bar row, filling its height with 20dp of
        // padding on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        more = new ImageView(this);
        more.setImageResource(R.drawable.popmenu_btn_icon);
        more.setPadding(dip(20), 0, dip(20), 0);
        more.setLayoutParams(lp);
        // The tag lets onClick tell this button apart from other views handled by the base
        // activity.
        more.setTag("more");
        more.setOnClickListener(this);

        titleline.addView(more);

        iniData();
        iniPopupWindow();
    }

    private void iniData() {
        // Each popup row is a one-key map so SimpleAdapter can bind share_key to the item text
        // view.
        moreList = new ArrayList<Map<String, String>>();

        for (int i = 0; i < moreText.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("share_key", moreText[i]);
            moreList.add(map);
        }
    }

    private void iniPopupWindow() {
        // 布局文件转换成view，这里需要使用LayoutInflater
        LayoutInflater manager = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = manager.inflate(R.layout.popupwindow, null);
        // 实例化一个list
        lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
        // 构建一个popupwindow
        pwMyPopWindow = new PopupWindow(layout);
        // 设置可获取焦点
        pwMyPopWindow.setFocusable(true);

        // 创建一个list项适配器
        SimpleAdapter adapter = new SimpleAdapter(ScoreRankingActivity.this, moreList, R.layout.popupwindow_item, new String[] { "share_key" }, new int[] { R.id.tv_list_item });
        // 设置list项的适配器
        lvPopupList.setAdapter(adapter);
        // 设置list项的事件监听器
        lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 最后一项打开积分奖惩页面，其余项切换排行条件
                if (position == 4) {
                    Intent intent = new Intent(ScoreRankingActivity.this, ScoreOperatActivity.class);
                    startActivity(intent);
                } else {
                    reloadRanking(position);
                }
                // 隐藏popupwindow
                if (pwMyPopWindow.isShowing()) {
                    pwMyPopWindow.dismiss();
                }
            }
        });

        lvPopupList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
        // Height is the measured list height plus 10dp, times the 5 menu entries; for example, a
        // 40dp measure gives 250dp.
        pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + dip(10)) * moreText.length);

        // 设置popupwindow的背景
        pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popupwindow));
        // 设置popupwindow的触碰消失属性
        pwMyPopWindow.setOutsideTouchable(true);
    }

    private void loadRefresh() {
        listview.setOnRefreshListener(new AutoListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (startRow != null) { // 还没有排行数据时重新取本人所在的一页
                    // Pull-to-refresh asks for the 15 rows above the current top. With startRow 30
                    // (top rank 31) the request uses 15, and a reply whose first pm is 16 sets
                    // startRow back to 15.
                    startRow -= 15;
                }
                // Marks the request as a refresh, so the handler puts the new rows first and
                // onFailure adds the 15 back.
                RTPULL_STATUS = 0;
                loadRanking();
            }
        });

        listview.setOnLoadListener(new AutoListView.OnLoadListener() {
            @Override
            public void onLoad() {
                if (startRow == null) { // 排行数据还没到，没有下一页可取
                    listview.onLoadComplete();
                    return;
                }
                // Load-more asks for the rows just below the list. With startRow 15 and 30 rows
                // held, the request uses 45. The handler then sets startRow from the reply's first
                // pm (46 - 1 = 45) and subtracts 30 to return to 15.
                startRow += scorelist.size();
                RTPULL_STATUS = 1;
                loadRanking();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggles the popup under the title bar button; any other click only reaches the base
        // activity.
        if (v.getTag() != null && "more".equals(v.getTag())) {
            if (pwMyPopWindow.isShowing()) {
                pwMyPopWindow.dismiss();
            } else {
                pwMyPopWindow.showAsDropDown(more);
            }
        }
    }

    private void reloadRanking(int position) {
        // A new period discards the list, the header entry and the offset, so the next request has
        // no startRow and the handler takes the empty-list branch.
        pos = position;

        scoreDetail = new ScoreDetail();
        startRow = null;
        scorelist.clear();

        loadRanking();
    }

    private void loadRanking() {
        String uid = getLoginInfo("teId");
        // A request is only posted when the stored login id is all digits; otherwise the list and
        // header stay as they are.
        if (uid != null && uid.matches("\\d+")) {
            scoreDetail.setEmpId(uid);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            if (startRow != null) {
                params.put("startRow", startRow + "");
            }
            if (conditions[pos] != null) {
                params.put("condition", conditions[pos]);
            }
            client.post("http://www.ranking.example/interface/getRanking", params, new ScoreRankingHandler());
        }
    }

    class ScoreRankingHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The body is decoded with the platform default charset. The literal error reply only
            // shows a toast and changes no data.
            String response = new String(responseBody);
            if ("error".equals(response)) {
                Toast toast = Toast.makeText(ScoreRankingActivity.this, "获取积分排行出错", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                try {
                    JSONArray array = new JSONArray(response);

                    List<ScoreDetail> list = new ArrayList<ScoreDetail>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);

                        String empId = JsonUtil.findByKey(object, "empId");
                        String teName = JsonUtil.findByKey(object, "teName");
                        String score = JsonUtil.findByKey(object, "score");
                        String pm = JsonUtil.findByKey(object, "pm");
                        String tePic = JsonUtil.findByKey(object, "tePic");
                        String position = JsonUtil.findByKey(object, "position");
                        String totalScore = JsonUtil.findByKey(object, "totalScore");

                        ScoreDetail sd = new ScoreDetail(empId, teName, tePic, position, pm, score, totalScore);
                        // A row with the logged-in user's id replaces scoreDetail, so the header
                        // shows the user's figures from this page. If the user is not on the page,
                        // the previous entry stays.
                        if (empId.equals(scoreDetail.getEmpId())) {
                            scoreDetail = sd;
                        }
                        list.add(sd);
                        if (i == 0) {
                            // Only the first row sets the offset: its rank minus 1 is the
                            // zero-based position of the page's first row, so pm 16 gives startRow
                            // 15.
                            startRow = Integer.valueOf(pm) - 1;
                        }
                    }

                    icon.setImageUrl("http://www.ranking.example/upload/" + scoreDetail.getTePic());
                    name.setText(scoreDetail.getTeName());

                    totalScore.setText("总积分：" + scoreDetail.getTotalScore());
                    pm.setText(moreText[pos] + "排名：" + scoreDetail.getPm());
                    ljScore.setText(moreText[pos] + "积分：" + scoreDetail.getScore());

                    // An empty list means a first load or a period switch. The page is taken as it
                    // is, and setResultSize gets the full count.
                    if (scorelist.isEmpty()) {
                        scorelist.addAll(list);
                        listview.setResultSize(scorelist.size());
                        listview.onRefreshComplete();
                    } else if (RTPULL_STATUS == 0) {
                        // Drops new rows already shown, matched by empId. i steps back after each
                        // removal so the row that shifts into its place is not skipped.
                        for (int i = 0; i < list.size(); i++) {
                            ScoreDetail newsd = list.get(i);
                            for (ScoreDetail sd : scorelist) {
                                if (sd.getEmpId().equals(newsd.getEmpId())) {
                                    list.remove(i);
                                    i--;
                                    break;
                                }
                            }
                        }

                        list.addAll(scorelist); // 放到头部
                        scorelist = list;

                        listview.onRefreshComplete(); // 刷新完毕，更新UI
                    } else if (RTPULL_STATUS == 1) {
                        // startRow now points at the new page's first row, which follows the held
                        // rows. Subtracting the held count returns it to the top row of scorelist.
                        startRow -= scorelist.size(); // 回到列表首行的位置
                        scorelist.addAll(list);

                        listview.onLoadComplete();
                        // Passes only the new page's row count, not the merged total.
                        listview.setResultSize(array.length());
                    }

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is handled like a failed request, so the offset is rolled
                    // back and the list's loading state ends.
                    onFailure(statusCode, headers, responseBody, e);
                }

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast toast = Toast.makeText(ScoreRankingActivity.this, "获取积分排行超时", Toast.LENGTH_SHORT);
            toast.show();
            // Rolls back the offset change made before the request. A refresh gets its 15 rows
            // back, and a load-more subtracts the held row count to restore the top row's offset.
            if (RTPULL_STATUS == 0) {
                if (startRow != null) {
                    startRow += 15;
                }
                listview.onRefreshComplete();
            } else if (RTPULL_STATUS == 1) {
                if (startRow != null) {
                    startRow -= scorelist.size();
                }
                listview.onLoadComplete();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Runs after both success and failure, so the progress dialog created in onCreate is
            // closed either way.
            closeProgressDialog();
        }

    }

    class ScoreRankingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scorelist.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads scorelist directly, so getItem and getItemId are not relied on here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row is inflated only when no recycled view is passed in; every field is rebound
            // below either way.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.score_ranking_item, null);
            }

            TextView pm = (TextView) view.findViewById(R.id.score_ranking_item_pm);
            SmartImageView icon = (SmartImageView) view.findViewById(R.id.score_ranking_item_icon);
            TextView name = (TextView) view.findViewById(R.id.score_ranking_item_name);
            TextView pos = (TextView) view.findViewById(R.id.score_ranking_item_position);
            TextView score = (TextView) view.findViewById(R.id.score_ranking_item_score);

            ScoreDetail detail = scorelist.get(position);
            pm.setText(detail.getPm());
            icon.setImageUrl("http://www.ranking.example/upload/" + detail.getTePic());
            name.setText(detail.getTeName());
            pos.setText(detail.getPosition());
            score.setText(detail.getScore());

            // 当前登录用户的名字标红
            if (detail.getEmpId().equals(scoreDetail.getEmpId())) {
                name.setTextColor(Color.RED);
            } else {
                name.setTextColor(Color.BLACK);
            }

            return view;
        }

    }
}
