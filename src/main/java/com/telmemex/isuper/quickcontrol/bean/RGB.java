/*
 * Serializable colour entry holding a hex RGB string and a selection flag; setRgb normalises the
 * string through format and then upper-cases it.
 */
package com.telmemex.isuper.quickcontrol.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class RGB implements Serializable {
	private String rgb;
	private boolean isSelect = false;
	
	public String getRgb() {
		return rgb;
	}
	public void setRgb(String rgb) {
		this.rgb = format(rgb).toUpperCase();
	}
	
	/** key: ff -> value: fe */
	public String format(String rgb) {
		if (!TextUtils.isEmpty(rgb)) {
			StringBuffer origin = new StringBuffer(rgb);
			String temp = null;
			// Walks the string two characters at a time and replaces each "ff" pair, in any case,
			// with "FE"; a trailing odd character is kept. For example, "ff10ff" becomes "FE10FE",
			// and a null or empty input gives "000000".
			for (int i = 0; i < rgb.length() / 2; i++) {
				temp = origin.substring(i * 2, (i + 1) * 2);
				if("ff".equalsIgnoreCase(temp)) {
					origin.replace(i * 2, (i+1) * 2, "FE");
				}
			}
			return origin.toString();
		}
		return "000000";
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
}
