package com.telmemex.isuper.quickcontrol.bean;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * One scene: a name, a picture (a file name in the files dir) and its timeline, whose first entry
 * is the begin row and last entry the end row. The id is made at construction; the scene map is
 * keyed by it.
 */
public class SceneBean implements Serializable {
	/**
	 * Scenes are saved serialized. Changing this value makes the saved file unreadable, and
	 * initDataSource then leaves the scene map empty.
	 */
	private static final long serialVersionUID = -3361750285474126437L;
	/**
	 * A new UUID for each constructed scene. There is no setter, and a deserialized scene keeps
	 * its saved id.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String picurl;
	private List<TimeLine> timeLineList;
	private boolean editting = false;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public List<TimeLine> getTimeLineList() {
		return timeLineList;
	}

	public void setTimeLineList(List<TimeLine> timeLineList) {
		this.timeLineList = timeLineList;
	}

	public boolean isEditting() {
		return editting;
	}

	public void setEditting(boolean editting) {
		this.editting = editting;
	}
}
