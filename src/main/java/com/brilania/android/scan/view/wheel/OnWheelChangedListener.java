package com.brilania.android.scan.view.wheel;

/**
 * Values are item indexes; DatePickWheelWindow adds its own offsets to get years or months.
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * 当滚动的列表值改变时广播通知
     * @param wheel the wheel view
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
