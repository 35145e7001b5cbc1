package com.brilania.android.scan.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：以当前项为中心显示若干项，上下拖动切换当前项
 */
public class WheelView extends View {

	// 可见条目数
	private static final int VISIBLE_ITEMS = 5;

	/** 文字大小(px) */
	public int TEXT_SIZE = 24;

	private WheelAdapter mAdapter;
	private String mLabel;
	private boolean mCyclic;
	private int mCurrentItem;
	private float mLastY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	/** 设置适配器，当前项超出新的条目数时收到最后一项 */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		int count = getItemsCount();
		if (mCurrentItem >= count) changeCurrentItem(Math.max(0, count - 1));
		requestLayout();
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.remove(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 超出范围时忽略；循环模式下取模回绕 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) return;
		if (index < 0 || index >= count) {
			if (!mCyclic) return;
			index = (index % count + count) % count;
		}
		changeCurrentItem(index);
	}

	private void changeCurrentItem(int index) {
		if (index == mCurrentItem) return;
		int old = mCurrentItem;
		mCurrentItem = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		return Math.max(1, TEXT_SIZE * 2);
	}

	// 取第 index 项的文字，循环模式下回绕，否则越界返回 null
	private String getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) return null;
		if (mCyclic) index = (index % count + count) % count;
		return index < 0 || index >= count ? null : mAdapter.getItem(index);
	}

	private float getLabelWidth() {
		return mLabel == null ? 0 : mPaint.measureText(mLabel) + TEXT_SIZE / 4f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mPaint.setTextSize(TEXT_SIZE);
		int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
		int width = (int) (mPaint.measureText("0") * Math.max(2, maxLength) + getLabelWidth() + TEXT_SIZE)
				+ getPaddingLeft() + getPaddingRight();
		int height = VISIBLE_ITEMS * getItemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() == 0) return;
		mPaint.setTextSize(TEXT_SIZE);
		int itemHeight = getItemHeight();
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getLabelWidth()) / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baseline = centerY - (fm.ascent + fm.descent) / 2;
		// 当前项的高亮背景
		mPaint.setColor(0x223A8FD8);
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mPaint);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			String text = getItemText(mCurrentItem + i);
			if (text == null) continue;
			mPaint.setColor(i == 0 ? 0xFF000000 : 0xFF999999);
			mPaint.setFakeBoldText(i == 0);
			canvas.drawText(text, centerX, baseline + i * itemHeight, mPaint);
		}
		// 标签画在当前项右侧
		if (mLabel != null) {
			String current = getItemText(mCurrentItem);
			mPaint.setTextAlign(Paint.Align.LEFT);
			mPaint.setColor(0xFF3A8FD8);
			canvas.drawText(mLabel, centerX + (current == null ? 0 : mPaint.measureText(current) / 2) + TEXT_SIZE / 4f,
					baseline, mPaint);
		}
		mPaint.setFakeBoldText(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			for (OnWheelScrollListener l : mScrollingListeners) l.onScrollingStarted(this);
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指每经过一个条目高度，当前项移动一格(上滑向后，下滑向前)
			int itemHeight = getItemHeight();
			int steps = (int) ((mLastY - event.getY()) / itemHeight);
			if (steps != 0) {
				mLastY -= steps * itemHeight;
				int target = mCurrentItem + steps;
				if (!mCyclic) target = Math.max(0, Math.min(getItemsCount() - 1, target));
				setCurrentItem(target);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener l : mScrollingListeners) l.onScrollingFinished(this);
			break;
		}
		return true;
	}
}
