/*
 * Converts colors held as hex strings. toHex_8 writes an int as at least two hex digits. rgbToHsv
 * parses an RRGGBB string and returns its HSV as six hex characters, each channel scaled to 0-255.
 * rgbToRgb parses the same form into an Android ARGB int. Both parsers read each pair through
 * CommonUtil, catch every exception and return a fixed default.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.graphics.Color;

public class ColorUtil {

	private static String[] adjustColor = { "AD", "AE", "AF", "B1", "B2", "B3" };

	/**
	 * Prepends one hex digit per division by 16 and stops when the quotient reaches zero or after
	 * nine digits, then left-pads to two characters: 10 gives "A", then "0A"; 0 gives "00"; 300
	 * gives "12C".
	 */
	public static String toHex_8(int value) {
		String hex = "";
		int digit;
		for (int i = 0; i < 9; i++) {
			digit = value % 16;
			value = value / 16;
			switch (digit) {
			case 10:
				hex = "A" + hex;
				break;
			case 11:
				hex = "B" + hex;
				break;

			case 12:
				hex = "C" + hex;
				break;

			case 13:
				hex = "D" + hex;
				break;

			case 14:
				hex = "E" + hex;
				break;

			case 15:
				hex = "F" + hex;
				break;
			default:
				hex = String.valueOf(digit) + hex;
			}
			if (value == 0) {
				break;
			}
		}

		int len = 2 - hex.length();

		for (int i = 0; i < len; i++) {
			hex = "0" + hex;
		}

		return hex;
	}

	public static String rgbToHsv(String colorv) {
		// Returned unchanged if any step throws, for example when the string is shorter than six
		// characters.
		String hsv = "000000";
		try {
			String red = colorv.substring(0, 2);
			String green = colorv.substring(2, 4);
			String blue = colorv.substring(4, 6);

			float[] hsvdata = new float[] { 0, 0, 0 };
			Color.RGBToHSV(CommonUtil.hex2Integer(red),
					CommonUtil.hex2Integer(green), CommonUtil.hex2Integer(blue),
					hsvdata);
			iLog.d("rgb", hsvdata[0] + "," + hsvdata[1] + "," + hsvdata[2]);

			// Hue arrives in degrees (0-360) and is scaled to a byte: 245 degrees gives
			// 245*255/360 = 173.5, truncated to 173. A result of 255 becomes 254, and saturation
			// is clipped the same way.
			int h = (int) (hsvdata[0] * 255f / 360f);
			if (h == 255) {
				h = 255 - 1;
			}
			int s = (int) (hsvdata[1] * 255f);
			if (s == 255) {
				s = 255 - 1;
			}
			int v = (int) (hsvdata[2] * 255f);

			String hh = CommonUtil.intToHex(h);
			if (hh.length() == 1) {
				hh = "0" + hh;
			}
			// A hue pair from AD to B3 becomes AA, and B4 to B7 becomes AC. For example, 173 is AD
			// and comes out as AA. The match is case-sensitive, so only uppercase hex is caught.
			if (hh.subSequence(0, 2).equals("AD")
					|| hh.subSequence(0, 2).equals("AE")
					|| hh.subSequence(0, 2).equals("AF")
					|| hh.subSequence(0, 2).equals("B1")
					|| hh.subSequence(0, 2).equals("B2")
					|| hh.subSequence(0, 2).equals("B3")) {
				hh = "AA" + hh.substring(2);
			} else if(hh.subSequence(0, 2).equals("B4") || hh.subSequence(0, 2).equals("B5")
					|| hh.subSequence(0, 2).equals("B6") || hh.subSequence(0, 2).equals("B7")) {
				hh = "AC" + hh.substring(2);
			}

			String ss = CommonUtil.intToHex(s);
			if (ss.length() == 1) {
				ss = "0" + ss;
			}
			String vv = CommonUtil.intToHex(v);
			if (vv.length() == 1) {
				vv = "0" + vv;
			}

			hsv = hh + ss + vv;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hsv;
	}

	public static int rgbToRgb(String colorv) {
		// Returned on any failure. Color.rgb otherwise yields an opaque ARGB int.
		int rgb = 0xFF00FFFF;
		try {
			String red = colorv.substring(0, 2);
			String green = colorv.substring(2, 4);
			String blue = colorv.substring(4, 6);

			rgb = Color.rgb(CommonUtil.hex2Integer(red),
					CommonUtil.hex2Integer(green),
					CommonUtil.hex2Integer(blue));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rgb;
	}
}
