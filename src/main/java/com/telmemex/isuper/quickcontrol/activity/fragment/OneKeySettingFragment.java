/*
 * Turns a chosen Wi-Fi name and password into a sequence of UDP packet lengths and sends them over
 * and over so a device can pick up the network settings. Sending stops when a device-info
 * broadcast arrives, when the button is pressed again, or after two minutes. The click handler
 * fills the shared info array and info_len, then sets the volatile isSending flag. A background
 * thread started in onCreateView polls that flag and sends zero-filled packets whose lengths carry
 * the data. onDestroy sets isDestroyed and closes the socket, which ends that thread, and it
 * unregisters the receiver that onCreateView registered.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.AddNewActivity;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;
import com.telmemex.isuper.quickcontrol.view.LoadingDialog;
import com.telmemex.isuper.quickcontrol.view.WifiChooseDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class OneKeySettingFragment extends BaseFragment {
	private static final String TAG = "OneKeySettingFragment";
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * One shared instance: newInstance creates it on the first call and afterwards only updates
	 * its section number.
	 */
	public static OneKeySettingFragment fragment = null;

	private TextView oneKeyWifi;
	private EditText oneKeyPwd;

	private Button oneKeySet;
	private DatagramSocket socket;
	private Button onekey_set_high;
	
	private String wifiSSID;
	private String wifiPWD;
	/**
	 * Packet lengths, sent in order; each start replaces it with an array sized exactly for that
	 * round.
	 */
	private int[] info = new int[150];
	/**
	 * How many entries of info the thread sends per pass; stays 0 until the first start.
	 */
	private int info_len = 0;
	// read by the sending thread
	private volatile boolean isSending = false;
	/**
	 * Set in onDestroy and checked by the sending thread after every loop pass, so the thread
	 * stops.
	 */
	private volatile boolean isDestroyed = false;

	private int sectionNumber=0;
	LoadingDialog loadingDialog ;
	WifiChooseDialog wifiChooseDialog;
	private Handler handler = new Handler();
	public int getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(int sectionNumber) {
		this.sectionNumber = sectionNumber;
	}
	
	public static OneKeySettingFragment newInstance(int sectionNumber) {
		if (fragment == null) {
			fragment = new OneKeySettingFragment();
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
		((MainActivity) activity).onSectionAttached(4);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.one_key_setting, container, false);
		isDestroyed = false;

		oneKeyWifi = (TextView) v.findViewById(R.id.onekey_wifi_name);
		oneKeyPwd = (EditText) v.findViewById(R.id.onekey_password);

		oneKeySet = (Button) v.findViewById(R.id.onekey_set);
		onekey_set_high=(Button) v.findViewById(R.id.onekey_set_high);
		// Shows the current network as the default choice; the chooser dialog can replace it.
		oneKeyWifi.setText(getCurrentWifiSSID());
		loadingDialog = new LoadingDialog(mContext,
				R.style.loading_dialog,mContext.getString(R.string.onekey_setting_is_setting));

		oneKeyWifi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				wifiChooseDialog = new WifiChooseDialog(getActivity(), R.style.loading_dialog);
				wifiChooseDialog.show();		
				wifiChooseDialog.setListViewItemClickedListener(new WifiChooseDialog.ListViewItemClickedListener() {
					
					@Override
					public void onListViewItemClicked(String text) {
						oneKeyWifi.setText(text);
						wifiChooseDialog.dismiss();
					}
				});
			}
		});
		oneKeySet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button starts a round when idle and stops the current round while
				// sending.
				if (isSending == false) {
				
					
					loadingDialog.show();
					loadingDialog.setCancelable(false);
				
					// an earlier round's timeout must not end this one
					handler.removeCallbacksAndMessages(null);
					// Ends the round after 120000 ms if no device answers first.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							isSending = false;
							loadingDialog.dismiss();
							
						}
					}, 1000*60*2);
					wifiSSID = oneKeyWifi.getText().toString();
					wifiPWD = oneKeyPwd.getText().toString();
					SharedPreferences sp = CommonUtil
							.getSharedPreferences(mContext);
					// Each edit is committed separately and synchronously, keeping the last
					// entered network and password.
					sp.edit().putString("PREFS_KEY_SSID", wifiSSID).commit();
					sp.edit().putString("PREFS_KEY_WIFI_PASS", wifiPWD).commit();
					// 2、wifi一键设置
					// Encode SSID and password as a sequence of packet lengths:
					// sync marks, length, checksum, then each byte split into nibbles
					int total_len = 0;
					byte checksum = 0;
					int[] sign = { 4, 6, 7, 5, 8, 9 };
					// getBytes uses the platform default charset, so the encoded bytes depend on
					// it.
					byte[] wifiSSID_byte = wifiSSID.getBytes();
					byte[] wifiPWD_byte = wifiPWD.getBytes();
					// 7 entries per field (marks, length, checksum), then two per byte
					info = new int[14 + 2 * (wifiSSID_byte.length + wifiPWD_byte.length)];
					info_len = 0;
					byte len = (byte) wifiSSID.getBytes().length;
					info_len += len;
					// The checksum is the byte sum of the field, wrapping at 8 bits.
					for (int i = 0; i < len; i++) {
						checksum += wifiSSID_byte[i];
					}
					for (int i = 0; i < 3; i++) {
						info[total_len++] = sign[i];	
	
					}
					// Example for SSID "ab" (0x61, 0x62): len 2 gives 16 and 34; the checksum
					// 0x61+0x62 wraps to 0xC3, giving 12+48=60 and 3+64=67.
					info[total_len++] = ((len >> 4) & 0x0F) + 16;
					info[total_len++] = (len & 0x0F) + 32;
					info[total_len++] = ((checksum >> 4) & 0x0F) + 48;
					info[total_len++] = (checksum & 0x0F) + 64;
					// Each byte becomes two entries with a position tag in the upper bits, and the
					// tag grows by 16 per entry. For "ab", 0x61 gives 6+80=86 and 1+96=97, and
					// 0x62 gives 6+112=118 and 2+128=130.
					for (int i = 0; i < len; i++) {
						info[total_len++] = (((wifiSSID_byte[i] >> 4) & 0x0F) + ((i * 2 + 5) << 4));
						info[total_len++] = ((wifiSSID_byte[i] & 0x0F) + ((i * 2 + 6) << 4));
					}
					// The checksum is reset so it covers only password bytes; total_len keeps
					// counting, so the password section follows the SSID section.
					checksum = 0;
					len = (byte) wifiPWD.getBytes().length;
					info_len += len;
					for (int i = 0; i < len; i++) {
						checksum += wifiPWD_byte[i];
					}
					for (int i = 0; i < 3; i++) {
						// The password section starts with the second three marks rather than the
						// first three.
						info[total_len++] = sign[i + 3];
					}
					info[total_len++] = ((len >> 4) & 0x0F) + 16;
					info[total_len++] = (len & 0x0F) + 32;
					info[total_len++] = ((checksum >> 4) & 0x0F) + 48;
					info[total_len++] = (checksum & 0x0F) + 64;
					for (int i = 0; i < len; i++) {
						info[total_len++] = (((wifiPWD_byte[i] >> 4) & 0x0F) + ((i * 2 + 5) << 4));
						info[total_len++] = ((wifiPWD_byte[i] & 0x0F) + ((i * 2 + 6) << 4));
					}
					// Equals total_len: 7 entries per field plus two per byte. For example, "ab"
					// with password "1234" gives (2+4)*2+14 = 26.
					info_len = info_len * 2 + 14;
					// Set last: this volatile write makes info and info_len visible to the sending
					// thread once it reads isSending as true.
					isSending = true;
					 
				} else {
					isSending = false;
				}
			}
		});

		// Used by the sending thread for an extra call after every eleventh burst.
		WifiAdmin wifiAdmin = new WifiAdmin(mContext);
		new Thread() {
			public void run() {
				try {
					// this visit's own socket: onDestroy closes it, a later visit opens another
					DatagramSocket socket = OneKeySettingFragment.this.socket = new DatagramSocket(28454);
					// The destination comes from preferences, with the Constants default as
					// fallback; it is resolved once per thread.
					InetAddress ia = InetAddress.getByName(CommonUtil.getSharedPreferences(mContext)
							.getString(Constants.PREFS_KEY_UDP_BROCAST_ADDRESS, Constants.UDP_BROCAST_ADDRESS));

					// The payload bytes are never filled; only each packet's length carries
					// information.
					byte[] data = new byte[1600];
					int cnt = 0;
					int broadCount=0;
					int num=0;
					// Each iteration sends at most one packet or sleeps, so the exit check below
					// runs between sends.
					while (true) {
						if (isSending) {
							// num counts completed passes over info, so one burst repeats the
							// whole sequence info_len times, e.g. 26 passes of 26 packets.
							if(num<info_len)
							{
								
								DatagramPacket packet = new DatagramPacket(
										data, info[cnt++], ia, 18888);
								if (cnt >= info_len) {
									num++;
									cnt = 0;
								}

								Log.d(TAG,
										"DatagramPacket:" + packet.getLength() + " "
												+ data);
								socket.send(packet);
							}
							else
							{
								// Between bursts the thread pauses 30 ms; after the eleventh burst
								// it also calls sendPackage and pauses 300 ms.
								Thread.sleep(30);
								num=0;
								broadCount++;
								if(broadCount>10)
								{

									wifiAdmin.sendPackage();
									Thread.sleep(300);
									broadCount=0;
								}
							}
					
						} else {
							// While idle the counters are reset, so the next round starts from its
							// first entry; the flag is polled every 100 ms.
							cnt = 0;
							num = 0;
							Thread.sleep(100);
						}
						// Closing the socket in onDestroy also ends the loop; a close during send
						// raises an exception, which reaches the catch and ends the thread.
						if (isDestroyed || socket.isClosed()) {
							break;
						}

					}
				} catch (Exception e1) {
					Log.e(TAG,"error occured while send udp in process of one key setting");
					e1.printStackTrace();
				}
			}

		}.start();
		registerDeviceReceiver();
		onekey_set_high.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					ControllApp.isAddNewDeviceClicked=true;
					Intent intent = new Intent(mContext, AddNewActivity.class);
					mContext.startActivity(intent);
			}
		});
		return v;
	}

	/**
	 * Any BROADCAST_KEY_DEVICE intent ends the round at once; the two-minute timeout stays posted
	 * and later only dismisses the dialog again.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_KEY_DEVICE".equals(intent.getAction())) {
				Log.d(TAG, "receive device info");

				isSending = false;
				if(loadingDialog!=null){
					loadingDialog.dismiss();
				}

			}
		}
	};

	private void registerDeviceReceiver() {
		IntentFilter filter = new IntentFilter("BROADCAST_KEY_DEVICE");
		// From API 33 a runtime receiver must state whether it is exported; this one is not, so
		// other apps cannot deliver to it.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(deviceReceiver, filter);
		}
	}

	/**
	 * Pairs with registerDeviceReceiver and is called from onDestroy.
	 */
	private void unRegisterDeviceReceiver() {
		getActivity().unregisterReceiver(deviceReceiver);
	}

	/**
	 * Returns the SSID without quotes; returns the "unknown" string when Wi-Fi is not enabled, and
	 * the "not connected" string when no connection info comes back.
	 */
	private String getCurrentWifiSSID() {
		WifiManager wifiMgr = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiMgr.getWifiState();
		String wifiId = mContext.getResources().getString(R.string.onekey_setting_unknown);
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			WifiInfo info = wifiMgr.getConnectionInfo();
			if (info != null) {
				wifiId = info.getSSID();
			} else {
				wifiId = mContext.getResources().getString(R.string.onekey_setting_wifi_unConncect);
			}
			break;
		}

		String temp = wifiId;
		// Android reports UTF-8 SSIDs wrapped in double quotes, so the first and last characters
		// are dropped: "home" in quotes becomes home.
		if (wifiId.startsWith("\"")) {
			temp = wifiId.substring(1, wifiId.length() - 1);
		}
		return temp;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set before the socket is closed, so the thread exits at its next check even if it had
		// not yet opened the socket.
		isDestroyed = true;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		unRegisterDeviceReceiver();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
