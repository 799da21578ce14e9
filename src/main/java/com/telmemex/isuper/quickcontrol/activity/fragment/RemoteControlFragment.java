/*
 * Lets the user assign a device to each of four direction buttons and send that assignment to one
 * plug over TCP. Each button opens a device chooser, stores the picked device's address in a slot
 * of selectedDevice and shows that device's type icon. The settings button joins all six slots
 * into one payload for TcpManager. The target plug is held in a static field that newInstance
 * sets.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.DeviceChooserDialog;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

public class RemoteControlFragment extends BaseFragment{

	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String TAG = "RemoteControlFragment";
	
	public static RemoteControlFragment fragment = null;
	
	private Context mContext;

	private Button[] buttons;
	private ImageView[] statusIcons;
	
	/**
	 * Parallel arrays: index i pairs a button with the icon that shows its assigned device.
	 */
	private int[] buttonIds =new int[]{R.id.remote_up,R.id.remote_right,R.id.remote_down,R.id.remote_left};
	private int[] statusIconIds =new int[]{R.id.remote_up_1,R.id.remote_right_1,R.id.remote_down_1,R.id.remote_left_1};
	
	private Button remoteSetting;
	
	/**
	 * Six address slots; the direction buttons fill slots 2 to 5, and slots 0 and 1 keep their
	 * initial value.
	 */
	private String[] selectedDevice = new String[6];
	private static PlugBean mPlugBean;

	public static RemoteControlFragment newInstance(int sectionNumber,PlugBean plugBean) {
		if (fragment == null) {
			fragment = new RemoteControlFragment();
		}
		// Overwrites the shared target plug on every call; sectionNumber is not used.
		mPlugBean=plugBean;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		
		buttons = new Button[buttonIds.length];
		statusIcons=new ImageView[buttonIds.length];
		// Every slot starts as the hex form of the bytes of "00000000" and keeps it until a device
		// is picked.
		for (int i = 0; i < selectedDevice.length; i++) {
			 byte[] tmp ="00000000".getBytes();
			selectedDevice[i] = CommonUtil.bytesToHexString(tmp, tmp.length);
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.remote_control,
				container, false);

		for(int i=0;i<buttonIds.length;i++) {
			// Copied into a final local so each listener keeps its own index.
			final int m=i;
			buttons[m] = (Button) v.findViewById(buttonIds[m]);
			statusIcons[m] = (ImageView) v.findViewById(statusIconIds[m]);
			buttons[m].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					DeviceChooserDialog deviceChooserDialog = new DeviceChooserDialog(mContext, R.style.loading_dialog2, true);
					deviceChooserDialog.setOnClickListener(new DeviceChooserDialog.OnClickListener() {
						@Override
						public void onClicked(PlugBean plug) {
							selectedDevice[m+2] = plug.getAddress();
							statusIcons[m].setBackgroundResource(CommonUtil.getDeviceResourceByType(plug.getDeviceType()));
						}
					});
					deviceChooserDialog.show();
				}
			});

		}

		remoteSetting = (Button)v.findViewById(R.id.remote_setting);
		remoteSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String payload = "";
				for (int i = 0; i < selectedDevice.length; i++) {
					// Slots are joined in order 0 to 5, with no separator.
					payload += selectedDevice[i];
				}
				iLog.d(TAG,"RemoteContorl_payload:" + payload);
				ControllBean val=ControllApp.controllBeanMap.get(mPlugBean.getId());
				// Sends to the plug passed to newInstance, together with that plug's entry in
				// controllBeanMap.
				TcpManager.getInstance(mContext).sendToServer("01", "0100",
						mPlugBean.getDeviceTypeName(), mPlugBean.getAddress(), payload,val);
			}
		});

		return v;
	}


}
