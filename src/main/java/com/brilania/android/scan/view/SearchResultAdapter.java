/*
 * Binds result records held as JSON objects into rows of a caller-supplied layout, showing the
 * name, barcode, date, result text, an amount and an amount label. Both the amount and its label
 * depend on the record's type string, which is read several times from the same object.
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

public class SearchResultAdapter extends ArrayAdapter<JSONObject> {
	Context context;
	int resourceId;

	/**
	 * The resource id is inflated as the full row, so that layout must contain all seven view ids
	 * looked up in getView.
	 */
	public SearchResultAdapter(Context context, int textViewResourceId,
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
			vh.code_type = (TextView) convertView
					.findViewById(R.id.code_type);
			vh.code_amounts = (TextView) convertView
					.findViewById(R.id.code_amounts);
			vh.user_date = (TextView) convertView
					.findViewById(R.id.user_date);
			vh.tx_amounts = (TextView) convertView
					.findViewById(R.id.codeamount);
			vh.result_desc = (TextView) convertView
					.findViewById(R.id.desc_result);
			convertView.setTag(vh);
		}
		vh = (ViewHolder) convertView.getTag();
		JSONObject jsonObject = getItem(position);
		
		// getString throws on a missing key, so every field after the failing one is left unset
		// for this row.
		try {
			vh.code_name.setText(jsonObject.getString("name"));
			vh.code_code.setText(jsonObject.getString("barcode"));
			vh.user_date.setText(jsonObject.getString("date"));
			String result = jsonObject.getString("result");
			vh.result_desc.setText(result);
			// A result of 失败 forces the amount to 0 unless the type is "1". For example, result 失败
			// with type "2" and amount 50 shows 0, while the same record with type "1" shows 50.
			if (result.equals("失败")
					&& !jsonObject.getString("type").equals("1")) {
				vh.code_amounts.setText("0");
			} else {
				vh.code_amounts.setText(jsonObject.getString("amount"));
			}
			String str_type = FToolUtil.typeToText(jsonObject.getString("type"));
      // Types "1" and "2" share the amounts_t label and type "0" gets amounts_s; any other type
      // value leaves the label text as it was.
      if (jsonObject.getString("type").equals("2")
              || jsonObject.getString("type").equals("1")) {
        vh.tx_amounts.setText(R.string.amounts_t);
      } else if (jsonObject.getString("type").equals("0")) {
        vh.tx_amounts.setText(R.string.amounts_s);
      }
  		vh.code_type.setText(str_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private static class ViewHolder {
		private TextView code_name;
		private TextView code_code;
		private TextView code_type;
		private TextView code_amounts;
		private TextView user_date;
		private TextView tx_amounts;
		private TextView result_desc;
	}
}
