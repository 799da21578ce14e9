/*
 * Stand-in for the push SDK's PushManager (the phone's push service): initialize hands the app a
 * client id, and deliver hands it a pushed message, each as the "com.igexin.sdk.action.PUSH"
 * broadcast that GetClientIdReceiver handles. Not the original SDK.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

	private static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";
	private static PushManager instance = null;

	public static PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Registers with the push service: the app gets its client id (action 10002). */
	public void initialize(Context context) {
		Intent intent = new Intent(ACTION_PUSH);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	/** A message pushed to this phone (action 10001), as the cloud server's push would arrive. */
	public static void deliver(Context context, byte[] payload) {
		Intent intent = new Intent(ACTION_PUSH);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload);
		context.sendBroadcast(intent);
	}
}
