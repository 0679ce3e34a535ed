/*
 * Approval hub screen with nine image buttons, each of which opens another screen: four for new
 * requests (leave, goods, WipeOut, game) and five for lists or approval. The goods, WipeOut and
 * game lists share ExamMyListActivity and differ only in the execution extra, while the leave list
 * opens LeaveMine with pos "0".
 */
package com.norvevia.zdzf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class ExamActivity extends BaseActivity {

	private ImageView addLeave, addGoods, addWipeOut, addGame;
	private ImageView leaveList, goodsList, wipeOutList, gameList, exam;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it.
		// setTitleBar runs only after both, because back_title and title_name live in the titlebar
		// layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.exam);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		setTitleBar("审批管理");
		init();
	}
	
	private void init() {
		addLeave = (ImageView) findViewById(R.id.add_leave);
		addGoods = (ImageView) findViewById(R.id.add_goods);
		addWipeOut = (ImageView) findViewById(R.id.add_wipeout);
		addGame = (ImageView) findViewById(R.id.add_game);
		leaveList = (ImageView) findViewById(R.id.leave_list);
		goodsList = (ImageView) findViewById(R.id.goods_list);
		wipeOutList = (ImageView) findViewById(R.id.wipeout_list);
		gameList = (ImageView) findViewById(R.id.game_list);
		exam = (ImageView) findViewById(R.id.exam);
		addLeave.setOnClickListener(this);
		addGoods.setOnClickListener(this);
		addWipeOut.setOnClickListener(this);
		addGame.setOnClickListener(this);
		leaveList.setOnClickListener(this);
		goodsList.setOnClickListener(this);
		wipeOutList.setOnClickListener(this);
		gameList.setOnClickListener(this);
		exam.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Runs first, so a tap on the back icon or the title still closes the screen before the
		// button checks below.
		super.onClick(v);
		if(v == addLeave){
			Intent intent = new Intent(this, LeaveActivity.class);
			startActivity(intent);
		}else if(v == addGoods){
			Intent intent = new Intent(this, ExamGoodsAddActivity.class);
			startActivity(intent);
		}else if(v == addWipeOut){
			Intent intent = new Intent(this, ExamWipeOutAddActivity.class);
			startActivity(intent);
		}else if(v == addGame){
			Intent intent = new Intent(this, ExamGameAddActivity.class);
			startActivity(intent);
		}else if(v == leaveList){
			Intent intent = new Intent(this, LeaveMine.class);
			intent.putExtra("pos", "0");
			startActivity(intent);
		}else if(v == goodsList){
			Intent intent = new Intent(this, ExamMyListActivity.class);
			intent.putExtra("execution", "goods");
			startActivity(intent);
		}else if(v == wipeOutList){
			Intent intent = new Intent(this, ExamMyListActivity.class);
			intent.putExtra("execution", "wipeout");
			startActivity(intent);
		}else if(v == gameList){
			Intent intent = new Intent(this, ExamMyListActivity.class);
			intent.putExtra("execution", "game");
			startActivity(intent);
		}else if(v == exam){
			Intent intent = new Intent(this, ExamListActivity.class);
			startActivity(intent);
		}
	}

}
