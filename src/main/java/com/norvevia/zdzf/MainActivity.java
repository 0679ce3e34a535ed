/*
 * Runs the app's main screen: a full-width main panel flanked by a left menu list and a right
 * profile panel, which slide sideways together by changing their layout margins. Touches pass
 * through dispatchTouchEvent into a GestureDetector. onDown records which side is open, onScroll
 * moves the panels through rollLayout, and lifting the finger calls onRelease, which snaps the
 * panels open or shut with the SlideMenu task. At start-up it starts MessageService, sends several
 * HTTP POSTs keyed by the teId in u_inf.dat, and registers a receiver for unread-count and
 * background updates. Sign-in or sign-out stores the type, starts location, and the location
 * listener posts the fix.
 */
package com.norvevia.zdzf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norvevia.zdzf.service.MessageService;
import com.norvevia.zdzf.util.Arith;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "主界面";

	/**
	 * Pixels moved per SlideMenu step; callers pass it with a sign that sets the direction,
	 * positive meaning panels move right.
	 */
	private static final int SPEED = 5;

	private RelativeLayout mainLayout;

	private RelativeLayout leftLayout;

	private RelativeLayout rightLayout;

	private LayoutRelative layoutSlideMenu;

	private ListView mListMore;

	private GestureDetector mGestureDetector;

	private SmartImageView userPic;

	private TextView teName;

	private TextView score;

	/**
	 * Becomes true once any horizontal scroll happens after onDown; only then does lifting the
	 * finger trigger onRelease.
	 */
	private boolean bIsScrolling = false;
	/**
	 * Set in onDown to 1, -1 or 0 from the main panel's margin at touch-down, meaning left panel
	 * open, right panel open or neither.
	 */
	private int iLimited = 0;
	/**
	 * Running total of distanceX since onDown, clamped in onScroll to the room the panels have
	 * left to move.
	 */
	private int mScroll = 0;
	private UnReadMsgBroadcast receiver;

	/**
	 * The order must match the index switch in onItemClick; position 0 opens nothing, and
	 * positions 1 to 9 map to the activities in that order.
	 */
	private String[] title = { "首页", "今日任务", "管辖日志", "积分排行", "任务下派", "绩效管理",
			"总经理信箱", "待办事项", "审批管理", "待查阅信息" };
	private ImageView taskIcon;
	private ImageView checkList;
	private ImageView jifenpaihang;
	private ImageView renwuxiapai;
	private ImageView message;
	private ImageView managerMail;
	private ImageView leave;
	private ImageView daibanshixiang;
	private ImageView target;
	private TextView quick;
	private LinearLayout setup;
	private TextView everyDay;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms exits.
	 */
	private long exitTime = 0;

	// 定位
	private LocationClient mLocationClient = null;
	/**
	 * Created with the activity but only registered with the client in initLoc.
	 */
	private BDLocationListener myListener = new MyLocationListener();
	private ImageView signin;
	private ImageView signout;
	/**
	 * Set by signinout before the location client starts; sent as the "type" parameter, while
	 * signText fills the result toasts.
	 */
	private Integer signType;
	private String signText;
	private TextView messageCount;
	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Runs first because the later calls write into views it looks up, such as version,
		// everyDay and messageCount.
		initView();
		startService();
		getEveryDayWord();
		getDreamInfos();
		getUnreadMsgCount();
		setVersion();
		// Only configures the client; location does not start until a sign button is clicked.
		initLoc();
		new UpdateManager(this).start();
	}

	private void startService() {
		Intent intent = new Intent(this, MessageService.class);
		startService(intent);
	}

	private void initView() {
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
		rightLayout = (RelativeLayout) findViewById(R.id.rightLayout);
		everyDay = (TextView) findViewById(R.id.everyday_one);
		setup = (LinearLayout) findViewById(R.id.setup);
		version = (TextView) findViewById(R.id.version);
		signin = (ImageView) findViewById(R.id.signin);
		signout = (ImageView) findViewById(R.id.signout);
		mainLayout.setOnTouchListener(this);
		leftLayout.setOnTouchListener(this);
		rightLayout.setOnTouchListener(this);
		setup.setOnClickListener(this);
		signin.setOnClickListener(this);
		signout.setOnClickListener(this);

		// The sign-in and sign-out buttons become visible only when the cached user JSON has
		// teTopOrgId "1"; otherwise they keep the visibility set in the layout.
		File filesDir = getFilesDir();
		String userdata = FileUtil.readFile(filesDir, "u_inf.dat");
		String teTopOrgId = JsonUtil.findByKey(userdata, "teTopOrgId");
		if ("1".equals(teTopOrgId)) {
			signin.setVisibility(View.VISIBLE);
			signout.setVisibility(View.VISIBLE);
		}

		layoutSlideMenu = (LayoutRelative) findViewById(R.id.layoutSlideMenu);
		// Forwards only mostly horizontal moves, using the same test as the GestureDetector
		// onScroll override, so vertical drags in the menu do not slide panels.
		layoutSlideMenu.setOnScrollListener(new LayoutRelative.OnScrollListener() {
			@Override
			public void doOnScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					MainActivity.this.onScroll(distanceX);
				}
			}

			@Override
			public void doOnRelease() {
			}
		});

		// Each row's keys match the "from" array given to SimpleAdapter below, which binds title
		// to tv_title and the icon resource id to iv_icon.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < title.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", title[i]);
			map.put("icon", findIcon(title[i]));
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.item,
				new String[] { "title", "icon" }, new int[] { R.id.tv_title,
						R.id.iv_icon });
		mListMore = (ListView) findViewById(R.id.listMore);
		mListMore.setAdapter(adapter);
		mListMore.setOnItemClickListener(this);

		userPic = (SmartImageView) findViewById(R.id.user_pic);
		teName = (TextView) findViewById(R.id.teName);
		score = (TextView) findViewById(R.id.score);

		taskIcon = (ImageView) findViewById(R.id.icon_task);
		checkList = (ImageView) findViewById(R.id.icon_checklist);
		jifenpaihang = (ImageView) findViewById(R.id.icon_jifenpaihang);
		renwuxiapai = (ImageView) findViewById(R.id.icon_renwuxiapai);
		message = (ImageView) findViewById(R.id.icon_message);
		messageCount = (TextView) findViewById(R.id.message_count);
		managerMail = (ImageView) findViewById(R.id.icon_zongjinglixinxiang);
		leave = (ImageView) findViewById(R.id.icon_qingjiashenpi);
		daibanshixiang = (ImageView) findViewById(R.id.icon_daibanshixiang);
		target = (ImageView) findViewById(R.id.icon_target);
		taskIcon.setOnClickListener(this);
		checkList.setOnClickListener(this);
		jifenpaihang.setOnClickListener(this);
		renwuxiapai.setOnClickListener(this);
		message.setOnClickListener(this);
		managerMail.setOnClickListener(this);
		daibanshixiang.setOnClickListener(this);
		target.setOnClickListener(this);
		leave.setOnClickListener(this);
		// Needs userPic, teName and score, which are looked up just above.
		setRightContent();
		quick = (TextView) findViewById(R.id.quick);
		quick.setOnClickListener(this);

		// Long press is turned off so that holding a finger before dragging still produces scroll
		// callbacks.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);

		// Positions the side panels off screen before the first layout pass.
		resizeLayout();

		// Registered here and unregistered in onDestroy; it listens for the action that carries
		// count and bg_img extras.
		receiver = new UnReadMsgBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvevia.zdzf.MAIN_UNREAD_MSG");
		registerReceiver(receiver, filter);
		setBackgroundImg();
	}

	private void setVersion() {
		String versionName;
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			// Shows "v" plus the package's version name; if the package lookup fails, the layout's
			// own text stays.
			if (!TextUtils.isEmpty(versionName)) {
				version.setText("v" + versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	private void initLoc() {
		mLocationClient = new LocationClient(getApplicationContext());

		mLocationClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		// GPS on, high-accuracy mode, bd09ll coordinates, with address lookup. The 5000 ms scan
		// span keeps delivering fixes until the listener calls stop.
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		mLocationClient.setLocOption(option);
	}

	private void setBackgroundImg() {
		// "1" is the default and keeps the layout's own background. Any other value from
		// bg_img.dat picks the drawable field main_bg_ plus that value by reflection, so "3"
		// selects R.drawable.main_bg_3; a missing field is only logged.
		String bg = "1";
		if (FileUtil.exists(getFilesDir(), "bg_img.dat")) {
			try {
				String r = FileUtil.read(this, "bg_img.dat");
				if (!TextUtils.isEmpty(r)) {
					bg = r;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!"1".equals(bg)) {
			try {
				mainLayout.setBackgroundResource(R.drawable.class.getField(
						"main_bg_" + bg).getInt(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Stopping here also ends a sign request that is still waiting for a location fix.
		mLocationClient.stop();
	}

	private void getEveryDayWord() {
		File filesDir = getFilesDir();
		String user = FileUtil.readFile(filesDir, "u_inf.dat");
		String uid = JsonUtil.findByKey(user, "teId");
		// The request is sent only when teId is present and made only of digits; the same check
		// guards the other start-up requests.
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			client.post("http://www.app-server.example/interface/eword", params,
					new EveryDayWordHandler());
		}
	}

	private void getDreamInfos() {
		File filesDir = getFilesDir();
		long lastmodify = FileUtil.getFileLastModified(filesDir, "dreams.dat");
		// Fetches again only if dreams.dat is missing (-1) or was last modified more than 30 min
		// (1,800,000 ms) ago. DreamHandler rewrites that file on success, which restarts the
		// window.
		if (lastmodify == -1
				|| (System.currentTimeMillis() - lastmodify) > 30 * 60 * 1000) {

			String user = FileUtil.readFile(filesDir, "u_inf.dat");
			String uid = JsonUtil.findByKey(user, "teId");
			if (uid != null && uid.matches("\\d+")) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				client.post("http://www.app-server.example/interface/getdream", params,
						new DreamHandler());
			}
		}
	}

	/**
	 * 获取未读消息数量
	 */
	private void getUnreadMsgCount() {
		File filesDir = getFilesDir();
		String user = FileUtil.readFile(filesDir, "u_inf.dat");
		String uid = JsonUtil.findByKey(user, "teId");
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			// The response body is taken as the unread total and passed unchanged to
			// changeMsgCount.
			params.put("tmStatus", "0");
			params.put("count", "1");// 获取总数
			client.post("http://www.app-server.example/interface/messagelist", params,
					new UnReadMsgCountHandler());
		}
	}

	/**
	 * "-1" decrements the shown badge, never below 0, so "3" becomes "2" and "0" stays "0". Any
	 * other non-empty value replaces the text. The badge is hidden exactly when its text is "0".
	 * The decrement branch requires the badge text to parse as an integer.
	 */
	private void changeMsgCount(String count) {
		if ("-1".equals(count)) {
			String c = messageCount.getText().toString();
			if (c != null) {
				int ic = Integer.valueOf(c) - 1;
				if (ic < 0) {
					ic = 0;
				}
				messageCount.setText(ic + "");
			}
		} else if (!TextUtils.isEmpty(count)) {
			messageCount.setText(count);
		}
		if ("0".equals(messageCount.getText().toString())) {
			messageCount.setVisibility(View.GONE);
		} else {
			messageCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns 0 for a title with no matching branch, so that row shows no icon.
	 */
	private int findIcon(String itemTitle) {
		if ("首页".equals(itemTitle)) {
			return R.drawable.icon_sy;
		} else if ("今日任务".equals(itemTitle)) {
			return R.drawable.icon_tk;
		} else if ("管辖日志".equals(itemTitle)) {
			return R.drawable.icon_guanxiarizhi;
		} else if ("积分排行".equals(itemTitle)) {
			return R.drawable.icon_jifenpaihang;
		} else if ("任务下派".equals(itemTitle)) {
			return R.drawable.icon_renwuxiapai;
		} else if ("绩效管理".equals(itemTitle)) {
			return R.drawable.icon_target_l;
		} else if ("总经理信箱".equals(itemTitle)) {
			return R.drawable.icon_zongjinglixinxiang;
		} else if ("待办事项".equals(itemTitle)) {
			return R.drawable.icon_suoyoudaibanshixiang;
		} else if ("审批管理".equals(itemTitle)) {
			return R.drawable.icon_qingjiashenpi;
		} else if ("待查阅信息".equals(itemTitle)) {
			return R.drawable.icon_daichayuexinxi;
		}
		return 0;
	}

	/**
	 * Fills the profile panel from the cached user JSON. If the file is over 30 minutes old, a
	 * refresh is also requested, but the panel still shows the cached values; UInfHandler only
	 * rewrites the file.
	 */
	private void setRightContent() {
		File filesDir = getFilesDir();
		String userdata = FileUtil.readFile(filesDir, "u_inf.dat");
		if (!TextUtils.isEmpty(userdata)) {
			try {
				JSONObject jsonObject = new JSONObject(userdata);
				long lastmodify = FileUtil.getFileLastModified(filesDir,
						"u_inf.dat");
				if (lastmodify != -1
						&& (System.currentTimeMillis() - lastmodify) > 30 * 60 * 1000) {
					getUserInfo(JsonUtil.findByKey(jsonObject, "teId"));
				}

				String pic = JsonUtil.findByKey(jsonObject, "tePic");
				if (!TextUtils.isEmpty(pic)) {
					// tePic is a path appended to the server's upload directory; an empty value
					// falls back to the bundled noface image.
					String url = "http://www.app-server.example/upload/" + pic;
					userPic.setImageUrl(url);
				} else {
					userPic.setImageResource(R.drawable.noface);
				}

				teName.setText(JsonUtil.findByKey(jsonObject, "teName"));

				score.setText("积分：" + JsonUtil.findByKey(jsonObject, "teScore"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the bitmap with rounded corners, using pixels as the corner radius. It paints an
	 * opaque rounded rectangle, then draws the source in SRC_IN mode so only pixels inside that
	 * shape survive.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		// Clears the ARGB_8888 output to fully transparent, so the corners cut away stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle already has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private void getUserInfo(String id) {
		if (id != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", id);
			client.post("http://www.app-server.example/interface/userinf", params,
					new UInfHandler());
		}
	}

	/**
	 * Sets the main panel to screen width, hides the left panel by a negative left margin equal to
	 * its width, and starts the right panel at the screen's right edge. For a 1080 px screen and
	 * 600 px panels: left margin -600, right leftMargin 1080, rightMargin -600.
	 */
	private void resizeLayout() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		l.width = dm.widthPixels;
		mainLayout.setLayoutParams(l);

		RelativeLayout.LayoutParams l1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		l1.leftMargin = -l1.width;
		leftLayout.setLayoutParams(l1);
		Log.d(TAG, "left l.margin = " + l1.leftMargin);

		RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) rightLayout
				.getLayoutParams();
		l2.leftMargin = dm.widthPixels;
		l2.rightMargin = -l2.width;
		rightLayout.setLayoutParams(l2);
		Log.d(TAG, "right l.margin = " + l2.leftMargin);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a key repeat counts. If the main panel is shifted, back
		// closes the open side. A positive margin means the left panel is open and moves left by
		// its width; a negative margin means the right panel is open and moves right.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
					.getLayoutParams();
			if (l.leftMargin != 0) {
				if (l.leftMargin > 0) {
					new SlideMenu().execute(leftLayout.getLayoutParams().width,
							-SPEED);
				} else if (l.leftMargin < 0) {
					new SlideMenu().execute(
							rightLayout.getLayoutParams().width, SPEED);
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// With no panel open, the first press shows a toast and starts a 2000 ms window; a
				// second press inside it finishes the activity and ends the process.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Moves all three panels by offset pixels, one pixel per pass. Each panel's left margin and
	 * right margin change in opposite directions, so widths stay fixed. A positive offset moves
	 * content right, toward the left panel; a negative one toward the right panel.
	 */
	private synchronized void rollLayout(int offset) {
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams l1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) rightLayout
				.getLayoutParams();
		// move all three panels one pixel at a time
		for (int i = 1; i <= Math.abs(offset); ++i) {
			int value = (offset > 0) ? 1 : -1;
			l.leftMargin += value;
			l.rightMargin -= value;
			mainLayout.setLayoutParams(l);

			l1.leftMargin += value;
			l1.rightMargin -= value;
			leftLayout.setLayoutParams(l1);

			l2.leftMargin += value;
			l2.rightMargin -= value;
			rightLayout.setLayoutParams(l2);
		}
	}

	/**
	 * GestureDetector gives distanceX as previous x minus current x, so a positive total means the
	 * finger is moving left. Each call adds to mScroll, clamps it, and rolls the panels by the
	 * negated running total.
	 */
	private void onScroll(float distanceX) {
		bIsScrolling = true;
		mScroll += distanceX;

		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams l1 = (RelativeLayout.LayoutParams) leftLayout
				.getLayoutParams();
		RelativeLayout.LayoutParams l2 = (RelativeLayout.LayoutParams) rightLayout
				.getLayoutParams();
		int offset = 0;
		// A leftward drag with the main panel at or left of 0 opens the right panel. The room left
		// is the right width minus the current shift: width 600 and margin -200 give 400, so an
		// mScroll of 500 is clamped to 400. If the gesture began with the left panel open, it
		// stops here instead of crossing into the right panel.
		if (mScroll > 0) {
			if (l.leftMargin <= 0) {
				if (iLimited > 0) {
					return;
				}
				offset = l2.width - Math.abs(l.leftMargin);
			} else if (l.leftMargin > 0) {
				// With the left panel still open, a leftward drag can only close it, so the room
				// is the current positive margin.
				offset = l.leftMargin;
			}

			if (mScroll >= offset) {
				mScroll = offset;
			}
		} else if (mScroll < 0) {
			// Mirror of the case above: a rightward drag opens the left panel, up to its width,
			// unless the gesture began with the right panel open. With the right panel open, the
			// room is the size of the negative margin.
			if (l.leftMargin >= 0) {
				if (iLimited < 0) {
					return;
				}
				offset = l1.width - Math.abs(l.leftMargin);
			} else if (l.leftMargin < 0) {
				offset = Math.abs(l.leftMargin);
			}

			if (mScroll <= -offset) {
				mScroll = -offset;
			}
		}

		rollLayout(-mScroll);
	}

	/**
	 * Snaps to the nearer end. More than half a panel shown finishes opening it; otherwise it
	 * closes. For a 600 px right panel at margin -350, 350 > 300, so it slides 250 px more with
	 * -SPEED; at -200 it slides 200 px back with +SPEED.
	 */
	private void onRelease() {
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();

		if (l.leftMargin < 0) {
			if (Math.abs(l.leftMargin) > (rightLayout.getLayoutParams().width / 2)) {
				new SlideMenu().execute(rightLayout.getLayoutParams().width
						- Math.abs(l.leftMargin), -SPEED);
			} else {
				new SlideMenu().execute(Math.abs(l.leftMargin), SPEED);
			}
		} else if (l.leftMargin > 0) {
			if (Math.abs(l.leftMargin) > (leftLayout.getLayoutParams().width / 2)) {
				new SlideMenu().execute(leftLayout.getLayoutParams().width
						- Math.abs(l.leftMargin), SPEED);
			} else {
				new SlideMenu().execute(Math.abs(l.leftMargin), -SPEED);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Intent intent = null;
		switch (index) {
		case 1:
			intent = new Intent(this, TaskActivity.class);
			break;
		case 2:
			intent = new Intent(this, MyTaskCheckListActivity.class);
			break;
		case 3:
			intent = new Intent(this, ScoreRankingActivity.class);
			break;
		case 4:
			intent = new Intent(this, ToTaskActivity.class);
			break;
		case 5:
			intent = new Intent(this, TargetActivity.class);
			break;
		case 6:
			intent = new Intent(this, ManagerMailActivity.class);
			break;
		case 7:
			intent = new Intent(this, TodoListActivity.class);
			break;
		case 8:
			intent = new Intent(this, ExamActivity.class);
			break;
		case 9:
			intent = new Intent(this, MessageActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// The exit button asks for confirmation. The positive button clears the cached login files
		// and opens LoginActivity through quick(); the negative button just closes the dialog.
		if (v == quick) {
			new AlertDialog.Builder(this).setTitle("退出").setMessage("是否退出？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							quick();
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else if (v == taskIcon) {
			Intent intent = new Intent(this, TaskActivity.class);
			startActivity(intent);
		} else if (v == checkList) {
			Intent intent = new Intent(this, MyTaskCheckListActivity.class);
			startActivity(intent);
		} else if (v == jifenpaihang) {
			Intent intent = new Intent(this, ScoreRankingActivity.class);
			startActivity(intent);
		} else if (v == renwuxiapai) {
			Intent intent = new Intent(this, ToTaskActivity.class);
			startActivity(intent);
		} else if (v == daibanshixiang) {
			Intent intent = new Intent(this, TodoListActivity.class);
			startActivity(intent);
		} else if (v == message) {
			Intent intent = new Intent(this, MessageActivity.class);
			startActivity(intent);
		} else if (v == managerMail) {
			Intent intent = new Intent(this, ManagerMailActivity.class);
			startActivity(intent);
		} else if (v == target) {
			Intent intent = new Intent(this, TargetActivity.class);
			startActivity(intent);
		} else if (v == leave) {
			Intent intent = new Intent(this, ExamActivity.class);
			startActivity(intent);
		} else if (v == setup) {
			Intent intent = new Intent(this, MainBgActivity.class);
			startActivity(intent);
		} else if (v == signin) {
			signinout(1);
		} else if (v == signout) {
			signinout(2);
		}
	}

	/**
	 * Type 1 is sign-in, any other value sign-out. Starting the client leads to
	 * MyLocationListener, which sends the request using signType.
	 */
	private void signinout(int type) {
		mLocationClient.start();
		signType = type;
		signText = type == 1 ? "签到" : "签退";
	}

	/**
	 * Deletes the cached files al.dat, u_inf.dat and dreams.dat, then opens LoginActivity; the
	 * start-up requests depend on u_inf.dat.
	 */
	private void quick() {
		File filesDir = getFilesDir();
		File alFile = new File(filesDir, "al.dat");
		alFile.delete();

		File userFile = new File(filesDir, "u_inf.dat");
		userFile.delete();

		File dreamsFile = new File(filesDir, "dreams.dat");
		dreamsFile.delete();

		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns false so the touched view keeps its normal handling after the detector sees the
		// event.
		mGestureDetector.onTouchEvent(event);

		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// ACTION_UP is checked before the detector runs, so the snap happens once at the end of
		// any gesture that scrolled. The method returns false whatever the children did with the
		// event.
		if ((MotionEvent.ACTION_UP == ev.getAction()) && bIsScrolling) {
			onRelease();
		}

		mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		bIsScrolling = false;
		mScroll = 0;
		iLimited = 0;

		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mainLayout
				.getLayoutParams();

		if (l.leftMargin > 0) {
			iLimited = 1;
		} else if (l.leftMargin < 0) {
			iLimited = -1;
		}

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			onScroll(distanceX);
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Animates a slide. params[0] is a distance in pixels and params[1] a signed step size. The
	 * background thread only counts steps; each published step moves the panels through
	 * onProgressUpdate on the UI thread.
	 */
	public class SlideMenu extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (params.length != 2) {
				Log.e(TAG, "error, params must have 2!");
			}

			// The step count is the distance divided by the step size, rounded up: 23 px at step 5
			// gives 4 full steps plus 1, so 5 steps.
			int n = params[0] / Math.abs(params[1]);
			int r = params[0] % Math.abs(params[1]);
			if (r != 0) {
				++n;
			}

			for (int i = 0; i < n; ++i) {
				publishProgress(params[0], params[1], (i + 1));
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values.length != 3) {
				Log.e(TAG, "error, values must have 3!");
			}

			// s is the distance covered after this step and r the distance left. While r > 0 a
			// full step is taken; the last step covers only what is left. For 23 px at step -5,
			// step 5 has s = 25 and r = -2, so offset = -(5 - 2) = -3, making 4×5 + 3 = 23 px in
			// all. When r = 0 the last step is a full one.
			int s = Math.abs(values[1]) * values[2];
			int r = values[0] - s;
			int offset;
			if (values[1] < 0) {
				offset = (r > 0) ? values[1] : -(Math.abs(values[1])
						- Math.abs(r));
			} else {
				offset = (r > 0) ? values[1] : (Math.abs(values[1]) - Math
						.abs(r));
			}
			rollLayout(offset);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Passes a non-empty response body unchanged to changeMsgCount; a failed request leaves the
	 * badge as it was.
	 */
	class UnReadMsgCountHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			// Decoded with the platform default charset, as in the other handlers.
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				changeMsgCount(result);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

		}

	}

	/**
	 * Opens DreamDialogActivity with the response as its "text" extra, then writes an empty
	 * dreams.dat only so its timestamp restarts the 30-minute check in getDreamInfos.
	 */
	class DreamHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				Intent intent = new Intent(MainActivity.this,
						DreamDialogActivity.class);
				intent.putExtra("text", result);
				startActivity(intent);

				FileUtil.saveFile(getFilesDir(), "dreams.dat", "");
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

		}

	}

	/**
	 * The daily-word view is shown only when the response is non-empty, so an empty reply keeps
	 * the view's layout visibility.
	 */
	class EveryDayWordHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				everyDay.setVisibility(View.VISIBLE);
				everyDay.setText(result);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

		}

	}

	/**
	 * Overwrites the cached user JSON that the panel, the sign buttons and the start-up requests
	 * read; the views already shown are not refreshed here.
	 */
	class UInfHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String data = new String(responseBody);
			if (!TextUtils.isEmpty(data)) {
				FileUtil.saveFile(getFilesDir(), "u_inf.dat", data);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

		}

	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix only shows a failure toast and leaves the client running, so the 5000 ms
			// scan span can deliver another fix.
			if (location == null) {
				Toast.makeText(MainActivity.this, "获取位置信息失败",
						Toast.LENGTH_SHORT).show();
			} else {
				// Sends "longitude,latitude" with the user id and signType, then stops the client,
				// so each button click posts at most once.
				String longlati = location.getLongitude() + "," + location.getLatitude();
				File filesDir = getFilesDir();
				String user = FileUtil.readFile(filesDir, "u_inf.dat");
				String uid = JsonUtil.findByKey(user, "teId");
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("uid", uid);
				params.put("lola", longlati);
				params.put("type", "" + signType);
				client.post("https://www.app-server.example/interface/signinout", params,
						new SignHandler());

				mLocationClient.stop();
			}
		}
	}

	/**
	 * Parses the JSON reply. The "result" field picks the toast, and the "distance" and "time"
	 * fields fill its text; a status matching no branch shows nothing.
	 */
	class SignHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String status = JsonUtil.findByKey(jsonObject, "result");

					String distance = JsonUtil.findByKey(jsonObject, "distance");
					if (!TextUtils.isEmpty(distance)) {
						// Distance arrives in metres. Above 1000 it is divided by 1000 to one
						// decimal through Arith.div and the unit gains a prefix, and a trailing
						// ".0" is dropped: "1500" gives "1.5千米", and "800" gives 800.0 then
						// "800米".
						Double d = Double.valueOf(distance);
						String unit = "米";
						if (d > 1000) {
							d = Arith.div(d, 1000.0, 1);
							unit = "千" + unit;
						}
						distance = (d + unit).replace(".0" + unit, unit);
					}

					String time = JsonUtil.findByKey(jsonObject, "time");

					if ("over_distance".equals(status)) {
						Toast.makeText(
								MainActivity.this,
								"您距离公司" + distance + "，请到公司再" + signText + "吧",
								Toast.LENGTH_SHORT).show();
					} else if ("already".equals(status)) {
						Toast.makeText(MainActivity.this,
								"您今天" + signText + "时间" + time,
								Toast.LENGTH_SHORT).show();
					} else if ("signfirst".equals(status)) {
						Toast.makeText(MainActivity.this, "请先签到",
								Toast.LENGTH_SHORT).show();
					} else if ("succ".equals(status)) {
						Toast.makeText(MainActivity.this, "您已成功" + signText + "，时间："
								+ time, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Any transport failure shows a toast built from signText, so it names whichever
			// action was attempted.
			Toast.makeText(MainActivity.this, signText + "失败，请稍后再试",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Handles the two extras separately. "count" follows changeMsgCount's rules, including "-1" to
	 * decrement. Any non-empty "bg_img" selects the drawable field main_bg_ plus that value by
	 * reflection; unlike setBackgroundImg, "1" gets no special case here.
	 */
	public class UnReadMsgBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String count = intent.getStringExtra("count");
			if (!TextUtils.isEmpty(count)) {
				changeMsgCount(count);
			}

			String bg = intent.getStringExtra("bg_img");
			if (!TextUtils.isEmpty(bg)) {
				try {
					mainLayout.setBackgroundResource(R.drawable.class.getField(
							"main_bg_" + bg).getInt(null));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
