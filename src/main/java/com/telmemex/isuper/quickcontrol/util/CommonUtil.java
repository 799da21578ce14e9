/*
 * Static helpers used across the app. They persist the plug, scene and timer maps as
 * Java-serialized files, convert between hex, binary and byte forms for gateway frames, and map
 * device types to names and pictures. They also handle small file and list chores. initDataSource
 * reads each map file and refills ControllApp's static maps, and each save method writes a whole
 * map back through one synchronized writer, so two saves never interleave.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.ImageView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * Every caller reads and writes the same private preferences file named by
	 * Constants.SHARED_PREFERENCES, e.g. MQTT_HOST and MQTT_PORT in MqttService.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Loads the saved plugs, scenes and timers into ControllApp's maps, replacing what they hold.
	 * A missing or unreadable file leaves that map empty.
	 */
	@SuppressWarnings("unchecked")
	public static void initDataSource() {
		// The cast checks only that the object is a HashMap; the key and value types are not
		// checked until entries are used.
		HashMap<String, PlugBean> plugs = (HashMap<String, PlugBean>) readObject(Constants.PLUG_PATH);
		HashMap<String, SceneBean> scenes = (HashMap<String, SceneBean>) readObject(Constants.SCENE_PATH);
		HashMap<String, TimeBean> timers = (HashMap<String, TimeBean>) readObject(Constants.TIMER_PATH);
		// The maps are cleared even when a file is missing or unreadable. That map then ends up
		// empty instead of keeping its old entries.
		ControllApp.plugBeanMap.clear();
		ControllApp.sceneBeanMap.clear();
		ControllApp.timeBeanMap.clear();
		if (plugs != null) {
			ControllApp.plugBeanMap.putAll(plugs);
		}
		if (scenes != null) {
			ControllApp.sceneBeanMap.putAll(scenes);
		}
		if (timers != null) {
			ControllApp.timeBeanMap.putAll(timers);
		}
		iLog.d(TAG, "plugs:" + ControllApp.plugBeanMap.size() + " scenes:"
				+ ControllApp.sceneBeanMap.size() + " timers:" + ControllApp.timeBeanMap.size());
	}

	/**
	 * Overwrites the whole file with the map as it is now; a failed write is only logged.
	 */
	public static void savePlugBeanMap(HashMap<String, PlugBean> map) {
		writeObject(Constants.PLUG_PATH, map);
	}

	public static void saveSceneBeanMap(HashMap<String, SceneBean> map) {
		writeObject(Constants.SCENE_PATH, map);
	}

	public static void savetimeBeanMap(HashMap<String, TimeBean> map) {
		writeObject(Constants.TIMER_PATH, map);
	}

	/**
	 * Returns null for a missing file and for any failure to open or deserialize, such as a class
	 * whose serialVersionUID changed.
	 */
	private static Object readObject(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			iLog.w(TAG, "read failed:" + path, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Synchronized on the class, so saves to any of the files run one after another.
	 * FileOutputStream truncates the file first, so a write that stops midway can leave a file
	 * that readObject later returns null for.
	 */
	private static synchronized void writeObject(String path, Object object) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(path));
			out.writeObject(object);
		} catch (Exception e) {
			iLog.w(TAG, "write failed:" + path, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** True when a network is connected. */
	public static boolean detect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as not connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** "DEAD01" -> {0xDE, 0xAD, 0x01}. */
	public static byte[] hexStringToByte(String hex) {
		// With an odd length the last digit is dropped: "ABC" gives {0xAB}.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
					| Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return result;
	}

	/** The first len bytes as upper case hex, two digits each. */
	public static String bytesToHexString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// The & 0xFF gives 0..255, so each byte prints as exactly two digits: byte -85 gives
			// "AB". A len greater than the array length throws.
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** Hex text of UTF-8 bytes -> the text: "3132" -> "12". */
	public static String decodeHexToString(String hex) {
		try {
			// Falls back to the platform charset only when Constants.ENCODE is not supported.
			return new String(hexStringToByte(hex), Constants.ENCODE);
		} catch (UnsupportedEncodingException e) {
			return new String(hexStringToByte(hex));
		}
	}

	public static int hex2Integer(String hex) {
		// "FF" gives 255; non-hex text, or a value above 7FFFFFFF, throws NumberFormatException.
		return Integer.parseInt(hex, 16);
	}

	/** Upper case, unpadded: 10 -> "A", 255 -> "FF". */
	public static String intToHex(int value) {
		// Negative values come out as eight digits of two's complement: -1 gives "FFFFFFFF".
		return Integer.toHexString(value).toUpperCase();
	}

	/** Four bits per hex digit, so one byte gives 8 characters: "05" -> "00000101". */
	public static String hexString2binaryString(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			// toBinaryString drops leading zeros, so the "0000" prefix pads each digit back to
			// four bits: 5 gives "101", which becomes "0101".
			String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
			sb.append("0000".substring(bits.length())).append(bits);
		}
		return sb.toString();
	}

	/** One hex digit per four bits: "00000101" -> "05". */
	public static String binaryString2hexString(String binary) {
		StringBuilder sb = new StringBuilder();
		// Trailing bits that do not fill a group of four are ignored: "101101" gives "B".
		for (int i = 0; i + 4 <= binary.length(); i += 4) {
			sb.append(Integer.toHexString(Integer.parseInt(binary.substring(i, i + 4), 2)).toUpperCase());
		}
		return sb.toString();
	}

	public static int binaryString2Integer(String binary) {
		return Integer.parseInt(binary, 2);
	}

	/** Sets the last byte so that all bytes sum to 0 (mod 256); returns the same array. */
	public static byte[] checkSum(byte[] bytes) {
		int sum = 0;
		// The loop stops before the last byte, because that byte is overwritten. Example: {0x10,
		// 0x20, 0x00} sums to 0x30, so the last byte becomes 0xD0, and 0x10 + 0x20 + 0xD0 = 0x100.
		// An empty array throws.
		for (int i = 0; i < bytes.length - 1; i++) {
			sum += bytes[i] & 0xFF;
		}
		bytes[bytes.length - 1] = (byte) (-sum & 0xFF);
		return bytes;
	}

	/** The topic as hex text, which the gateway's 1000 register takes as payload. */
	public static String formatUUIDAddress(String uuidTopic) {
		// getBytes uses the platform default charset; for an ASCII topic each character gives two
		// hex digits: "ab" gives "6162".
		byte[] bytes = uuidTopic.getBytes();
		return bytesToHexString(bytes, bytes.length);
	}

	/** The string resource naming a device type (Constants.DEVICE_TYPE_*). */
	public static int getDeviceNameByType(int type) {
		// Any type without a case falls to the default name; getDeviceResourceByType does the same
		// with the default picture.
		switch (type) {
		case Constants.DEVICE_TYPE_SWITCH:
			return R.string.device_type_switch;
		case Constants.DEVICE_TYPE_LIGHT:
			return R.string.device_type_light;
		case Constants.DEVICE_TYPE_MAGNETIC:
			return R.string.device_type_magnetic;
		case Constants.DEVICE_TYPE_PIR:
			return R.string.device_type_pir;
		case Constants.DEVICE_TYPE_ALARM:
			return R.string.device_type_alarm;
		case Constants.DEVICE_TYPE_LAMPS:
			return R.string.device_type_lamps;
		case Constants.DEVICE_TYPE_REMOTE:
			return R.string.device_type_remote;
		case Constants.DEVICE_TYPE_CAR:
			return R.string.device_type_car;
		case Constants.DEVICE_TYPE_FLOOD:
			return R.string.device_type_flood;
		default:
			return R.string.device_type_default;
		}
	}

	/** The drawable shown for a device type. */
	public static int getDeviceResourceByType(int type) {
		switch (type) {
		case Constants.DEVICE_TYPE_SWITCH:
			return R.drawable.device_switch;
		case Constants.DEVICE_TYPE_LIGHT:
			return R.drawable.device_light;
		case Constants.DEVICE_TYPE_MAGNETIC:
			return R.drawable.device_magnetic;
		case Constants.DEVICE_TYPE_PIR:
			return R.drawable.device_pir;
		case Constants.DEVICE_TYPE_ALARM:
			return R.drawable.device_alarm;
		case Constants.DEVICE_TYPE_LAMPS:
			return R.drawable.device_lamps;
		case Constants.DEVICE_TYPE_REMOTE:
			return R.drawable.device_remote;
		case Constants.DEVICE_TYPE_CAR:
			return R.drawable.device_car;
		case Constants.DEVICE_TYPE_FLOOD:
			return R.drawable.device_flood;
		default:
			return R.drawable.device;
		}
	}

	public static String getNodeNameByNodeType(int type) {
		// Reads ControllApp.context, so that context must already be set.
		return ControllApp.context.getString(getDeviceNameByType(type));
	}

	/** Shows the picture picurl (a file name in the files dir), or the scene picture when there is none. */
	public static void setBitmap(Context context, String picurl, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		Bitmap bitmap = null;
		// A null or empty name, a missing file, or a file BitmapFactory cannot decode all lead to
		// R.drawable.scene.
		if (!TextUtils.isEmpty(picurl)) {
			File file = new File(context.getFilesDir(), picurl);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.scene);
		}
	}

	/** Deletes every file of dir whose name is not in keep. */
	public static void deleteNoneUseFile(Set<String> keep, File dir) {
		// listFiles is null when dir is not a directory or cannot be read. Subdirectories are
		// never deleted, and a failed delete is ignored.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !keep.contains(file.getName())) {
				iLog.d(TAG, "delete:" + file.getName());
				file.delete();
			}
		}
	}

	/** Moves the begin entry to the front and the end entry to the back; the others keep their order. */
	public static void formatTimeLineList(List<TimeLine> list) {
		TimeLine begin = null;
		TimeLine end = null;
		// The i-- after each remove keeps the index on the element that moved into the removed
		// slot. Only the first begin entry and the first end entry move; for example, [A, end,
		// begin, B] becomes [begin, A, B, end]. An entry flagged as both begin and end counts as
		// begin while no begin has been found yet.
		for (int i = 0; i < list.size(); i++) {
			TimeLine timeLine = list.get(i);
			if (begin == null && timeLine.isBegin()) {
				begin = timeLine;
				list.remove(i--);
			} else if (end == null && timeLine.isEnd()) {
				end = timeLine;
				list.remove(i--);
			}
		}
		if (begin != null) {
			list.add(0, begin);
		}
		if (end != null) {
			list.add(end);
		}
	}
}
