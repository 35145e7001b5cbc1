/*
 * A popup that lets the user pick a date on three wheels: year (from 2009 to the year at
 * construction), month and day. The constructor sets up the popup and then calls findView,
 * adjustView, setListener and setDate in that order; findView must run first because the other
 * three use the wheel fields it fills. The year and month wheels' change listeners rebuild the day
 * wheel's adapter to 28, 29, 30 or 31 entries. getSetCalendar reads the three selections back as a
 * Calendar. The confirm button runs the caller's listener if one was given, and otherwise
 * dismisses the popup.
 */
package com.brilania.android.scan.view.wheel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilania.android.scan.activity.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DatePickWheelWindow extends PopupWindow {

	private Context mContext;
	private View layout;
	private TextView btn_sure, btn_cancel;
	private Calendar calendar;

	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	
	/**
	 * START_YEAR is the year at wheel index 0. END_YEAR is static, so each new instance overwrites
	 * it with the current year for every instance.
	 */
	private static int START_YEAR = 2009, END_YEAR;

	private View.OnClickListener sure_listen;
	
	/**
	 * Months are 1-based strings here, so callers test String.valueOf(monthIndex + 1). A month in
	 * neither list is February.
	 */
	String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	String[] months_little = { "4", "6", "9", "11" };

	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);

	public DatePickWheelWindow(Context context, View menuView,
			View.OnClickListener clickListener) {
		super(menuView);

		if (clickListener != null) {
			sure_listen = clickListener;
		}

		this.layout = LayoutInflater.from(context).inflate(
				R.layout.time_layout, null);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Giving the popup a non-null background lets setOutsideTouchable(true) dismiss it when
		// the user touches outside it.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		this.setFocusable(true);
		this.setContentView(layout);
		this.mContext = context;
		calendar = Calendar.getInstance();
		END_YEAR = calendar.get(Calendar.YEAR);
		findView();
		adjustView();
		setListener();
		setDate();
	}

	// 初始化控件
	private void findView() {
		wv_year = (WheelView) layout.findViewById(R.id.year);
		// The day wheel gets no adapter here; setDate gives it one later.
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_year.setLabel("年");
		wv_year.setCyclic(false);

		wv_month = (WheelView) layout.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setLabel("月");
		wv_month.setCyclic(false);

		wv_day = (WheelView) layout.findViewById(R.id.day);
		wv_day.setLabel("日");
		wv_day.setCyclic(false);

		btn_sure = (TextView) layout.findViewById(R.id.btn_datetime_sure);
		btn_cancel = (TextView) layout.findViewById(R.id.btn_datetime_cancel);
	}

	private void adjustView() {
		// 13 is scaled by screen density. At density 1.5, 13 × 1.5 + 0.5 = 20.0, which truncates
		// to 20.
		int textSize = pixelsToDip(mContext.getResources(), 13);
		wv_day.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
	}

	/**
	 * Multiplies by density and does not divide, so the result is dp turned into pixels, rounded
	 * by adding 0.5 before the int cast.
	 */
	public int pixelsToDip(Resources resource, int pixelValue) {
		// 取得当前设备的屏幕密度缩放比例
		float scale = resource.getDisplayMetrics().density;

		// 数值 乘以 缩放比例，四舍五入取整
		return (int) (pixelValue * scale + 0.5f);
	}

	// 设置监听器
	private void setListener() {
		// Only year and month get listeners, because together they decide how many days the month
		// has.
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);

		if (sure_listen != null) {
			btn_sure.setOnClickListener(sure_listen);
		} else {
			btn_sure.setOnClickListener(dismissListener);
		}
		btn_cancel.setOnClickListener(dismissListener);
	}

	// 获取选中的日历
	public Calendar getSetCalendar() {
		// Calendar.set takes a 0-based month, so the month index is passed as is. Only the day
		// index needs +1. The time-of-day fields keep the current time.
		Calendar c = Calendar.getInstance();
		c.set(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem(),
				wv_day.getCurrentItem() + 1);
		return c;
	}

	// 根据系统日期设置日历
	public void setDate() {
		// Reads the Calendar captured in the constructor, so the wheels show the date at which the
		// popup was built.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);

		// 设置滚轮选中时间
		wv_year.setCurrentItem(year - START_YEAR);
		// Month index 0 is January on both Calendar and the 1–12 wheel, so no offset is needed.
		wv_month.setCurrentItem(month);

		// 判断每个月有多少天
		if (list_big.contains(String.valueOf(month + 1))) {
			// For example, a July calendar month of 6 becomes "7", which is in list_big, so the
			// day wheel gets 31 days.
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				// Gregorian leap rule: 2024 gives 29 days, 2100 gives 28 (divisible by 100 but not
				// 400), and 2000 gives 29.
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		// The day wheel is 1-based, so the day of month minus one is its index.
		wv_day.setCurrentItem(day - 1);
	}

	/**
	 * 滚轮选择日期后 , 设置每月的天数
	 */
	private final OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Turns the new index into a year, e.g. index 15 → 2024. The month comes from the
			// month wheel's current item.
			int year_num = newValue + START_YEAR;
			// 判断大小月及是否闰年，用来确定"日"的数据
			if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(wv_month
					.getCurrentItem() + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// 闰年
				if ((year_num % 4 == 0 && year_num % 100 != 0)
						|| year_num % 400 == 0) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		}
	};

	/**
	 * 滚轮选择每月的日期数目
	 */
	private final OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			// The wheel index is 0-based, so index 1 maps to "2" (February), which falls through
			// to the leap-year check.
			int month_num = newValue + 1;
			// 判断大小月及是否闰年，用来确定"日"的数据
			if (list_big.contains(String.valueOf(month_num))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month_num))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// The year is recomputed from the year wheel's current index, the same way
				// getSetCalendar does it.
				if (((wv_year.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_year.getCurrentItem() + START_YEAR) % 100 != 0)
						|| (wv_year.getCurrentItem() + START_YEAR) % 400 == 0) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}

			}
		}
	};

	/**
	 * 应用点击事件: 默认关闭
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Used by the cancel button, and also by the confirm button when no listener was
			// given.
			DatePickWheelWindow.this.dismiss();
		}
	};
}
