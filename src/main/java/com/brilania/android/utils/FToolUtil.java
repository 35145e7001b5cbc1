/*
 * Static helpers for the version check and update download, for date and time strings, and for
 * mapping voucher type codes.
 */
package com.brilania.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.brilania.android.scan.activity.CustomActivity;
import com.brilania.android.scan.activity.FCDownloadProBar;
import com.brilania.android.scan.activity.MainMenuActivity;
import com.brilania.android.scan.engine.ServiceResponse;

import java.text.DecimalFormat;
import java.util.Calendar;

public class FToolUtil {
	/**
	 * Set by checkVersion to the reply's url with apk_name appended, just before FCDownloadProBar
	 * starts.
	 */
	public static String url_apk = "";

	/**
	 * 检测版本更新，确认是否进行程序更新
	 */
	public static void checkVersion(Context ctx) {
		// Runs the request synchronously on the calling thread.
		ServiceResponse result = Task.checkVer();
		String state = result.getState();
		if (state == null)
			return;
		if (state.equals("0")) {
			// Any difference from FConstant.VERSION, not only a higher value, counts as an update
			// being needed.
			if (!result.getString("needupdate").equals(
					FConstant.VERSION)) {
				url_apk = result.getString("url") + FConstant.apk_name;
				Log.d("----------------=allpath", "filename:" + url_apk);
				((CustomActivity) ctx).stopWaiting();
				Intent in = new Intent();
				in.setClass(ctx, FCDownloadProBar.class);
				ctx.startActivity(in);
			} else {
				// The "already latest" toast shows only for MainMenuActivity; other callers get no
				// feedback.
				if (ctx instanceof MainMenuActivity) {
					((MainMenuActivity) ctx).stopWaiting();
					Toast.makeText(ctx, "已是最新版", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			((CustomActivity) ctx).stopWaiting();
			Toast.makeText(ctx, result.getDesc_result(), Toast.LENGTH_SHORT).show();
		}
	}

	//获取本地date 方法
	public static String getDate() {
		// The "00" pattern zero-pads month and day: month 3 and day 5 become "03" and "05", giving
		// year-MM-dd.
		DecimalFormat decimal = new DecimalFormat("00");
		long time = System.currentTimeMillis();
		Calendar mcalendar = Calendar.getInstance();
		mcalendar.setTimeInMillis(time);
		//得到当前的年
		int mYear = mcalendar.get(Calendar.YEAR);
		//得到当前的月
		int mMonth = mcalendar.get(Calendar.MONTH)+1;
		//得到当前的日
		int mDay = mcalendar.get(Calendar.DAY_OF_MONTH);
		return new StringBuilder().append(mYear).append("-").append(decimal.format(mMonth)).append("-").append(decimal.format(mDay)).toString();

	}
	
	//转化类型 方法   
	public static String changeType(int type){
		// Maps 0 to "-1" and 1–3 to the same digit. Any other input returns null.
		String type_str = null;
		switch(type){
		case 0:
			type_str		= "-1";
			break;
		case 1:
			type_str		= "1";
			break;
		case 2:
			type_str		= "2";
			break;
		case 3:
			type_str		= "3";
			break;
		}
		return type_str;
	}
	
	public static String typeToText(String type){
		String text = null;
		// Throws NumberFormatException on non-numeric input. Values outside -1..2 return null.
		int int_type = Integer.valueOf(type);
		switch(int_type){
		case -1:
			text = FConstant.SPINNER_TYPE[0];
			break;
		case 0:
			text = FConstant.SPINNER_TYPE[1];
			break;
		case 1:
			text = FConstant.SPINNER_TYPE[2];
			break;
		case 2:
			text = FConstant.SPINNER_TYPE[3];
			break;
		}
		return text;
	}
	
	//获取当前时间
	public static String getTime(){
		DecimalFormat decimal = new DecimalFormat("00");
		Time t=new Time();
		t.setToNow();
		int year = t.year;
		// Time.month is 0-based, hence the +1. Two spaces separate the date from the time, and
		// every time part is zero-padded.
		int month= t.month+1;
		int day = t.monthDay;
		int hour = t.hour;    // 0-23
		int minute = t.minute;
		int second = t.second;
		return new StringBuilder().append(year).append("-").append(decimal.format(month)).append("-").append(decimal.format(day)).append("  ")
							.append(decimal.format(hour)).append(":").append(decimal.format(minute)).append(":").append(decimal.format(second)).toString();
	}
}
