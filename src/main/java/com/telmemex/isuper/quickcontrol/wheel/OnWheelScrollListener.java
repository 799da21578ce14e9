package com.telmemex.isuper.quickcontrol.wheel;

/**
 * Listener for the start and end of wheel scrolling.
 */
public interface OnWheelScrollListener {

	/**
	 * Called when the wheel starts scrolling.
	 */
	void onScrollingStarted(WheelView wheel);
	  
    /**
     * Called when the wheel stops scrolling.
     */
    void onScrollingFinished(WheelView wheel);
}
