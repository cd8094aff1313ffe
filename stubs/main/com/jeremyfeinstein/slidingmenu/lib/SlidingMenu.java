package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry here serves; only what the app calls.
 * It is a layer over the activity's content: the menu view on the left, as wide as the screen less
 * the behind offset, then the shadow strip. toggle() shows or hides it; there is no dragging, so the
 * fade degree and touch mode are only kept.
 */
public class SlidingMenu extends LinearLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;
	private final View shadow;
	private final View offset;
	private float fadeDegree;
	private int touchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		shadow = new View(context);
		offset = new View(context);
		addView(shadow, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(offset, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		setVisibility(GONE);
	}

	public void setMenu(View menu) {
		addView(menu, 0, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		offset.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void toggle() {
		setVisibility(isMenuShowing() ? GONE : VISIBLE);
	}
}
