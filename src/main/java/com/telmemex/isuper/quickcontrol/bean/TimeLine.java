/*
 * A serializable step of a scene's timeline, saved inside SceneBean along with the scene map. The
 * begin and end flags mark the two framing rows, which formatTimeLineList moves to the front and
 * the back. The other fields describe a device command; deviceType and status start at 0.
 */
package com.telmemex.isuper.quickcontrol.bean;

import java.io.Serializable;

/**
 * One step of a scene: a device command (id = its gateway, null for all gateways), or the begin
 * (delay) row or the end (add) row.
 */
public class TimeLine implements Serializable {
	/**
	 * Changing this makes saved scene maps fail to deserialize. CommonUtil.readObject then returns
	 * null, and the scene map loads empty.
	 */
	private static final long serialVersionUID = 7707203418560926471L;
	private String name;
	private boolean begin = false;
	private boolean end = false;
	private int icon;
	private String command;
	private int deviceType = 0;
	private int status = 0;
	private String id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isBegin() {
		return begin;
	}

	public void setBegin(boolean begin) {
		this.begin = begin;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
