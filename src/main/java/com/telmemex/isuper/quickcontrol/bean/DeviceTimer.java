package com.telmemex.isuper.quickcontrol.bean;

import com.telmemex.isuper.quickcontrol.ControllApp;

/**
 * What CustomWeekTimePicker hands back: hour and minute as the wheels show them ("07", "05"), the
 * status wheel's text ("ON", "OFF" or "Med") and one 0/1 entry per weekday, Monday first.
 */
public class DeviceTimer {
	private String hour;
	private String minute;
	private String status;
	/**
	 * Seven entries, index 0 is Monday. ControllApp.weekdays must have at least seven names,
	 * because getRepeatString indexes it with these positions.
	 */
	private int[] repeat = new int[7];

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int[] getRepeat() {
		return repeat;
	}

	public void setRepeat(int[] repeat) {
		this.repeat = repeat;
	}

	/**
	 * The names of the chosen days joined with "/", e.g. {1,0,1,0,0,0,0} gives weekdays[0]/weekdays[2].
	 */
	public String getRepeatString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < repeat.length; i++) {
			// Any nonzero entry counts as chosen. All zeros give "".
			if (repeat[i] != 0) {
				if (sb.length() > 0) {
					sb.append("/");
				}
				sb.append(ControllApp.weekdays[i]);
			}
		}
		return sb.toString();
	}
}
