package com.norvevia.zdzf;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 下拉选项的适配器，点击某项后通过handler告诉界面选中的位置
 */
public class OptionsAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	private ArrayList<String> list;

	public OptionsAdapter(Context context, Handler handler, ArrayList<String> list) {
		this.context = context;
		this.handler = handler;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.option_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.item_text);
		text.setText(list.get(position));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("selIndex", position);
				msg.setData(data);
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
