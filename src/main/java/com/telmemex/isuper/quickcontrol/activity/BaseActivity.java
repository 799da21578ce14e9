/*
 * Abstract base for screens that react to server replies. onCreate registers a receiver for the
 * "BROADCAST_KEY" action, which unpacks the jobID, data and cmdType extras and passes them to the
 * subclass's processServerMsg, and adds the screen to ControllApp's activity list. onDestroy
 * unregisters the receiver and removes the screen again.
 */
package com.telmemex.isuper.quickcontrol.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.util.iLog;

public abstract class BaseActivity extends Activity {
	private Context mContext;
	private BroadcastReceiver serverReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("BROADCAST_KEY".equals(intent.getAction())) {
				String jobId = intent.getStringExtra("jobID");
				String data = intent.getStringExtra("data");
				String cmdType = intent.getStringExtra("cmdType");

				iLog.d("BaseActivity","jobid:"+jobId);

				processServerMsg(jobId, data, cmdType);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses such as LoginActivity call setContentView again after super.onCreate, and
		// their layout replaces this one.
		setContentView(R.layout.register);
		mContext = this;
		registerBroadCastReceiver();
		ControllApp.getInstance().addActivity(this);
		iLog.d("BaseActivity", getClass().getSimpleName());
	}
	
	public abstract void processServerMsg(String jobId, String data, String cmdType);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterNetworkReceiver();
		ControllApp.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void registerBroadCastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_KEY");
		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// from inside the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(serverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serverReceiver, filter);
		}
	}
	private void unRegisterNetworkReceiver() {
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(serverReceiver);
	}
}
