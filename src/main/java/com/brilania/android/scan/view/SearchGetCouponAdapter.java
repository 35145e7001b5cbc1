/*
 * Binds coupon JSON objects into rows of a caller-supplied layout, showing the name, a readable
 * type from FToolUtil.typeToText, createDate and expireDate. The canSend flag passed at
 * construction decides whether each row's send button stays visible.
 */
package com.brilania.android.scan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilania.android.scan.activity.R;
import com.brilania.android.utils.FToolUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchGetCouponAdapter extends ArrayAdapter<JSONObject> {
	Context context;
	int resourceId;
	boolean canSendMar = false;
	String code_id;

	/**
	 * textViewResourceId is inflated as the whole row layout, not a single text view, so that
	 * layout must contain code_name, code_type, create_date, end_date and sendCodeButton.
	 */
	public SearchGetCouponAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects, boolean canSend) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resourceId = textViewResourceId;
		this.canSendMar = canSend;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resourceId,
					parent, false);
			vh.code_name = (TextView) convertView.findViewById(R.id.code_name);
			vh.code_type = (TextView) convertView.findViewById(R.id.code_type);
			vh.start_date = (TextView) convertView
					.findViewById(R.id.create_date);
			vh.end_date = (TextView) convertView.findViewById(R.id.end_date);
			vh.sendButton = (ImageView) convertView
					.findViewById(R.id.sendCodeButton);
			// Hiding the button only at inflation is enough because canSendMar is set once in the
			// constructor and not changed in this class, so every recycled row already has the
			// right visibility.
			if (!canSendMar) {
				vh.sendButton.setVisibility(View.GONE);
			}
			convertView.setTag(vh);
		}
		vh = (ViewHolder) convertView.getTag();
		JSONObject jsonObject = getItem(position);

		String type_s;
		try {
			vh.code_name.setText(jsonObject.getString("name"));
      type_s = FToolUtil.typeToText(jsonObject.getString("type"));
			vh.code_type.setText(type_s);
			vh.start_date.setText(jsonObject.getString("createDate"));
			vh.end_date.setText(jsonObject.getString("expireDate"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView code_name;
		TextView code_type;
		TextView start_date;
		TextView end_date;
		ImageView sendButton;

	}
}
