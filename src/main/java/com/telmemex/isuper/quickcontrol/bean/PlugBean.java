/*
 * Serializable model of a controllable plug or of a group of plugs. It holds a name, host, id,
 * on/off status and a timer list that is created on first access. For groups, the reported status
 * is computed from the children returned by getPlugList. That getter also removes children whose
 * deviceType differs from the parent's, so the list can shrink between calls. Each instance starts
 * with a random UUID string as its address until setAddress replaces it.
 */
package com.telmemex.isuper.quickcontrol.bean;

import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlugBean implements Serializable {
	private static final long serialVersionUID = -1816113812495477126L;
	private int type = 0;// 1: group whose status is derived from plugList
	
	private int deviceType = 0;
	private String deviceTypeName;
	private String name = null;
	private String id = null;
	private String host = null;
	private int status = 0;// OFF(0), ON(1)
	
	private List<TimeBean> timeList;

	private List<PlugBean> plugList;
	
	private String address = UUID.randomUUID().toString();//初始化一个随机地址
	private boolean isNowClicked = false;
	private boolean isServerReturned = false;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public List<TimeBean> getTimeList() {
		// The list is created and stored on first access, so callers can add to the returned list
		// directly and the entries persist.
		if (timeList == null) timeList = new ArrayList<TimeBean>();
		return timeList;
	}

	public void setTimeList(List<TimeBean> timeList) {
		this.timeList = timeList;
	}
	
	public int getStatus() {
		// A group returns 1 only when every child reports 1, and 0 only when every child reports
		// something else; mixed children fall back to the stored status. For example, children
		// 1,1,0 give onCount 2 and offCount 1, so the stored value is returned. An empty group
		// makes onCount equal to size 0 and returns 1. Child status is read through getStatus, so
		// nested groups are evaluated recursively.
		if (getType() == Constants.TYPE_GROUP) {
			List<PlugBean> tempPlugList = getPlugList();
			int onCount = 0;
			int offCount = 0;
			for (int i = 0; i < tempPlugList.size(); i++) {
				if (tempPlugList.get(i).getStatus() == 1) onCount++;
				else offCount++;
			}
			if (onCount == tempPlugList.size()) return 1;
			if (offCount == tempPlugList.size()) return 0;
		}
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<PlugBean> getPlugList() {
		if (plugList == null) plugList = new ArrayList<PlugBean>();
		// drop child devices whose device type differs from this one
		for (int j = 0; j < plugList.size(); j++) {
			// Removing by index and then decrementing j stops the next element, which shifts into
			// slot j, from being skipped. The pruning changes the stored list itself, so a list
			// passed to setPlugList loses these entries too.
			if (this.getDeviceType() != plugList.get(j).getDeviceType()) {
				iLog.d("DeviceType not equal: " + this.getDeviceType());
				plugList.remove(j);
				j--;
			}
		}
		return plugList;
	}

	public void setPlugList(List<PlugBean> plugList) {
		this.plugList = plugList;
	}

	public boolean isNowClicked() {
		return isNowClicked;
	}

	public void setNowClicked(boolean isNowClicked) {
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceTypeName() {
		// Pads single-digit values to two characters: deviceType 5 yields "05", and 12 yields
		// "12".
		return deviceType < 10 ? "0" + deviceType : "" + deviceType;
	}

	public boolean isServerReturned() {
		return isServerReturned;
	}

	public void setServerReturned(boolean isServerReturned) {
		this.isServerReturned = isServerReturned;
	}
}
