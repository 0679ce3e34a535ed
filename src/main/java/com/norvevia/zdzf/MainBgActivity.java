/*
 * Lets the user pick a background image and marks the chosen thumbnail with its check-mark view.
 * init pairs each thumbnail with its check mark through reflection on R.id, and stores the pairs
 * in insertion order. check reads the saved number from "bg_img.dat" and hides every check mark
 * except the one at that position. A click shows the clicked check mark, hides the rest, then
 * saves the number and broadcasts it.
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.norvevia.zdzf.util.FileUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置背景图Activity
 * 
 */
public class MainBgActivity extends BaseActivity {

	/**
	 * Thumbnail to check mark; insertion order matters because check picks the entry by position,
	 * so entry i means background i+1.
	 */
	private LinkedHashMap<ImageView, ImageView> checkeMap = new LinkedHashMap<ImageView, ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_bg_setup);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		setTitleBar("背景图设置");

		init();

		check();
	}

	private void init() {

		// Looks up "main_bg_i" and "main_bg_i_checked" by name; the first missing id ends the
		// loop, so only an unbroken run from 1 is kept.
		for (int i = 1; i <= 8; i++) {
			try {
				ImageView imgv = (ImageView) findViewById(R.id.class.getField(
						"main_bg_" + i).getInt(null));
				ImageView chk = (ImageView) findViewById(R.id.class.getField(
						"main_bg_" + i + "_checked").getInt(null));

				imgv.setOnClickListener(this);

				checkeMap.put(imgv, chk);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				break;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				break;
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * 确认选中的背景图并只显示选中的
	 * 
	 */
	private void check() {

		// Stays "1" when the file is missing, empty or cannot be read.
		String bgImg = "1";

		if (FileUtil.exists(getFilesDir(), "bg_img.dat")) {

			try {
				String read = FileUtil.read(this,
						"bg_img.dat");

				if (!TextUtils.isEmpty(read)) {
					bgImg = read;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// E.g. a stored "3" gives n = 2, so only the third check mark keeps its layout visibility
		// and the others become GONE.
		int n = Integer.parseInt(bgImg) - 1;

		int i = 0;
		for (Map.Entry<ImageView, ImageView> ent : checkeMap.entrySet()) {

			if (i != n) {
				ent.getValue().setVisibility(View.GONE);
			}

			i++;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		for (Map.Entry<ImageView, ImageView> ent : checkeMap.entrySet()) {

			if (v == ent.getKey()) {
				ent.getValue().setVisibility(View.VISIBLE);

				setBgImg(ent.getKey());
			} else {
				ent.getValue().setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 设置背景图
	 * 
	 * @param img
	 * 
	 */
	private void setBgImg(ImageView img) {
		// Gives a full name such as "package:id/main_bg_5"; find() extracts "5".
		String resName = img.getResources().getResourceName(img.getId());
		Pattern p = Pattern.compile("main_bg_(\\d+)");
		Matcher m = p.matcher(resName);

		String bg = "1";// 默认第一张
		if (m.find()) {
			bg = m.group(1);
		}

		try {
			FileUtil.save(MainBgActivity.this,
					"bg_img.dat", bg);// 保存本地

			// 通知主界面换图
			Intent intent = new Intent(
					"com.norvevia.zdzf.MAIN_UNREAD_MSG");
			intent.putExtra("bg_img", bg);
			sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
