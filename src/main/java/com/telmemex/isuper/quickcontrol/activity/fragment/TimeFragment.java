/*
 * Shows and edits one device's timers inside a four-page pager: three device control views, then a
 * pull-to-refresh timer list page. Creating the view builds the pages, binds the list to an
 * adapter and sends a timer query through TcpManager. Reply strings are handled by
 * refreshTimerList, which parses fixed-width hex records, and by refreshData, which parses JSON
 * job results. The add button opens a week-time picker, adds the chosen timer locally, encodes it
 * with createTimerPayload, sends it and then queries again. The device and the latest instance
 * live in static fields, so newInstance must run before the view is created.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.adapter.CustomPagerAdapter;
import com.telmemex.isuper.quickcontrol.adapter.TimeListAdapter;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.DeviceTimer;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;
import com.telmemex.isuper.quickcontrol.view.BrightnessView;
import com.telmemex.isuper.quickcontrol.view.ColorPickerView;
import com.telmemex.isuper.quickcontrol.view.CustomViewPager;
import com.telmemex.isuper.quickcontrol.view.CustomWeekTimePicker;
import com.telmemex.isuper.quickcontrol.view.FixedSpeedScroller;
import com.telmemex.isuper.quickcontrol.view.MusicPlayerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeFragment extends BaseFragment  {
    private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Holds the instance made by the latest newInstance call; onAttach reads its section number,
	 * so every attached instance reports that value.
	 */
	public static TimeFragment fragment = null;
	/**
	 * Shared by all instances and replaced by each newInstance call; onCreateView, the add button
	 * and getAllTimer dereference it, so newInstance must run first.
	 */
	private static PlugBean mPlugBean;
	private static final String TAG = "TimeFragment";
	PullToRefreshListView pullToRefreshListView = null;

	/**
	 * Timers shown in the list; the adapter is built on this same list, so every change here must
	 * be followed by notifyDataSetChanged.
	 */
	List<TimeBean> list = new ArrayList<TimeBean>();
	/**
	 * Pager pages in tab order: indexes 0 to 2 are the device control views and index 3 is the
	 * timer list page.
	 */
	List<View> viewList = new ArrayList<View>();
	TimeListAdapter timeListAdapter;
	CustomViewPager viewPager;
	CustomPagerAdapter customAdapter;
	/**
	 * Tab images; entry j switches the pager to page j, so this order must match the order in
	 * which initViewPager adds the pages.
	 */
	private int[] ids = new int[] { R.id.controllPanel1, R.id.controllPanel2,R.id.controllPanel3 ,R.id.controllPanel4};
	/**
	 * Duplicate flag that refreshTimerList resets for each record; the lifecycle methods below
	 * also clear it.
	 */
	private boolean alreadyAdded = false;
	private int sectionNumber = 0;
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}

	/**
	 * Stores the device in the shared static field, not in the fragment's arguments, and records
	 * the new instance in fragment.
	 */
	public static TimeFragment newInstance(int sectionNumber,PlugBean plugBean) {
		fragment = new TimeFragment();
		fragment.setSectionNumber(sectionNumber);
		mPlugBean = plugBean;
		return fragment;
	}
	private ImageView[] imageViews ;
	private ColorPickerView colorPickerView;
	private BrightnessView brightnessView;
	private MusicPlayerView musicPlayerView;
	/**
	 * Dismisses the progress dialog when one is set; the refresh listener also posts its delayed
	 * completion here, so that runnable runs on the thread that created the fragment.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(pd != null)
				pd.dismiss();
		}
	};
	private ProgressDialog pd ;
	private CustomWeekTimePicker weekTimePicker;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Uses the static instance's section number, which comes from the latest newInstance call.
		if(null != fragment){
			((MainActivity) activity).onSectionAttached(fragment.getSectionNumber());
		}
		iLog.d(TAG, "TimeFragment onCreateView onAttach");
		// The pager exists only after the view has been built; a reattached fragment goes back to
		// the first page.
		if(viewPager != null)
			viewPager.setCurrentItem(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View linear = inflater.inflate(R.layout.timelist, container, false);
		// Must run first: it creates pullToRefreshListView, viewPager and colorPickerView, which
		// the rest of this method uses.
		initViewPager(linear);
		iLog.d(TAG, "TimeFragment onCreateView");

        iLog.d(TAG, "device:"+mPlugBean.getId());
		// Sends the first timer query; the list is filled only when the reply is passed to
		// refreshTimerList or refreshData.
		getAllTimer();

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Empties the shown timers at once; they come back only if a reply arrives and is
				// parsed.
				list.clear();
				iLog.d(TAG, "TimeListAdapter onRefresh");

				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),	DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				getAllTimer();

				// Ends the pull animation after a fixed 3000 ms whether or not a reply has come,
				// then redraws the list.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pullToRefreshListView.onRefreshComplete();
						timeListAdapter.notifyDataSetChanged(); 
					}
				}, 3000);
			}
		});

		pullToRefreshListView.setPullToRefreshOverScrollEnabled(true);
		
		View controlPanel  = linear.findViewById(R.id.controllPanel);

		// The adapter and panel visibility are set only when a device is present; the panel shows
		// only for the lamps and light device types.
		if(mPlugBean != null){
			timeListAdapter = new TimeListAdapter(list,mContext);
			timeListAdapter.setmPlugBean(mPlugBean);
			ListView listView = pullToRefreshListView.getRefreshableView();
			listView.setAdapter(timeListAdapter);
			if(mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_LAMPS || mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_LIGHT){
				controlPanel.setVisibility(View.VISIBLE);
			}else{
				controlPanel.setVisibility(View.GONE);
			}
		}
		
		((MainActivity)getActivity()).registerMyTouchListener(mTouchListener);
		
		// Titles are indexed by tab number, so the string array needs at least four entries.
		final String[] titles = mContext.getResources().getStringArray(R.array.device_internal_title);
		imageViews = new ImageView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			imageViews[i] = (ImageView) linear.findViewById(ids[i]);
			// Copy of the loop index so that each click listener keeps its own tab number.
			final int j = i;
			imageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: tapping tab 2 shows page 2, selects only image 2 and hands the
					// device to musicPlayerView; tapping any other tab stops its recording.
					viewPager.setCurrentItem(j,true);
					imageViews[j].setSelected(true);
					((MainActivity)getActivity()).setCurrentTitle(titles[j]);
					// Page 0 takes its title from colorPickerView, which replaces the array title
					// set just above.
					if(j == 0) {
						((MainActivity) getActivity()).setCurrentTitle(colorPickerView.getCurrentTitle());
					}
					for(int k= 0; k < ids.length; k ++){
						if(k != j)
							imageViews[k].setSelected(false);
					}
					if(musicPlayerView != null){
						if(j == 2){
							musicPlayerView.setPlugBean(mPlugBean);
						}else{
							musicPlayerView.stopRecording();
						}
					}
				}
			});
		}
		// Image 0 starts selected even when the branch below opens the timer list page.
		imageViews[0].setSelected(true);

        // Lamps and light devices open on page 0 with the picker's title; every other type opens
        // straight on the timer list at page 3.
        if (mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_LAMPS || mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_LIGHT){
            viewPager.setCurrentItem(0,true);
            ((MainActivity) getActivity()).setCurrentTitle(colorPickerView.getCurrentTitle());
        }else{
            viewPager.setCurrentItem(3, true);
        }
		return linear;
	}

	/**
	 * Passes touch events that the activity dispatches on to the pull-to-refresh list, so the list
	 * also receives them.
	 */
	private MainActivity.MyTouchListener mTouchListener = new MainActivity.MyTouchListener() {
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			if(pullToRefreshListView != null)
				pullToRefreshListView.onTouchEvent(event);
		}
	};
	private void initViewPager(View v){
		// Cleared first so that a rebuilt view does not keep pages from an earlier view.
		viewList.clear();
		((MainActivity) getActivity()).getLayoutInflater();

		LayoutInflater lf = LayoutInflater.from(mContext);

		colorPickerView = (ColorPickerView) lf.inflate(R.layout.time_colordiskview2, null);
		// Only title changes are acted on, and they update the activity title; colour changes are
		// ignored here.
		colorPickerView.setOnColorChangeListener(new ColorPickerView.OnColorChangeListener() {

			@Override
			public void changedColor(int color) {
			}

			@Override
			public void changedTitle(String title) {
				((MainActivity) getActivity()).setCurrentTitle(title);
			}
		});

		colorPickerView.setPlugBean(mPlugBean);
		viewList.add(colorPickerView);

		brightnessView = (BrightnessView) lf.inflate(R.layout.time_flashchooser, null);
		brightnessView.setPlugBean(mPlugBean);
		viewList.add(brightnessView);

		musicPlayerView = (MusicPlayerView) lf.inflate(R.layout.time_music, null);
		musicPlayerView.setPlugBean(mPlugBean);
		viewList.add(musicPlayerView);

		View linear = lf.inflate(R.layout.time_pullview, null);
		// The timer list sits inside the last page, so this field is set here rather than in
		// onCreateView.
		pullToRefreshListView = (PullToRefreshListView) linear.findViewById(R.id.expendlist);
		TextView title = (TextView) linear.findViewById(R.id.title);

		if(mPlugBean != null){
			title.setText(mPlugBean.getName());
		}
		Button add = (Button)linear.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // At most six timers: when six or more are listed, only a toast is shown and no
                // picker opens.
                if (list.size() >= 6)
                    Toast.makeText(mContext, mContext.getString(R.string.time_6_timer_atmost), Toast.LENGTH_LONG).show();
				else if(mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_ALARM){
					weekTimePicker=new CustomWeekTimePicker(mContext,R.style.loading_dialog2 ,true);
					weekTimePicker.setTitle(mContext.getString(R.string.time_time_and_repeat));
					weekTimePicker.show();
					weekTimePicker.setWeekTimeChooseListener(new CustomWeekTimePicker.WeekTimeChooseListener() {
						@Override
						public void onWeekTimeChoosed(DeviceTimer timer) {
							weekTimePicker.dismiss();
							TimeBean timeBean=new TimeBean();
							// Hour and minute are joined without zero padding, so 7 and 5 give
							// 7:5; createTimerPayload parses each part as an integer, so this
							// still encodes.
							timeBean.setFromTime(timer.getHour()+":"+timer.getMinute());
							timeBean.setRepeat(timer.getRepeat());
							// ON, OFF and Med map to 1, 0 and 2; any other text leaves the status
							// unset here.
							if(timer.getStatus().equals("ON")){
								timeBean.setStatus(1);
							}else if(timer.getStatus().equals("OFF")){
								timeBean.setStatus(0);
							}else if(timer.getStatus().equals("Med")){
								timeBean.setStatus(2);
							}
							timeBean.setParentDeviceId(mPlugBean.getAddress());
							// The timer is added locally before the device answers, so its row
							// shows at once.
							list.add(timeBean);
                            ControllApp.timeBeanMap.put(timeBean.getId(),timeBean);
							timeListAdapter.notifyDataSetChanged();
                            // Ids starting with ff always send; ids starting with C or U send only
                            // when their fifth character is W or G, and any other id sends
                            // nothing.
                            if(mPlugBean.getId().startsWith("ff")){
                                ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
                                String payload = "";
                                //add new timer
                                String status = "";
                                // Status 1, 0 and 2 become the hex bytes 01, 00 and 02; any other
                                // value leaves the status string empty.
                                if(timeBean.getStatus() == 1){
                                    status = "01";
                                }else if(timeBean.getStatus() == 0){
                                    status = "00";
                                }else if(timeBean.getStatus() == 2){
                                    status = "02";
                                }
                                String subCmd = TcpManager.getRealHexCMD("02","0006",mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),status,val);
                                // The payload is the hex time and repeat from createTimerPayload,
                                // followed by the sub-command built from the status byte.
                                payload = payload+createTimerPayload(timeBean) + subCmd;
                                iLog.d(TAG,"Timer add payload:"+payload);
                                TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),payload, val);

                            }else if(mPlugBean.getId().startsWith("C") || mPlugBean.getId().startsWith("U")){
                                ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
                                String payload = "";
                                //add new timer
                                String status = "";
                                if(timeBean.getStatus() == 1){
                                    status = "01";
                                }else if(timeBean.getStatus() == 0){
                                    status = "00";
                                }else if(timeBean.getStatus() == 2){
                                    status = "02";
                                }
                                String subCmd = TcpManager.getRealHexCMD("02","0006",mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),status,val);
                                payload = payload+createTimerPayload(timeBean) + subCmd;
                                iLog.d(TAG,"Timer add payload:"+payload);
                                // toCharArray()[4] needs an id of at least five characters.
                                if(mPlugBean.getId().toCharArray()[4] == 'W'){
                                    TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                            mPlugBean.getAddress(),payload, val);
                                }else if(mPlugBean.getId().toCharArray()[4] == 'G'){
                                    TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                            mPlugBean.getAddress(),payload, val);
                                }

                            }
							// Queries the device again so the list can be rebuilt from its reply.
							getAllTimer();
						}
					});
				}else{
					weekTimePicker=new CustomWeekTimePicker(mContext,R.style.loading_dialog2);
					weekTimePicker.setTitle(mContext.getString(R.string.time_time_and_repeat));
					weekTimePicker.show();
					weekTimePicker.setWeekTimeChooseListener(new CustomWeekTimePicker.WeekTimeChooseListener() {
						@Override
						public void onWeekTimeChoosed(DeviceTimer timer) {
							weekTimePicker.dismiss();
							TimeBean timeBean=new TimeBean();
							timeBean.setFromTime(timer.getHour()+":"+timer.getMinute());
							timeBean.setRepeat(timer.getRepeat());
							// Only ON gives status 1; OFF and any other text give 0.
							timeBean.setStatus(timer.getStatus().equals("ON") ? 1 : 0);
							timeBean.setParentDeviceId(mPlugBean.getAddress());
							list.add(timeBean);
                            ControllApp.timeBeanMap.put(timeBean.getId(),timeBean);
							timeListAdapter.notifyDataSetChanged();
                            // Same send rules as the alarm branch, but with a two-state status
                            // byte.
                            if(mPlugBean.getId().startsWith("ff")){
                                ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
                                String payload = "";
                                //add new timer
                                String subCmd = TcpManager.getRealHexCMD("02","0006",mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),timeBean.getStatus() == 1 ? "01":"00",val);
                                payload = payload+createTimerPayload(timeBean) + subCmd;
                                iLog.d(TAG,"Timer add payload:"+payload);
                                TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),payload, val);

                            }else if(mPlugBean.getId().startsWith("C") || mPlugBean.getId().startsWith("U")){
                                ControllBean val = ControllApp.controllBeanMap.get(mPlugBean.getId());
                                String payload = "";
                                //add new timer
                                String subCmd = TcpManager.getRealHexCMD("02", "0006", mPlugBean.getDeviceTypeName(),
                                        mPlugBean.getAddress(),timeBean.getStatus() == 1 ? "01":"00",val);
                                payload = payload+createTimerPayload(timeBean) + subCmd;
                                iLog.d(TAG,"Timer add payload:"+payload);
                                if(mPlugBean.getId().toCharArray()[4] == 'W'){
                                    TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                            mPlugBean.getAddress(),payload, val);
                                }else if(mPlugBean.getId().toCharArray()[4] == 'G'){
                                    TcpManager.getInstance(mContext).sendToServer("03","3001",mPlugBean.getDeviceTypeName(),
                                            mPlugBean.getAddress(),payload, val);
                                }

                            }
							getAllTimer();
						}
					});
				}
			}
		});
		// The timer list page is added last, which makes it page 3.
		viewList.add(linear);

		viewPager = (CustomViewPager) v.findViewById(R.id.preview_viewpagger);

		// A limit of 5 with four pages keeps every page alive, so views and their state survive
		// tab switches.
		viewPager.setOffscreenPageLimit(5);
		customAdapter = new CustomPagerAdapter(viewList);
		viewPager.setAdapter(customAdapter);
		// Replaces ViewPager's private scroller through reflection so that page changes animate
		// over 300 ms; on any failure the stack trace is printed and the default scroller stays.
		try {
            Field mField ;
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller( viewPager.getContext(), new DecelerateInterpolator());
			mScroller.setmDuration(300);
			mField.set(viewPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every id branch sets the same type and function codes, so the result depends only on status:
	 * 1 gives the byte 01 and any other value gives 00.
	 */
	public static String getONOFFMsg(PlugBean childPlugBean, int status) {
		ControllBean val = ControllApp.controllBeanMap.get(childPlugBean.getId());
		String id = childPlugBean.getId();
		String CMD_TYPE = "02";
		String CMD_FUNCTION = "0006";
		if (id.startsWith("ff")){
			CMD_TYPE = "02";
			CMD_FUNCTION = "0006";
		}else if(id.startsWith("fe")){
			CMD_TYPE = "02";
			CMD_FUNCTION = "0006";
		}else if(id.startsWith("C") || id.startsWith("U")){
			CMD_TYPE = "02";
			CMD_FUNCTION = "0006";
		}

		if(status == 1){
			return TcpManager.getRealHexCMD(CMD_TYPE,CMD_FUNCTION,childPlugBean.getDeviceTypeName(),
					childPlugBean.getAddress(),"01",val);
		}else{
			return TcpManager.getRealHexCMD(CMD_TYPE,CMD_FUNCTION,childPlugBean.getDeviceTypeName(),
					childPlugBean.getAddress(),"00",val);
		}
	}

    /**
     * Same command as getONOFFMsg, with the device type name and the address appended, each after
     * a double dash.
     */
    public static String getONOFFMsg2(PlugBean childPlugBean, int status) {
        ControllBean val = ControllApp.controllBeanMap.get(childPlugBean.getId());
        String id = childPlugBean.getId();
        String CMD_TYPE = "02";
        String CMD_FUNCTION = "0006";
        if (id.startsWith("ff")){
            CMD_TYPE = "02";
            CMD_FUNCTION = "0006";
        }else if(id.startsWith("fe")){
            CMD_TYPE = "02";
            CMD_FUNCTION = "0006";
        }else if(id.startsWith("C") || id.startsWith("U")){
            CMD_TYPE = "02";
            CMD_FUNCTION = "0006";
        }

        if(status == 1){
            return TcpManager.getRealHexCMD(CMD_TYPE,CMD_FUNCTION,childPlugBean.getDeviceTypeName(),
                    childPlugBean.getAddress(),"01",val)+"--"+childPlugBean.getDeviceTypeName()+"--"+childPlugBean.getAddress();
        }else{
            return TcpManager.getRealHexCMD(CMD_TYPE,CMD_FUNCTION,childPlugBean.getDeviceTypeName(),
                    childPlugBean.getAddress(),"00",val)+"--"+childPlugBean.getDeviceTypeName()+"--"+childPlugBean.getAddress();
        }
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
        iLog.d(TAG, "TimeFragment onCreateView onDetach");
		// Returns the pager to page 0 on detach, as onAttach does on attach.
		if(viewPager != null)
			viewPager.setCurrentItem(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		alreadyAdded = false;
	}


	@Override
	public void onStop() {
		super.onStop();
		alreadyAdded = false;
		// When stopped, a light device's colorPickerView stops any flash command it is still
		// sending.
		if(mPlugBean != null && mPlugBean.getDeviceType() == Constants.DEVICE_TYPE_LIGHT){
			if(colorPickerView.isSending()){
				colorPickerView.stopFlashCmd();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		alreadyAdded = false;
	}	

	/**
	 * Does nothing on an empty string; otherwise it replaces the shown list with the parsed
	 * records.
	 */
	public void refreshTimerList(String data){
		if(!data.equals("")){
			iLog.d(TAG,data);
			list.clear();
			boolean advanceOneDay = false;
			// timer records are 64 chars each, separated by 50-char gaps
			int count=(data.length()+50)/114;
			String tempData= data;
			String[] timerArray = new String[count];
			if(count>0){
				// Walks 2*count-1 slots: even slots cut a 64-char record and odd slots drop a
				// 50-char gap, so no gap is expected after the last record.
				for(int i = 0;i<count*2-1;i++){
					if(i%2==0){
						timerArray[i/2]= tempData.substring(0, 64);
						tempData = tempData.substring(64);
					}else{
						tempData = tempData.substring(50);
					}
				}
			}
			for(int j = 0; j < timerArray.length; j++){
				String singleTimer =timerArray[j];
				// Each record holds a 6-char id, 2 hex hour digits, 2 hex minute digits and 2 hex
				// repeat digits, then 52 command chars; command chars 48 and 49 hold the status.
				String timer=singleTimer.substring(0, 12);
				String cmd=singleTimer.substring(12);
				String id=timer.substring(0, 6);
				String hour=timer.substring(6, 8);
				String minute=timer.substring(8, 10);
				String repeat=timer.substring(10);
				String status=cmd.substring(48, 50);
				iLog.d(TAG,"status:"+status);


				TimeBean timeBean = new TimeBean();
				timeBean.setId(id);
				// The hour arrives as hex, so 0C gives 12.
				int iHour = CommonUtil.hex2Integer(hour);
				advanceOneDay = false;

				// For one specific MQTT host the stored hour is moved forward 8 hours: hex 12 is
				// 18, which becomes 26, wraps to 2 and marks the next day, and the repeat mask
				// then follows.
				if(MqttService.getCurrentHost().equals("203.0.113.48")){
					iHour = iHour + 8;
					if(iHour >= 24){
						iHour = iHour - 24;
						advanceOneDay = true;
					}
				}
				int iMinute = CommonUtil.hex2Integer(minute);
				String tempHour,tempMinute;
				// Pads each part to two digits, so 2 and 5 give 02:05.
				if(iHour >= 10){
					tempHour = iHour+"";
				}else{
					tempHour = "0"+iHour;
				}
				if(iMinute >= 10){
					tempMinute = iMinute+"";
				}else{
					tempMinute = "0"+iMinute;
				}
				timeBean.setFromTime(tempHour+":"+tempMinute);
				// The rotation below reads indexes 0 to 7, so this conversion must yield eight
				// binary digits.
				String binaryRepeats = CommonUtil.hexString2binaryString(repeat);
				String tempR;
				StringBuilder tempRep = new StringBuilder();
				// This keeps the padding bit first and moves the day bit after it to the end, the
				// inverse of createTimerPayload's rotation. The mask then follows the day that the
				// hour wrapped into.
				if(advanceOneDay){
					char[] tempRepeats = binaryRepeats.toCharArray();

					tempRep.append(tempRepeats[0]);
					tempRep.append(tempRepeats[2]);
					tempRep.append(tempRepeats[3]);
					tempRep.append(tempRepeats[4]);
					tempRep.append(tempRepeats[5]);
					tempRep.append(tempRepeats[6]);
					tempRep.append(tempRepeats[7]);
					tempRep.append(tempRepeats[1]);
					tempR = tempRep.toString();
				}else{
					tempR = binaryRepeats;
				}
				// The reversal puts the padding bit last, and the loop reads every digit but the
				// last; for example 01000001 becomes 10000010 and gives repeats 1,0,0,0,0,0,1.
				binaryRepeats = new StringBuilder(tempR).reverse().toString();
				int[] repeats = new int[7];
				String temp = null;
				for(int i=1;i<binaryRepeats.length();i++){
					temp = binaryRepeats.substring(i-1,i);
					repeats[i-1] = Integer.parseInt(temp);
					// setRepeat gets the same array on each pass; after the loop it holds all
					// seven days.
					timeBean.setRepeat(repeats);
				}
				// Status bytes 00, 01 and 02 map to 0, 1 and 2; any other byte leaves the status
				// unset.
				if(status.equals("00")){
					timeBean.setStatus(0);
				}else if(status.equals("01")){
					timeBean.setStatus(1);
				}else if(status.equals("02")){
					timeBean.setStatus(2);
				}
				iLog.d(TAG,"TIMER:"+timeBean.getFromTime());
				iLog.d(TAG,"STATUS:"+timeBean.getStatus());
				iLog.d(TAG,"REPEAT:"+CommonUtil.hexString2binaryString(repeat));
				// A record whose id is already listed is skipped; the next record is checked anew.
				alreadyAdded = false;
				for(int i= 0; i < list.size(); i++){
					if(list.get(i).getId().equals(timeBean.getId())){
						alreadyAdded = true;
						break;
					}
				}
				if(!alreadyAdded){
					list.add(timeBean);
				}
			}
			// One redraw after all records have been parsed.
			timeListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses a JSON reply: the prefix of jobID picks the action and the data array carries the
	 * result; malformed JSON only prints a stack trace.
	 */
	public void refreshData(String data) {
		iLog.d(TAG, "refreshData:" + data);
		JSONObject object;
		try {
			object = new JSONObject(data);
			String jobId = object.optString("jobID");
			JSONArray array = object.optJSONArray("data");
			// A job id starting "0005" carries the timer list. These timers replace the plug
			// bean's own list, not the displayed list. The array ["0"] means there are no
			// timers.
			if (jobId.startsWith("0005")) {
				JSONObject object2 = null;
				List<TimeBean> templist = mPlugBean.getTimeList();
				templist.clear();
				if (array != null) {
					if ("[\"0\"]".equals(array.toString())) {
						iLog.d(TAG, "no data");
					}else if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							object2 = array.getJSONObject(i);
							TimeBean timeBean = new TimeBean();
							timeBean.setFromTime(object2.optString("time"));
							String command = object2.optString("command");
							// The status is the two chars before the last two, so a command ending
							// in 0100 gives 01; 00 and 01 map to 0 and 1, and anything else maps
							// to 2. A command of four or fewer chars leaves the status unset and
							// keeps no command.
							if (!TextUtils.isEmpty(command) && command.length() > 4) {
								String status = command.substring(command.length() - 4, command.length() - 2);
								if ("00".equals(status)) {
									timeBean.setStatus(0);
								} else if ("01".equals(status)) {
									timeBean.setStatus(1);
								}else {
									timeBean.setStatus(2);
								}
								// The raw command text is kept in the to-time field.
								timeBean.setToTime(object2.optString("command"));
							}
							templist.add(timeBean);
						}
					}
				}
				// These null checks let a reply arrive before the view exists.
				if(pullToRefreshListView != null)
					pullToRefreshListView.onRefreshComplete();
				if(timeListAdapter != null)
					timeListAdapter.notifyDataSetChanged();
			}else if(jobId.startsWith("0006")){
				// The part of jobID after the first underscore is matched against each timer's
				// from-time; result 0 removes the first timer with that time.
				String[] splits = jobId.split("_");
				String result = array.optString(0);
				if("0".equals(result)){
					for(int i =0; i < list.size(); i++){
						if(list.get(i).getFromTime().equals(splits[1])){
							list.remove(i);
							break;
						}
					}
					if(timeListAdapter != null)
						timeListAdapter.notifyDataSetChanged();
				}
			}else if(jobId.startsWith("0004")){
				// Same match as for 0006, but here result 1 removes the first timer with that
				// time.
				String[] splits = jobId.split("_");
				String result = array.optString(0);
				if("1".equals(result)){
					for(int i =0; i < list.size(); i++){
						if(list.get(i).getFromTime().equals(splits[1])){
							list.remove(i);
							break;
						}
					}
					if(timeListAdapter != null)
						timeListAdapter.notifyDataSetChanged();
				}
			}else if(jobId.startsWith("0007")){
				// Result 1 only redraws the list, and only when a timer with that time is listed;
				// nothing is removed.
				String[] splits = jobId.split("_");
				String result = array.optString(0);
				if("1".equals(result)){
					for(int i =0; i < list.size(); i++){
						if(list.get(i).getFromTime().equals(splits[1])){
							if(timeListAdapter != null)
								timeListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public void refreshTimer(String jobId,String data) {

    }

    /**
     * Asks the device for its timers with code 3004 and its address as payload. Ids starting with
     * ff always send; C or U ids need W or G as their fifth character, and any other id sends
     * nothing.
     */
    public void getAllTimer(){
        if(mPlugBean.getId().startsWith("ff")){
            iLog.d(TAG,"send refresh cmd2");
            String payload = mPlugBean.getAddress();
            ControllBean val= ControllApp.controllBeanMap.get(mPlugBean.getId());
            TcpManager.getInstance(mContext).sendToServer("03","3004",mPlugBean.getDeviceTypeName(),
                    mPlugBean.getAddress(),payload, val);
        }else if(mPlugBean.getId().startsWith("C") || mPlugBean.getId().startsWith("U")){
            iLog.d(TAG,"send timer refresh cmd,device:"+mPlugBean.getId()+"2");
            String payload = mPlugBean.getAddress();
            ControllBean val= ControllApp.controllBeanMap.get(mPlugBean.getId());
            if(mPlugBean.getId().toCharArray()[4] == 'W'){
                iLog.d(TAG,"4004 refresh timer");
                TcpManager.getInstance(mContext).sendToServer("03","3004", mPlugBean.getDeviceTypeName(),
                        mPlugBean.getAddress(),payload, val);
            }else if(mPlugBean.getId().toCharArray()[4] == 'G'){
                iLog.d(TAG,"5350 refresh timer");
                TcpManager.getInstance(mContext).sendToServer("03","3004", mPlugBean.getDeviceTypeName(),
                        mPlugBean.getAddress(),payload, val);
            }

        }
    }

    /**
     * Encodes a timer as hex: two hour digits, two minute digits, then the repeat mask. Example
     * with no host shift: 9:5 with only the first repeat day set gives 09 and 05, and the bits
     * 1000000 are reversed and padded to 00000001 before binaryString2hexString.
     */
    public String createTimerPayload(TimeBean timeBean){

        String result = "";
        boolean backOneDay = false;
        int hour = Integer.parseInt(timeBean.getFromTime().split(":")[0]);
        // For the same host that refreshTimerList shifts forward, the hour moves back 8: 3 becomes
        // -5, wraps to 19 and marks the previous day.
        if(MqttService.getCurrentHost().equals("203.0.113.48")){
            hour = hour - 8;
            if(hour < 0){
                hour = hour + 24;
                backOneDay = true;
            }
        }
        int minute = Integer.parseInt(timeBean.getFromTime().split(":")[1]);
        // Uppercase hex padded to two digits, so 19 gives 13 and 5 gives 05.
        String hexHour = Integer.toHexString(hour).toUpperCase();
        if(hexHour.length() == 1)
            hexHour = "0"+hexHour;
        String hexMinute = Integer.toHexString(minute).toUpperCase();
        if(hexMinute.length() == 1)
            hexMinute = "0"+hexMinute;
        result = result + hexHour + hexMinute;

        String r = "";
        // Any nonzero repeat entry counts as a set day.
        for(int i=0;i<timeBean.getRepeat().length;i++){
            if(timeBean.getRepeat()[i] == 0){
                r = r+"0";
            }else{
                r = r+"1";
            }
        }
        StringBuilder sb = new StringBuilder(r);
        String newR = sb.reverse().toString();
        StringBuilder tempR = new StringBuilder();
        // On a day wrap the reversed mask is rotated so that its last bit comes first, which moves
        // each day by one; refreshTimerList undoes this.
        if(backOneDay){
            char[] tempNewR = newR.toCharArray();

            tempR.append(tempNewR[6]);
            tempR.append(tempNewR[0]);
            tempR.append(tempNewR[1]);
            tempR.append(tempNewR[2]);
            tempR.append(tempNewR[3]);
            tempR.append(tempNewR[4]);
            tempR.append(tempNewR[5]);
            // The leading 0 pads the seven day bits to eight.
            r = "0" +tempR.toString();
        }else{
            r = "0" +newR;
        }
        String hexRepeat = CommonUtil.binaryString2hexString(r).toUpperCase();
        result = result + hexRepeat;
        return result;
    }
}
