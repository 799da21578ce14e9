/*
 * Covers two broadcast paths. A connectivity change must start MqttService. It then either
 * registers again with a known gateway or, when none is known, repeats the saved login. Push
 * messages through PushManager set ControllApp.clientId and raise an alarm notification. Gateway
 * frames are counted by prefix from StandIns's log, and login answers are caught by a receiver on
 * BROADCAST_KEY filtered to jobID 0000. The tests share ControllApp's static maps and flags, so
 * each test sets the values it reads.
 */
package com.telmemex.isuper.quickcontrol.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.LoginActivity;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Job 24: a network change (BootNetReceiver); job 25: push (GetClientIdReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private static long registers() {
		// 03/1000 frames the gateway got; the main screen sends the first one as it starts.
		return StandIns.gateway.received().stream().filter(f -> f.startsWith("03/1000")).count();
	}

	/** Wi-Fi up or down, then the connectivity change; MqttService is started each time. */
	private static void networkChange(Application app, boolean up) {
		// The arguments are state, network type, subtype, available, and connected, where
		// connected follows up.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Drains the services started earlier, so the assert below sees only the start this change
		// causes.
		while (shadowOf(app).getNextStartedService() != null) {
			// earlier starts
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the connectivity broadcast to the registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MqttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void networkChangeRediscoversKnownGateway() throws Exception {
		StandIns.mainScreen();
		// Six nodes mean the first registration is done, so the count below starts at 1.
		StandIns.waitUntil("the gateway's six nodes", () -> ControllApp.plugBeanMap.size() == 6);
		assertEquals(1, registers());

		networkChange(RuntimeEnvironment.getApplication(), true);
		// The change makes the app find the gateway again, then send a second 03/1000 and a second
		// 01/0002.
		StandIns.waitUntil("found and registered again", () -> registers() == 2);
		StandIns.waitUntil("the node list again", () -> StandIns.gateway.received().stream()
				.filter(f -> f.startsWith("01/0002")).count() == 2);
		assertTrue(ControllApp.controllBeanMap.get("ff00a1b2c3d4").isWifiDirect());
	}

	/**
	 * No gateway known: offline -> nothing; login flag off -> nothing; on -> the login is repeated,
	 * and the login screen in front takes its answer to the main screen.
	 */
	@Test
	public void noKnownGatewayLogsInAgainOnlyOnlineWithLoginFlag() throws Exception {
		Application app = StandIns.start();
		// An empty map means no gateway is known, which sends the change down the login path.
		ControllApp.controllBeanMap.clear();
		StandIns.savedLogin(app, StandIns.PASSWORD);
		final List<String> logins = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("0000".equals(intent.getStringExtra("jobID"))) {
					logins.add(intent.getStringExtra("data"));
				}
			}
		}, new IntentFilter("BROADCAST_KEY"));

		// Offline: MqttService still starts, but no login is sent.
		networkChange(app, false);
		// The login screen is in front, so it is the one that gets the answer.
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CommonUtil.getSharedPreferences(app).edit().putBoolean("PREFS_KEY_ISLOGIN", false).commit();
		networkChange(app, true);
		CommonUtil.getSharedPreferences(app).edit().putBoolean("PREFS_KEY_ISLOGIN", true).commit();
		networkChange(app, true);
		StandIns.waitUntil("the login answer", () -> !logins.isEmpty());
		assertTrue(logins.get(0).contains("Gw-StandIn-Key-0001"));
		// Leaves time for any answer from the two earlier changes to arrive, so exactly one login
		// proves that only the last change logged in.
		Thread.sleep(500); // any earlier login would have been answered before this one
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logins.size());
		// The login screen reacts to the answer by starting MainActivity and finishing itself.
		assertEquals(MainActivity.class.getName(), StandIns.nextStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Client id kept (10002); an alarm payload (10001) is a notification only while online. */
	@Test
	public void pushGivesClientIdAndAlarmNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared, so the length check below proves initialize set the id.
		ControllApp.clientId = "";
		PushManager.getInstance().initialize(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(32, ControllApp.clientId.length());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Offline: the alarm payload raises no notification.
		ControllApp.isUserOnLine = false;
		PushManager.deliver(app, "ALARMWindow opened\n".getBytes());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		ControllApp.isUserOnLine = true;
		// The text after ALARM, without its newline, becomes the notification text.
		PushManager.deliver(app, "ALARMDoor opened\n".getBytes());
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Door opened", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A content intent is set, so tapping the notification opens something.
		assertNotNull(all.get(0).contentIntent);
	}
}
