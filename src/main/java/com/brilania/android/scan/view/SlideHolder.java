package com.brilania.android.scan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单容器：第一个子View是侧边菜单，第二个是页面内容。
 * 关闭时菜单隐藏、内容铺满；打开时菜单显示在其一侧并盖在内容之上。
 */
public class SlideHolder extends FrameLayout {

	public static final int DIRECTION_LEFT = 1;
	public static final int DIRECTION_RIGHT = -1;

	private int mDirection = DIRECTION_LEFT;
	private boolean mOpened = false;

	public SlideHolder(Context context) {
		this(context, null);
	}

	public SlideHolder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 菜单(第0个子View)最后绘制，保证盖在内容之上，触摸也优先分发给它
		setChildrenDrawingOrderEnabled(true);
	}

	/** -1 菜单在右侧，1 菜单在左侧(默认) */
	public void setDirection(int direction) {
		mDirection = direction == DIRECTION_RIGHT ? DIRECTION_RIGHT : DIRECTION_LEFT;
		updateMenu();
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void open() {
		mOpened = true;
		updateMenu();
	}

	public void close() {
		mOpened = false;
		updateMenu();
	}

	public void toggle() {
		if (mOpened) close(); else open();
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child == getChildAt(0)) updateMenu();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		return drawingPosition == childCount - 1 ? 0 : drawingPosition + 1;
	}

	// 按方向和开关状态刷新菜单的位置与可见性
	private void updateMenu() {
		View menu = getChildAt(0);
		if (menu == null) return;
		LayoutParams lp = (LayoutParams) menu.getLayoutParams();
		lp.gravity = mDirection == DIRECTION_RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		menu.setLayoutParams(lp);
		menu.setVisibility(mOpened ? VISIBLE : GONE);
	}
}
