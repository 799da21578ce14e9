/*
 * Serves a String array to a wheel. The count is the array length, and an index out of range gives
 * null. getMaximumLength returns the longest entry's length, which WheelView uses to size its
 * width.
 */
package com.telmemex.isuper.quickcontrol.wheel;

/**
 * Wheel adapter over a String array.
 */
public class StrericWheelAdapter implements WheelAdapter {

	private String[] strContents;

	public StrericWheelAdapter(String[] strContents) {
		this.strContents = strContents;
	}

	@Override
	public int getItemsCount() {
		return strContents.length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < strContents.length) {
			return strContents[index];
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		int maxLength = 0;
		for (String content : strContents) {
			// Null entries are skipped, so an empty or all-null array gives 0.
			if (content != null && content.length() > maxLength) {
				maxLength = content.length();
			}
		}
		return maxLength;
	}
}
