package com.brilania.android.scan.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilania.android.scan.activity.MessageWebActivity;
import com.brilania.android.scan.activity.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists message JSON objects and also handles clicks, so it must be registered as both adapter and
 * item click listener.
 */
public class MessageAdapter extends BaseAdapter implements
		OnItemClickListener {

	private List<JSONObject> mList = null;

	private Context mContext = null;

	/**
	 * The list is held by reference, so later changes to it show up after notifyDataSetChanged.
	 */
	public MessageAdapter(Context ctx, List<JSONObject> mdList) {

		mContext = ctx;

		this.mList = mdList;

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public JSONObject getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Position doubles as the id, so ids are not stable if the list is reordered.
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder vh;
		if (arg1 == null) {
			arg1 = LayoutInflater.from(mContext).inflate(R.layout.message_item,
					arg2, false);
			vh = new ViewHolder();
			vh.summary_tv = (TextView) arg1.findViewById(R.id.message_summary);
			vh.title_tv = (TextView) arg1.findViewById(R.id.message_title);
			vh.time_tv = (TextView) arg1.findViewById(R.id.message_time);
			vh.new_iv = (ImageView) arg1.findViewById(R.id.is_new);
			arg1.setTag(vh);
		}
		// Recycled rows keep their holder in the tag, so every field below must be reset on each
		// bind, including the new badge visibility.
		vh = (ViewHolder) arg1.getTag();
		JSONObject msg = mList.get(arg0);

		// A missing key throws on the first getString, leaving later fields showing values from
		// the recycled row.
		try {
			vh.title_tv.setText(msg.getString("title"));
			vh.summary_tv.setText(msg.getString("description"));
			vh.time_tv.setText(msg.getString("createTime"));
			// Only isRead == 0 counts as unread; any other number hides the badge.
			if (msg.getInt("isRead") == 0) {
				vh.new_iv.setVisibility(View.VISIBLE);
			} else {
				vh.new_iv.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arg1;
	}

	private class ViewHolder {

		private TextView  summary_tv,title_tv,time_tv;

		private ImageView new_iv;

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			// The badge is hidden and the item is marked read, so a rebind keeps it hidden.
			ViewHolder vh = (ViewHolder) arg1.getTag();
			vh.new_iv.setVisibility(View.GONE);
			getItem(arg2).put("isRead", 1);
			String id = getItem(arg2).getString("messageid");
			String logId = getItem(arg2).getString("logId");
			Intent intent = new Intent(mContext,MessageWebActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("logId", logId);
			mContext.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
