/*
 * Shows a dialog that lists the devices in ControllApp.plugBeanMap, grouped by device type, in a
 * pull-to-refresh expandable list. processPlugGroupList rebuilds the group list and the static
 * name-to-group map from that shared map. A pull waits 3 seconds and then rebuilds and notifies
 * the adapter. Tapping a device passes it to the caller's OnClickListener and closes the dialog.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.adapter.DeviceListAdapter;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceChooserDialog extends Dialog {
	private static final String TAG = "DeviceChooserDialog";
	private Context mContext;
	private boolean isRemoteDialog = false;
	private Handler mHandler = new Handler();
	PullToRefreshExpandableListView pullToRefreshExpandableListView = null;
	/**
	 * The adapter receives this same list instance, so rebuilds clear and refill it in place
	 * instead of replacing it; a new list would not reach the adapter.
	 */
	private List<PlugBean> group_list = new ArrayList<PlugBean>();
	
	//key--设备类型名称 value--该类型的分组
	public static HashMap<String, PlugBean> groupPlugBeanMap = new HashMap<String, PlugBean>();
	DeviceListAdapter deviceListAdapter;
	
	private OnClickListener onClickListener;

	public DeviceChooserDialog(Context context) {
		super(context);
		mContext = context;
	}

	public DeviceChooserDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	/**
	 * Passing true makes processPlugGroupList leave out remote-type devices and ids beginning with
	 * "fe".
	 */
	public DeviceChooserDialog(Context context, int theme, boolean isRemoteDialog) {
		super(context, theme);
		mContext = context;
		this.isRemoteDialog = isRemoteDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.devicelist);
		// Must run before the adapter is created below so the list is already filled when it first
		// renders.
		processPlugGroupList();
		pullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.expendlist);
		pullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
						iLog.d("deviceList onRefresh");						
						String label = DateUtils.formatDateTime(mContext,System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						pullToRefreshExpandableListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// Nothing is requested here; after 3000 ms the spinner stops and the
						// groups are rebuilt from whatever plugBeanMap holds by then.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pullToRefreshExpandableListView.onRefreshComplete();
								processPlugGroupList();
								deviceListAdapter.notifyDataSetChanged();
							}
						}, 3000);
					}
				});
		pullToRefreshExpandableListView.setPullToRefreshOverScrollEnabled(true);
		ExpandableListView expandableListView = pullToRefreshExpandableListView.getRefreshableView();
		deviceListAdapter = new DeviceListAdapter(mContext,
				group_list, true, 1);
		deviceListAdapter.setExpandableListView(expandableListView);
		deviceListAdapter.setOnClickListener(new DeviceListAdapter.OnClickListener(){
			@Override
			public void onClicked(PlugBean plugBean) {				
				if (onClickListener != null) {
					onClickListener.onClicked(plugBean);
				}
				dismiss();				
			}			
		});
		expandableListView.setAdapter(deviceListAdapter);
		expandableListView.setGroupIndicator(null);
		setTitle(R.string.devicechoosertitle);
	}
	
	public interface OnClickListener {
		public void onClicked(PlugBean plugBean);
	}	

	public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	/**
	 * Walks the shared map and skips beans the server has not returned, then puts each remaining
	 * bean into one group per device type name. Because the map is a HashMap, the order of groups
	 * and children is not defined. Each group is a new PlugBean marked TYPE_GROUP that takes its
	 * device type and id from the first member added.
	 */
	private void processPlugGroupList() {
		group_list.clear();
		groupPlugBeanMap.clear();
		Iterator iter = ControllApp.plugBeanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			PlugBean val = (PlugBean) entry.getValue();
			// remote dialog skips device type 7 and ids starting with "fe"
			if ((isRemoteDialog && (val.getDeviceType() == Constants.DEVICE_TYPE_REMOTE || val.getId().startsWith("fe"))) || !val.isServerReturned()) {
				continue;
			}

			int devType = val.getDeviceType();
			PlugBean group = groupPlugBeanMap.get(val.getDeviceTypeName());
			// A member with the same address replaces the old one in its position, e.g. children
			// [A@addr1, B@addr2] plus C@addr2 give [A, C]; members with new addresses are
			// appended.
			if (group != null) {		
				List<PlugBean> childList = group.getPlugList();
				boolean isAdd = false;
				for (int i=0;i < childList.size(); i++) {
					if (childList.get(i).getAddress().equals(val.getAddress())) {
						childList.remove(i);
						childList.add(i, val);
						isAdd = true;
						break;
					}
				}
				if (!isAdd) {					
					childList.add(val);
				}
			} else {
				group = new PlugBean();
				group.setDeviceType(devType);
				group.setId(val.getId());
				group.setType(Constants.TYPE_GROUP);
				group.getPlugList().add(val);
				group_list.add(group);					
			}
			// For a new group this entry is what lets later beans with the same type name join it.
			groupPlugBeanMap.put(val.getDeviceTypeName(), group);
		}	
	}	
}
