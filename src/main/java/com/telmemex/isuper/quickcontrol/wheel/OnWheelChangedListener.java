package com.telmemex.isuper.quickcontrol.wheel;

/**
 * Listener for changes of the wheel's current item.
 */
public interface OnWheelChangedListener {

	 /**
	  * Receives the wheel's previous and new current item.
	  */
	 void onChanged(WheelView wheel, int oldValue, int newValue);
}
