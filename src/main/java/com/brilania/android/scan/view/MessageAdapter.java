/*
 * Adapts a list of message JSON objects to a ListView and also acts as that list's item-click
 * listener. getView binds the title, description and createTime fields, plus an unread badge
 * driven by isRead. onItemClick marks the clicked row read in the same JSONObject the adapter
 * renders from, then opens MessageWebActivity with the message id and log id. The list is stored
 * by reference, so changes the caller makes to it appear once the view is refreshed.
 */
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

public class MessageAdapter extends BaseAdapter implements
		OnItemClickListener {

	private List<JSONObject> mList = null;

	private Context mContext = null;

	public MessageAdapter(Context ctx, List<JSONObject> mdList) {

		mContext = ctx;

		this.mList = mdList;

	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Views are looked up only for a freshly inflated row; recycled rows reuse the ViewHolder
		// already stored in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_item,
					parent, false);
			vh = new ViewHolder();
			vh.summary_tv = (TextView) convertView.findViewById(R.id.message_summary);
			vh.title_tv = (TextView) convertView.findViewById(R.id.message_title);
			vh.time_tv = (TextView) convertView.findViewById(R.id.message_time);
			vh.new_iv = (ImageView) convertView.findViewById(R.id.is_new);
			convertView.setTag(vh);
		}
		vh = (ViewHolder) convertView.getTag();
		JSONObject msg = mList.get(position);

		try {
			vh.title_tv.setText(msg.getString("title"));
			vh.summary_tv.setText(msg.getString("description"));
			vh.time_tv.setText(msg.getString("createTime"));
			// An isRead of 0 shows the badge and any other value hides it; both branches set the
			// visibility because a recycled row may still carry the previous row's state.
			if (msg.getInt("isRead") == 0) {
				vh.new_iv.setVisibility(View.VISIBLE);
			} else {
				vh.new_iv.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private class ViewHolder {

		private TextView  summary_tv,title_tv,time_tv;

		private ImageView new_iv;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		try {
			// The badge is hidden and the item is marked read, so a rebind keeps it hidden.
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.new_iv.setVisibility(View.GONE);
			getItem(position).put("isRead", 1);
			// getString throws if messageid or logId is absent; in that case the badge is already
			// hidden and isRead already set, but no activity starts.
			String id = getItem(position).getString("messageid");
			String logId = getItem(position).getString("logId");
			Intent intent = new Intent(mContext,MessageWebActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("logId", logId);
			mContext.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
