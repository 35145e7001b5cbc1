package com.brilania.android.scan.view.wheel;

/**
 * Reports scroll start and end, separately from item changes reported by OnWheelChangedListener.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.   滚动开始
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.  滚动完毕
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
