/*
 * Shows the Wi-Fi entries as single-line rows. Row views are reused, and each row shows only the
 * text before the first comma of its entry.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The plug's Wi-Fi list in AddNewActivity. Entries are "ssid,..."; each row shows the SSID.
 */
public class WifiListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> listData;

	public WifiListAdapter(List<String> listData, Context context) {
		mInflater = LayoutInflater.from(context);
		this.listData = listData;
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return listData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is a recycled row handed back by the list; a row is inflated only when none
		// is given.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// The pattern matches one comma, so "home,6,-40" shows "home", and an entry with no comma
		// shows in full.
		String[] s = listData.get(position).split("[,]");
		((TextView) convertView.findViewById(android.R.id.text1)).setText(s[0]);
		return convertView;
	}
}
