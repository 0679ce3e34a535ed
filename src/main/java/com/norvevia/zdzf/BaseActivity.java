/*
 * Shared base for the app's screens: it wires a custom title bar whose back icon and title text
 * both close the screen, looks up a key in the JSON stored in u_inf.dat under the app's files
 * directory, converts dp to pixels, and shows or hides one progress dialog that is created on
 * first use and reused. Subclasses call setTitleBar after installing the title bar layout, and
 * call super.onClick first so the back handling still runs.
 */
package com.norvevia.zdzf;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvevia.zdzf.dialog.CustomProgressDialog;
import com.norvevia.zdzf.util.FileUtil;
import com.norvevia.zdzf.util.JsonUtil;

public class BaseActivity extends Activity implements View.OnClickListener {
	public ImageView back;
	public TextView backT;
	public CustomProgressDialog progressDialog;
	
	public void setTitleBar(String titleName){
		back = (ImageView) findViewById(R.id.back_title);
		backT = (TextView) findViewById(R.id.title_name);
		backT.setText(titleName);
		back.setOnClickListener(this);
		backT.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == back || v == backT){
			finish();
		}
		
	}
	
	public String getLoginInfo(String key){
		String uinf = FileUtil.readFile(getFilesDir(), "u_inf.dat");
		return JsonUtil.findByKey(uinf, key);
	}
	
	/**
	 * The cast truncates toward zero: at density 1.5, 40 dp gives 60 px, and at density 1.33 it
	 * gives 53.
	 */
	public int dip(int dpValue){
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    			dpValue, this.getResources().getDisplayMetrics());
    }
	
	public float dp(int dpValue){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    			dpValue, this.getResources().getDisplayMetrics());
	}
	
	public void createProgressDialog(){
		if(progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(this);
		}
		progressDialog.show();
	}
	
	public void closeProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
}
