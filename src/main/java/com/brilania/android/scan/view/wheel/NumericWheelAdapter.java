package com.brilania.android.scan.view.wheel;

/**
 * 数字滚轮适配器，显示 minValue 到 maxValue 之间的整数
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int mMinValue;
	private int mMaxValue;
	// 可选的格式，如 "%02d"
	private String mFormat;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, mMaxValue - mMinValue + 1);
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) return null;
		return format(mMinValue + index);
	}

	@Override
	public int getMaximumLength() {
		return Math.max(format(mMaxValue).length(), format(mMinValue).length());
	}

	private String format(int value) {
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
