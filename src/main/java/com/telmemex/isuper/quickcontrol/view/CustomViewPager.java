package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ViewPager of the timer screen (layout timelist). It pages only through setCurrentItem: a
 * finger's swipe is left to the page's own views.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never takes a touch from the page's children.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the pager itself is refused, so a swipe never changes the page.
		return false;
	}
}
