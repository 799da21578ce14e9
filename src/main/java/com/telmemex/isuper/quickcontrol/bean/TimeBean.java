/*
 * Serializable timer schedule for a device, holding from/to time strings, comments, a status and a
 * seven-entry repeat array with one flag per weekday. The array defaults to every day. The
 * constructor seeds index with the current time in milliseconds and id with a random UUID.
 * getRepeatString turns the array into display text using ControllApp.weekdays and string
 * resources, while getRepeatValue produces a comma-separated form.
 */
package com.telmemex.isuper.quickcontrol.bean;

import android.text.TextUtils;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;

import java.io.Serializable;
import java.util.UUID;

public class TimeBean implements Serializable {
	private static final long serialVersionUID = 2465121262155080230L;
	private int[] repeat = {1,1,1,1,1,1,1};
	private String parentDeviceId;
	private String fromTime;
	private String toTime;
	private String comments;
	private String index = "0";
	private int status = 0;
	private String id;
	
	private String repeatString;
	
	public TimeBean() {
		index = String.valueOf(System.currentTimeMillis());
		UUID uuid = UUID.randomUUID();
		id = uuid.toString();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentDeviceId() {
		return parentDeviceId;
	}
	
	public void setParentDeviceId(String parentDeviceId) {
		this.parentDeviceId = parentDeviceId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setIndex(String index) {
		this.index = index;
	}
	public String getComments() {
		// Null or empty comments are stored as an empty string, so callers never receive null; the
		// from/to time getters below follow the same rule.
		if (TextUtils.isEmpty(comments)) {
			comments = "";
		}
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getIndex() {
		return index;
	}
	public String getFromTime() {
		if (TextUtils.isEmpty(fromTime)) {
			fromTime = "";
		}
		return fromTime;
	}
	public void setFromTime(String fromTime) {
		this.fromTime = fromTime;
	}
	public String getToTime() {
		if (TextUtils.isEmpty(toTime)) {
			toTime = "";
		}
		return toTime;
	}
	public void setToTime(String toTime) {
		this.toTime = toTime;
	}
	public int[] getRepeat() {
		return repeat;
	}
	public void setRepeat(int[] repeat) {
		this.repeat = repeat;
	}
	
	public String getRepeatString(){
		repeatString = "";
		int count = 0;
		// count sums the raw flag values, so the once/every-day checks below expect flags of 0 or
		// 1. Each nonzero flag appends the weekday name at the same index, followed by a slash.
		for (int i = 0; repeat != null && i < repeat.length; i++) {
			count += repeat[i];
			if (repeat[i] != 0) {
				repeatString += ControllApp.weekdays[i];
				repeatString += "/";
			}
		}
		// No flags set gives the "once" text, and all seven set gives the "every day" text.
		// Otherwise the trailing slash is cut, so flags 1,0,1,0,0,0,0 give the names at index 0
		// and 2 joined by one slash.
		if (count == 0) {
			return ControllApp.context.getResources().getString(R.string.device_timer_once);
		} else if (count == 7) {
			return ControllApp.context.getResources().getString(R.string.device_timer_everyday);
		}
		return repeatString.substring(0, repeatString.length() - 1);
	}
	
	public String getRepeatValue() {
		String value = "";
		// Every value is preceded by a comma, so the result starts with one. The default array
		// gives ",1,1,1,1,1,1,1", and a null array gives an empty string.
		for (int i = 0; repeat != null && i < repeat.length; i++) {
			value += ",";
			value += repeat[i];
		}
		return value;
	}
}
