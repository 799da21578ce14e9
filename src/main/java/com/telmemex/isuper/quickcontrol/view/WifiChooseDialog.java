/*
 * Fills a list dialog with Wi-Fi network names. onCreate has WifiAdmin start a scan, then copies
 * the SSID of each result from getWifiList into ssidList, which backs the ListView's ArrayAdapter.
 * A tap looks up the SSID at the row's position in that same list and passes it to the listener if
 * one is set. The click handler does not dismiss the dialog.
 */
package com.telmemex.isuper.quickcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the SSIDs of a Wi-Fi scan; a tap hands the SSID to the listener.
 */
public class WifiChooseDialog extends Dialog {
	private static final String TAG = "WifiChooseDialog";

	private Context mContext;
	private List<String> ssidList = new ArrayList<String>();
	private ListViewItemClickedListener listViewItemClickedListener;

	public WifiChooseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_choose_dialog);

		WifiAdmin wifiAdmin = new WifiAdmin(mContext);
		wifiAdmin.startScan();
		// The results are read in the same call that requested the scan, without waiting for a
		// scan-finished event.
		for (ScanResult scanResult : wifiAdmin.getWifiList()) {
			ssidList.add(scanResult.SSID);
		}
		iLog.d(TAG, "ssids:" + ssidList);

		ListView listView = (ListView) findViewById(R.id.wifi_choose_list);
		listView.setAdapter(new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_1, ssidList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap before any listener has been set is ignored.
				if (listViewItemClickedListener != null) {
					// The position indexes ssidList directly, because the adapter shows that list
					// in the same order.
					listViewItemClickedListener.onListViewItemClicked(ssidList.get(position));
				}
			}
		});
	}

	/**
	 * The handler reads this field at tap time, so the listener can be set before or after the
	 * dialog is shown.
	 */
	public void setListViewItemClickedListener(
			ListViewItemClickedListener listViewItemClickedListener) {
		this.listViewItemClickedListener = listViewItemClickedListener;
	}

	public interface ListViewItemClickedListener {
		public void onListViewItemClicked(String text);
	}
}
