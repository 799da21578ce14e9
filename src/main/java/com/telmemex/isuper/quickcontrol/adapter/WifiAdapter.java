/*
 * Shows saved Wi-Fi configurations in a list, one row per WifiConfiguration with its BSSID, SSID,
 * status and priority as text. Rows are reused when Android hands back an old view, but the four
 * TextViews are looked up again on every getView call and kept in shared fields, so those fields
 * only ever point at the row bound last.
 */
package com.telmemex.isuper.quickcontrol.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
	private static final String TAG = "WifiAdapter";
	private Context context;
	private LayoutInflater mInflater;
	private List<WifiConfiguration> listData;
	private TextView priority;
	private TextView status;
	private TextView ssid;
	private TextView bssid;
	public WifiAdapter(List<WifiConfiguration> listData, Context context){
		this.context = context;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wifi_item, null);
		}
		WifiConfiguration config = listData.get(position);
		bssid = (TextView) convertView.findViewById(R.id.textView1);
		ssid = (TextView) convertView.findViewById(R.id.textView2);
		status = (TextView) convertView.findViewById(R.id.textView3);
		priority = (TextView) convertView.findViewById(R.id.textView4);
		bssid.setText(config.BSSID);
		ssid.setText(config.SSID);
		// Status and priority are ints; concatenating with "" turns them into their decimal text.
		status.setText(""+config.status);
		priority.setText(""+config.priority);
		return convertView;
	}

	/**
	 * Click handler that opens an activity by intent action name, using the Intent(String)
	 * constructor; a null or empty name makes the click do nothing.
	 */
	class lvButtonListener implements View.OnClickListener {
		Context context;
		private String className;

		lvButtonListener(String className, Context context) {
			this.className = className;
			this.context = context;
		}

		public void onClick(View v) {
			if (TextUtils.isEmpty(className)) {
				return;
			}
			Intent intent = new Intent(className);
			this.context.startActivity(intent);
		}
	}

}
