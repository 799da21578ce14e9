package com.telmemex.isuper.quickcontrol.bean;

import java.io.Serializable;

/**
 * One gateway: its id, LAN ip, MQTT topic and Wi-Fi. transId is the id the gateway handed out in
 * its 1000 register answer ("00" until then); setTransId marks it as set.
 */
public class ControllBean implements Serializable {
	/**
	 * Changing this value makes data serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 4402361179645613274L;
	private String id;
	private String ip;
	private String topic;
	private String ssid;
	private boolean wifiDirect = false;// 是否在同一个局域网
	/**
	 * "00" is the default before any register answer. transIdSet separates this default from a
	 * real id.
	 */
	private String transId = "00";
	private boolean transIdSet = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public boolean isWifiDirect() {
		return wifiDirect;
	}

	public void setWifiDirect(boolean wifiDirect) {
		this.wifiDirect = wifiDirect;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
		this.transIdSet = true;
	}

	public boolean isTransIdSet() {
		return transIdSet;
	}

	public void setTransIdSet(boolean transIdSet) {
		this.transIdSet = transIdSet;
	}

	/**
	 * Clears only the flag; the last transId stays.
	 */
	public void setTransIdFalse() {
		this.transIdSet = false;
	}
}
