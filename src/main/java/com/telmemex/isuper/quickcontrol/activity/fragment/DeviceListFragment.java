/*
 * Shows the known devices in a pull-to-refresh expandable list, one group per device type name.
 * processPlugGroupList rebuilds group_list and groupPlugBeanMap from the app-wide
 * ControllApp.plugBeanMap. The adapter reads group_list by reference, so refreshDone can regroup
 * and redraw when new data arrives. A pull clears the shared device map, then either logs in again
 * or asks MainActivity to broadcast for addresses. A 15-second timer redraws and ends the spinner
 * even if no refreshDone comes. Tapping a device opens a remote, PIR or timer fragment through
 * MainActivity, chosen by the device type.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.activity.StartupActivity;
import com.telmemex.isuper.quickcontrol.adapter.DeviceListAdapter;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends BaseFragment{
	private static final String TAG = "DeviceListFragment";
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Single shared instance handed out by newInstance; its section number is overwritten on each
	 * call.
	 */
	public static DeviceListFragment fragment = null;
	
	/**
	 * Static, so it is shared by every instance and readable from other classes; it always
	 * reflects the last processPlugGroupList pass.
	 */
	public static HashMap<String, PlugBean> groupPlugBeanMap=new HashMap<String, PlugBean>(); // group beans keyed by device type name

	PullToRefreshExpandableListView pullToRefreshExpandableListView = null;
	/**
	 * Holds the same group beans as groupPlugBeanMap's values, in order of first appearance. It is
	 * cleared and refilled in place so the adapter, which keeps this reference, sees the changes.
	 */
	private List<PlugBean> group_list = new ArrayList<PlugBean>();  //store for group
	/**
	 * Posts the 15-second refresh timeout; it is bound to the looper of the thread that builds the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	
	private int sectionNumber = 0;
	
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	DeviceListAdapter deviceListAdapter;

	//return this memory instance
	public static DeviceListFragment newInstance(int sectionNumber){
		if(fragment == null){
			fragment = new DeviceListFragment();
		}
		fragment.setSectionNumber(sectionNumber);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iLog.d(TAG, "deviceListFragment oncreate:");	
	}
	
	/**
	 * Groups only entries the server has returned, keyed by device type name; the first member of
	 * a type creates its group bean.
	 */
	private void processPlugGroupList(){
		// Both stores are rebuilt from scratch each pass, so a plug gone from plugBeanMap
		// disappears from the list.
		group_list.clear(); //update (new plug ,remove plug)
		groupPlugBeanMap.clear();
		
		Iterator<Map.Entry<String, PlugBean>> iter = ControllApp.plugBeanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, PlugBean> entry = iter.next();
			String key =  entry.getKey();
			PlugBean val = entry.getValue();

			if(!val.isServerReturned()){
				continue ;
			}
	
			int devType = val.getDeviceType() ;
				// Lookup uses the type name, while the group stores the numeric type; two types
				// sharing one name would land in one group.
				PlugBean group = groupPlugBeanMap.get(val.getDeviceTypeName());
			if(group != null){	
						// replace the child with the same address, otherwise append it
						List<PlugBean> childList = group.getPlugList();
						boolean replaced =false;
						for(int i=0;i<childList.size();i++){
							PlugBean child = childList.get(i);
							// Example: two plugBeanMap keys both holding address "A" of one type
							// yield a single row; the later bean takes the earlier one's index.
							if(child.getAddress().equals(val.getAddress())){
								childList.remove(i);
								childList.add(i, val);
								replaced=true;
								break;
							}
						}
						if(!replaced){
							childList.add(val);
						}
						
			}else{
				// The group bean is marked TYPE_GROUP and copies the device type and id of its
				// first member.
				group= new PlugBean();
				group.setDeviceType(devType);
				group.setId(val.getId());
				group.setType(Constants.TYPE_GROUP);
				group.getPlugList().add(val);
		
				group_list.add(group);
			} 
			
			groupPlugBeanMap.put(val.getDeviceTypeName(), group);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		RelativeLayout linear = (RelativeLayout)inflater.inflate(R.layout.devicelist, container,false);
		pullToRefreshExpandableListView = (PullToRefreshExpandableListView)linear.findViewById(R.id.expendlist);
		pullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				
				// Clearing the app-wide map empties the device data for every reader, not only
				// this list, until replies refill it.
				ControllApp.plugBeanMap.clear();
				group_list.clear();
				
				//clear old info
				deviceListAdapter.notifyDataSetChanged();
				
				iLog.d(TAG, "deviceListAdapter onRefresh");
				//refresh mode update time
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullToRefreshExpandableListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// With no controller known, login runs again only when the saved login flag is
				// true; otherwise nothing is requested, and the list stays empty until the timeout
				// fires.
				if(ControllApp.controllBeanMap.isEmpty()){
					iLog.d(TAG, "deviceListAdapter onRefresh: isEmpty");
					boolean isLogin = CommonUtil.getSharedPreferences(mContext).getBoolean("PREFS_KEY_ISLOGIN", false);
					if(isLogin){
						StartupActivity.login(mContext);
					}
				}else{
					((MainActivity)mContext).sendBroadCastToGetIp();
				} 
				
				// finish the refresh after a fixed timeout
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// This runnable is not cancelled by refreshDone, so it runs 15 seconds
						// after every pull, whether or not data arrived.
						deviceListAdapter.notifyDataSetChanged();
						pullToRefreshExpandableListView.onRefreshComplete();
					}								
				}, 15000);
			}
		});
		pullToRefreshExpandableListView.setPullToRefreshOverScrollEnabled(true);
		final ExpandableListView expandableListView = pullToRefreshExpandableListView.getRefreshableView();
	
		//for deviceadapter init pre work
		processPlugGroupList();
		
		iLog.d(TAG, "group_list:"+group_list.size());
		// The adapter receives group_list itself, so processPlugGroupList must run first for the
		// list to show groups on its first draw.
		deviceListAdapter = new DeviceListAdapter(mContext,group_list, false,0);
		deviceListAdapter.setExpandableListView(expandableListView);
		expandableListView.setAdapter(deviceListAdapter);
		// Passing null removes the default expand arrow from group rows.
		expandableListView.setGroupIndicator(null);
		((MainActivity)(getActivity())).registerMyTouchListener(mTouchListener);
		
		// Dispatch by device type: remote devices open RemoteControlFragment, PIR devices open
		// TakeAfterOldPeopleFragment, and any other type opens TimeFragment.
		deviceListAdapter.setOnClickListener(new DeviceListAdapter.OnClickListener() {
			@Override
			public void onClicked(PlugBean plugBean) {
				if(plugBean.getDeviceType() == Constants.DEVICE_TYPE_REMOTE){
					iLog.d(TAG, "replaceCurrentFrament RemoteControlFragment");
					RemoteControlFragment remoteControlFragment = RemoteControlFragment.newInstance(Constants.MENU_ID_REMOTE,plugBean);
					((MainActivity)mContext).replaceCurrentFrament(remoteControlFragment, mContext.getString(R.string.remotetitle));
				}else if(plugBean.getDeviceType() == Constants.DEVICE_TYPE_PIR){
					TakeAfterOldPeopleFragment takeAfterOldPeopleFragment = TakeAfterOldPeopleFragment.newInstance(Constants.MENU_ID_TAKEAFTER_OLD_PEOPLE,plugBean);
					((MainActivity)mContext).replaceCurrentFrament(takeAfterOldPeopleFragment, mContext.getString(R.string.oldpeople));
				} else {
					iLog.d(TAG, "replaceCurrentFrament TimeFragment");
					final TimeFragment timeFragment = TimeFragment.newInstance(Constants.MENU_ID_TIME,plugBean);
					((MainActivity)mContext).replaceCurrentFrament(timeFragment, mContext.getString(R.string.timetitle));
				}
			}
		});
		
		// Returning true consumes group taps, so tapping a header neither expands nor collapses
		// it.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		
		iLog.d(TAG, "deviceListFragment oncreate view:");	
		return linear;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public void onDestroyView() {
		 super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * Delegates to the adapter, which exists only after onCreateView, so this must not be called
	 * earlier.
	 */
	public void refreshDeviceStatus(String status){
		deviceListAdapter.refreshDeviceStatus(status);
	}
	
	/**
	 * Registered with MainActivity in onCreateView; it forwards the touch events MainActivity
	 * passes it to the pull-to-refresh view, ignoring them until that view exists.
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener(){
		@Override
		public void onTouchEvent(MotionEvent ev) {
			if(pullToRefreshExpandableListView!=null){
				pullToRefreshExpandableListView.onTouchEvent(ev);
			}
		}
	};
	
	/**
	 * Called when fresh device data is ready. With both adapter and view present, it regroups,
	 * re-sets the adapter and ends the spinner; otherwise it only ends the spinner if the view
	 * exists.
	 */
	public void refreshDone() {
		if(deviceListAdapter !=null && pullToRefreshExpandableListView!=null){
			processPlugGroupList();
			final ExpandableListView expandableListView = pullToRefreshExpandableListView.getRefreshableView(); 
			deviceListAdapter.setExpandableListView(expandableListView);
			expandableListView.setAdapter(deviceListAdapter); 
			deviceListAdapter.notifyDataSetChanged();
			pullToRefreshExpandableListView.onRefreshComplete();
		}else{
			if(pullToRefreshExpandableListView!=null){
				pullToRefreshExpandableListView.onRefreshComplete();
			}
			iLog.d(TAG, "deviceListFragment refreshDone:"+group_list.size()+" "+deviceListAdapter+" "+pullToRefreshExpandableListView);	
		}
		iLog.d(TAG, "deviceListFragment refreshDone:"+group_list.size()+" "+deviceListAdapter+" "+pullToRefreshExpandableListView);	
	}	
	
	private class OnChildClickListenerImpl implements android.widget.ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			iLog.d(TAG, "OnChildClickListenerImpl");
			int groupCount = deviceListAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				int childSum = deviceListAdapter.getChildrenCount(i);
				for (int k = 0; k < childSum; k++) {
				}

			}
			return true;
		}
	}

	private class OnGroupClickListenerImpl implements android.widget.ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			return false; 
		}
	}

	private class OnGroupCollapseListenerImpl implements android.widget.ExpandableListView.OnGroupCollapseListener {
		@Override
		public void onGroupCollapse(int groupPosition) {
		}
	}

	private class OnGroupExpandListenerImpl implements android.widget.ExpandableListView.OnGroupExpandListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onGroupExpand(int groupPosition) {
		}
	}
}
