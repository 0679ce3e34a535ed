package com.norvevia.zdzf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.norvevia.zdzf.R;

/**
 * 加载中的进度框
 */
public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * 请求结束时界面可能已关闭：未显示时不做处理，窗口已脱离时忽略
	 */
	@Override
	public void dismiss() {
		if (!isShowing()) {
			return;
		}
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// 所属界面已销毁，窗口不再挂在WindowManager上
		}
	}
}
