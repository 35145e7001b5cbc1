/*
 * Binds send-log JSON objects into rows of a caller-supplied layout, showing the name, id, date
 * and the type converted to text by FToolUtil.typeToText. Views are looked up once per inflated
 * row and cached in a ViewHolder kept in the row's tag.
 */
package com.brilania.android.scan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilania.android.scan.activity.R;
import com.brilania.android.utils.FToolUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSendLogAdapter extends ArrayAdapter<JSONObject> {
	Context context;
	int resourceId;

	/**
	 * The resource id is inflated as the entire row, so that layout must hold code_name,
	 * code_code, send_date and code_type.
	 */
	public SearchSendLogAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(resourceId,
					parent, false);

			vh.code_name = (TextView) convertView
					.findViewById(R.id.code_name);
			vh.code_code = (TextView) convertView
					.findViewById(R.id.code_code);
			vh.send_date = (TextView) convertView
					.findViewById(R.id.send_date);
			vh.code_type = (TextView) convertView
					.findViewById(R.id.code_type);
			convertView.setTag(vh);
		}
		vh = (ViewHolder) convertView.getTag();
		JSONObject jsonObject = getItem(position);

		// A JSONException from any missing key stops binding the remaining fields and is only
		// logged.
		try {
			vh.code_name.setText(jsonObject.getString("name"));
			// The code_code view shows the record's id key.
			vh.code_code.setText(jsonObject.getString("id"));
			vh.send_date.setText(jsonObject.getString("date"));
			vh.code_type.setText(FToolUtil.typeToText(jsonObject
					.getString("type")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView code_name;

		TextView code_code;

		TextView send_date;
		
		TextView code_type;

	}
}
