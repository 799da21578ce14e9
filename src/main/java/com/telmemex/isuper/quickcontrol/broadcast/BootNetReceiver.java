/*
 * Broadcast receiver that tears down the MQTT and TCP connections for every broadcast it receives.
 * For connectivity changes it then updates each device's wifi-direct flag from the Wi-Fi state and
 * recovers the session. If the network is up and devices are cached in
 * ControllApp.controllBeanMap, it clears each device's transaction-id flag and asks the main
 * activity to send its IP broadcast. If no devices are cached, it logs in again when a saved login
 * flag is set. It ends by starting MqttService.
 */
package com.telmemex.isuper.quickcontrol.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.activity.StartupActivity;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;
import com.telmemex.isuper.quickcontrol.util.iLog;

import java.util.Iterator;
import java.util.Map;

public class BootNetReceiver extends BroadcastReceiver {
	private Context context;
	private String TAG = "BootNetReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// Resources are released for every broadcast action, not only connectivity changes, before
		// the service is started again at the end.
		MqttService.releaseMqttResource();
		TcpManager.getInstance(context).releaseResources();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			processNetworkPriority();
			// processNetworkPriority runs before the network check, so wifi-direct flags are
			// updated even when no network is detected.
			ControllApp.networkStatus = CommonUtil.detect(context);
			if (ControllApp.networkStatus) {
				
				if (!ControllApp.controllBeanMap.isEmpty()) {
					Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, ControllBean> entry = iter.next();
						String key = entry.getKey();
						ControllBean val = entry.getValue();
						val.setTransIdSet(false);
					}
					
					if (MainActivity.mainActivity != null) {
						MainActivity.mainActivity.sendBroadCastToGetIp();
					}
				} else {
					iLog.d(TAG, "deviceListAdapter onRefresh: isEmpty");
					// The saved login flag defaults to false, so a missing preference skips the
					// re-login.
					boolean isLogin = CommonUtil.getSharedPreferences(context).getBoolean("PREFS_KEY_ISLOGIN", false);
					if (isLogin) {
						StartupActivity.login(context);
					}
					
				}
			}
		}
		Intent sevice = new Intent(context, MqttService.class);
		context.startService(sevice);
	}
	
	private void processNetworkPriority() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		new WifiAdmin(context);
		// The Wi-Fi state is read once above and applied in the same way to every cached device.
		Iterator<Map.Entry<String, ControllBean>> iter = ControllApp.controllBeanMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ControllBean> entry = iter.next();
			String key = entry.getKey();
			ControllBean val = entry.getValue();
			val.getSsid();
			// every device counts as wifi-direct while wifi is connected
			if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
				val.setWifiDirect(true);
				continue;
			}
			// Any other Wi-Fi state, including a null one, clears the flag.
			val.setWifiDirect(false);
		}
	}
}
