/*
 * Broadcast receiver that reads an integer "action" extra and handles two cases. Action 10001
 * carries a byte payload that becomes a status-bar notification while the user is online. Action
 * 10002 carries a client id, which is stored in ControllApp.clientId. Other actions are ignored.
 * sendNotification builds and posts the notification with the application context held in
 * ControllApp rather than the receiver's context.
 */
package com.telmemex.isuper.quickcontrol.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.util.iLog;

public class GetClientIdReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:
			
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The payload is decoded with the platform default charset. The notification text
				// drops the first five characters and the last one, so a 12-character payload
				// yields characters 5 through 10.
				String content = new String(payload);
				iLog.d("GetClientIdReceiver", "Got Payload:" + content);
				if (ControllApp.isUserOnLine) {
					sendNotification(content.substring(5, content.length()-1));
				}
			}
			
			break;
		
		case 10002:
			String cid = bundle.getString("clientid");
			iLog.d("GetClientIdReceiver", "Got ClientID:" + cid);
			ControllApp.clientId = cid;
			break;
		default:
			
			break;
		}
	}
	
	private void sendNotification(String contentText){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nManager = (NotificationManager) ControllApp.context.getSystemService(ns);
		Notification notification = new Notification();
		// A fixed id of 1 means each new alert replaces any earlier one still showing instead of
		// stacking.
		int ID = 1;
		long when = System.currentTimeMillis();
		
		notification.icon = R.drawable.small_icon;
		notification.tickerText = contentText;
		notification.when = when;
		notification.sound = Uri.parse("android.resource://app.example/raw/dida");
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.defaults = Notification.DEFAULT_ALL;
		
		Intent intent = new Intent(ControllApp.context, MainActivity.class);
		// Tapping the notification opens MainActivity, and FLAG_AUTO_CANCEL set above removes it
		// from the status bar at that point.
		PendingIntent pIntent = PendingIntent.getActivity(ControllApp.context, 0, intent, 0);
		// recoverBuilder copies the fields set on the legacy Notification into a builder. The
		// builder then adds the alarm title, the text and the tap intent before building the final
		// notification.
		notification = Notification.Builder.recoverBuilder(ControllApp.context, notification).setContentTitle(ControllApp.context.getString(R.string.mqttservice_alarm)).setContentText(contentText)
				.setContentIntent(pIntent).build();// 状态栏标题和内容。
		nManager.notify(ID, notification); // 显示通知，ID是通知唯一的身份ID。
	}

}
