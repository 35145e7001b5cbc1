package com.brilania.android.scan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新 / 上拉加载容器，包裹一个 AdapterView(如 ListView)。
 * 第0个子View为头部提示，最后一个子View为底部提示，内容夹在中间。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	// 触发刷新的最小拖动距离(px)
	private static final int PULL_DISTANCE = 50;

	private TextView mHeaderView;
	private TextView mFooterView;
	private CharSequence mLastUpdated;
	private float mDownY;
	private boolean mHandled;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		mHeaderView = createTip(context);
		addView(mHeaderView);
		mFooterView = createTip(context);
		mFooterView.setText("正在加载...");
		addView(mFooterView);
	}

	private TextView createTip(Context context) {
		TextView tv = new TextView(context);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER);
		tv.setVisibility(GONE);
		return tv;
	}

	/** 内容(XML 中的子View或代码添加的View)始终插在头部与底部之间 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mFooterView != null && child != mFooterView) {
			int footer = indexOfChild(mFooterView);
			if (index < 1 || index > footer) index = footer;
			// 铺满的内容改为占用剩余空间，以免把底部提示挤出去
			if (params instanceof LayoutParams && params.height == LayoutParams.MATCH_PARENT) {
				params.height = 0;
				((LayoutParams) params).weight = 1;
			}
		}
		super.addView(child, index, params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** 头部刷新完成，保留上次的更新时间提示 */
	public void onHeaderRefreshComplete() {
		onHeaderRefreshComplete(mLastUpdated);
	}

	/** 头部刷新完成，并在头部显示最近更新时间 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		mHeaderRefreshing = false;
		mLastUpdated = lastUpdated;
		mHeaderView.setText(lastUpdated);
		mHeaderView.setVisibility(lastUpdated == null || lastUpdated.length() == 0 ? GONE : VISIBLE);
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		mFooterView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return handleTouch(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		handleTouch(e);
		return true;
	}

	// 记录按下位置，拖动超过阈值时触发刷新；返回本次是否触发(用于拦截列表的后续事件)
	private boolean handleTouch(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
			mHandled = false;
		} else if (!mHandled && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			float dy = e.getY() - mDownY;
			if (dy > PULL_DISTANCE && !mHeaderRefreshing && isAtTop()) {
				mHandled = mHeaderRefreshing = true;
				mHeaderView.setText("正在刷新...");
				mHeaderView.setVisibility(VISIBLE);
				if (mOnHeaderRefreshListener != null) mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (dy < -PULL_DISTANCE && !mFooterRefreshing && isAtEnd()) {
				mHandled = mFooterRefreshing = true;
				mFooterView.setVisibility(VISIBLE);
				if (mOnFooterRefreshListener != null) mOnFooterRefreshListener.onFooterRefresh(this);
			}
			return mHandled;
		}
		return false;
	}

	private AdapterView<?> findAdapterView() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) return (AdapterView<?>) getChildAt(i);
		}
		return null;
	}

	// 列表已滚动到顶部(没有列表或列表为空也算)
	private boolean isAtTop() {
		AdapterView<?> list = findAdapterView();
		if (list == null || list.getChildCount() == 0) return true;
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	// 列表已滚动到底部(没有列表或列表为空也算)
	private boolean isAtEnd() {
		AdapterView<?> list = findAdapterView();
		if (list == null || list.getChildCount() == 0) return true;
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight();
	}
}
