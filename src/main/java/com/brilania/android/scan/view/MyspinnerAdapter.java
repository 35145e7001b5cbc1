package com.brilania.android.scan.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 下拉选择列表：每行一个文字，chooseIndex 所在行加粗并换底色
 */
public class MyspinnerAdapter extends BaseAdapter {

	public int chooseIndex = 0;

	private Context mContext;
	private List<String> mList;

	public MyspinnerAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView instanceof TextView) {
			tv = (TextView) convertView;
		} else {
			tv = new TextView(mContext);
			int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(16);
		}
		boolean chosen = position == chooseIndex;
		tv.setText(mList.get(position));
		tv.setSelected(chosen);
		tv.setTypeface(null, chosen ? Typeface.BOLD : Typeface.NORMAL);
		tv.setTextColor(chosen ? Color.WHITE : Color.DKGRAY);
		tv.setBackgroundColor(chosen ? 0xFF3A8FD8 : Color.TRANSPARENT);
		return tv;
	}
}
