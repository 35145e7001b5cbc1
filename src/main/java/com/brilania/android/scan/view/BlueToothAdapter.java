package com.brilania.android.scan.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 蓝牙设备列表，每项字符串格式为 "状态|名称|地址"
 */
public class BlueToothAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mList;

	public BlueToothAdapter(Context context, List<String> list) {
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
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			TextView name = new TextView(mContext);
			name.setTextSize(16);
			row.addView(name);
			row.addView(new TextView(mContext));
		}
		// 与 BlueToothSettingActivity 一样按 "|" 拆分
		String[] values = mList.get(position).split("\\|");
		((TextView) row.getChildAt(0)).setText(values[1] + "  (" + values[0] + ")");
		((TextView) row.getChildAt(1)).setText(values[2]);
		return row;
	}
}
