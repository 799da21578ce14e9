package com.telmemex.isuper.quickcontrol.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose moves all take mDuration ms; TimeFragment puts it into ViewPager's mScroller so
 * page changes take that long.
 */
public class FixedSpeedScroller extends Scroller {
	private int mDuration = 250;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration asked for is ignored: every scroll, ViewPager's own included, takes
		// mDuration (250 ms unless set).
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	/**
	 * Applies only to scrolls started after the call.
	 */
	public void setmDuration(int duration) {
		this.mDuration = duration;
	}
}
