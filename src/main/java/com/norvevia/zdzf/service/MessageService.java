package com.norvevia.zdzf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;

import org.apache.http.Header;

/**
 * 定时获取未读消息数量，广播给主界面更新角标
 */
public class MessageService extends Service {

	/**
	 * 两次获取之间的间隔
	 */
	private static final long PERIOD = 60 * 1000;

	private Handler handler;
	private Runnable poll;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		poll = new Runnable() {
			@Override
			public void run() {
				getUnreadMsgCount();
				handler.postDelayed(this, PERIOD);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(poll);
		handler.post(poll);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	/**
	 * 获取未读消息数量，未登录（没有u_inf.dat）时不请求
	 */
	private void getUnreadMsgCount() {
		String user = FileUtil.readFile(getFilesDir(), "u_inf.dat");
		String uid = JsonUtil.findByKey(user, "teId");
		if (uid != null && uid.matches("\\d+")) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("tmStatus", "0");
			params.put("count", "1");// 获取总数
			client.post("http://www.app-server.example/interface/messagelist", params,
					new UnReadMsgCountHandler());
		}
	}

	class UnReadMsgCountHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				Intent intent = new Intent("com.norvevia.zdzf.MAIN_UNREAD_MSG");
				intent.putExtra("count", result);
				sendBroadcast(intent);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

		}
	}
}
