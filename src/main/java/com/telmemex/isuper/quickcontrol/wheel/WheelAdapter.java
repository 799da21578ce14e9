package com.telmemex.isuper.quickcontrol.wheel;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	/** Gets items count */
	public int getItemsCount();

	/**
	 * Gets items for item index
	 * 
	 * @param index
	 *            the item index
	 * @return the item
	 */
	public String getItem(int index);

	/**
	 * Gets maximum item length.
	 * 
	 * @return the maximum item length
	 */
	public int getMaximumLength();
}
