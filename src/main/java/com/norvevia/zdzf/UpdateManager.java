package com.norvevia.zdzf;

import java.io.File;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.norvevia.zdzf.util.JsonUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本：服务器上的版本号大于本应用的版本号时提示更新，确认后下载安装包并打开
 */
public class UpdateManager {

	private static final String VERSION_URL = "http://www.app-server.example/interface/version";

	private Context mContext;
	private ProgressDialog progressDialog;
	private RequestHandle download;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 向服务器询问最新版本
	 */
	public void start() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(VERSION_URL, new RequestParams(), new VersionHandler());
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showNoticeDialog(final String url) {
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title).setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(url);
					}
				}).setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showDownloadDialog(String url) {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(R.string.soft_updating);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.soft_update_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download.cancel(true);
						dialog.dismiss();
					}
				});
		progressDialog.show();

		String name = url.substring(url.lastIndexOf('/') + 1);
		if (TextUtils.isEmpty(name)) {
			name = "update.apk";
		}
		File apk = new File(mContext.getExternalCacheDir(), name);
		AsyncHttpClient client = new AsyncHttpClient();
		download = client.get(url, new DownloadHandler(apk));
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	class VersionHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					String versionCode = JsonUtil.findByKey(obj, "versionCode");
					String url = JsonUtil.findByKey(obj, "url");
					if (versionCode != null && versionCode.matches("\\d+") && !TextUtils.isEmpty(url)
							&& Integer.parseInt(versionCode) > getVersionCode()) {
						showNoticeDialog(url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

		}
	}

	class DownloadHandler extends FileAsyncHttpResponseHandler {

		public DownloadHandler(File file) {
			super(file);
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			if (totalSize > 0) {
				progressDialog.setProgress((int) (bytesWritten * 100L / totalSize));
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			progressDialog.dismiss();
			installApk(file);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
			progressDialog.dismiss();
		}
	}
}
