package com.telmemex.isuper.quickcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.activity.StartupActivity;
import com.telmemex.isuper.quickcontrol.activity.fragment.DeviceListFragment;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.CloudServer;
import standin.Gateway;

/**
 * The phone's surroundings for a test: the cloud server and the gateway stand-ins on loopback (once
 * per test JVM), the app's settings pointed at them, Wi-Fi's DHCP info on loopback.
 */
public class StandIns {

	public static final String USER = "demo@example.com";
	public static final String PASSWORD = "secret1";
	public static CloudServer cloud;
	public static Gateway gateway;
	public static int port;
	public static ActivityController<MainActivity> screen;

	/** Starts the stand-ins (once) and points the app at them. */
	public static Application start() throws Exception {
		// cloud stays set across tests in one JVM, so later calls skip the loop. A second failed
		// attempt is thrown.
		for (int attempt = 1; cloud == null; attempt++) {
			// Port 0 asks for a free port; the socket is closed at once so CloudServer can bind
			// it.
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			try {
				cloud = CloudServer.start(port);
				// The gateway connects to the broker just started, so it starts after it.
				gateway = Gateway.start(cloud.brokerUri());
			} catch (Exception e) {
				// once in a while a client's first subscribe loses its connection to the new broker
				if (cloud != null) {
					// Stopped and cleared so the next attempt probes a new port and the loop runs
					// again.
					cloud.stop();
					cloud = null;
				}
				if (attempt == 2) {
					throw e;
				}
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// Written on every call: Robolectric gives each test a fresh application and fresh
		// preferences.
		CommonUtil.getSharedPreferences(app).edit().putString(Constants.MQTT_HOST, "127.0.0.1")
				.putInt(Constants.MQTT_PORT, port)
				.putString(Constants.PREFS_KEY_TCP_SERVER_IP, "127.0.0.1")
				.putString(Constants.PREFS_KEY_UDP_BROCAST_ADDRESS, "127.0.0.1").commit();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		return app;
	}

	/** A login kept by an earlier run, as LoginActivity keeps it. */
	public static void savedLogin(Application app, String password) {
		CommonUtil.getSharedPreferences(app).edit().putString("PREFS_KEY_EMAIL", USER)
				.putString("PREFS_KEY_PASS", EncryptDecryptData.aesEncrypt(password))
				.putBoolean("PREFS_KEY_ISLOGIN", true).commit();
	}

	/** Runs the main looper (without moving its clock) until cond holds; fails after 20 s. */
	public static void waitUntil(String what, BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the main-looper tasks that are due. The sleep below lets network threads move
			// between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// Fails only after a pass in which cond was still false past the deadline.
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The activity that a started one asked for next, once it asked (consumed). */
	public static Intent nextStarted(Activity from) {
		waitUntil("an activity started from " + from.getClass().getSimpleName(),
				() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Logs in from the start screen with the saved login, then shows the main screen. */
	public static MainActivity mainScreen() throws Exception {
		Application app = start();
		savedLogin(app, PASSWORD);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// MainActivity is built from the intent StartupActivity asked for, so it gets that
		// intent's extras.
		screen = Robolectric.buildActivity(MainActivity.class, nextStarted(startup)).setup();
		return screen.get();
	}

	/**
	 * Ends the main screen, as the phone does once it is left: the app keeps its fragments in
	 * statics, which the next main screen takes over.
	 */
	public static void closeMainScreen() {
		if (screen != null) {
			// Lifecycle order. Clearing screen makes a second call do nothing.
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	/** Opens the node's screen from the device list as the user does (its group, then its name). */
	public static Fragment openDevice(MainActivity main, String addr) {
		ExpandableListView list = main.findViewById(R.id.container).findViewById(android.R.id.list);
		// Each group's first child is a node. addr must be the first child of one of the groups,
		// or the loop runs past the last group.
		waitUntil("the six nodes' groups", () -> list.getExpandableListAdapter().getGroupCount() == 6
				&& list.getChildCount() >= 6);
		int g = 0;
		while (!((PlugBean) list.getExpandableListAdapter().getChild(g, 0)).getAddress().equals(addr)) {
			g++;
		}
		// Clicked only when collapsed, since a click on an open group would close it.
		if (!list.isGroupExpanded(g)) {
			row(list, ExpandableListView.getPackedPositionForGroup(g)).findViewById(R.id.clickView).performClick();
		}
		long child = ExpandableListView.getPackedPositionForChild(g, 0);
		// The rows are rebuilt after expanding, so wait until the child row and its views exist.
		waitUntil("the device's row", () -> row(list, child) != null
				&& row(list, child).findViewById(R.id.device_get_in) != null);
		row(list, child).findViewById(R.id.name).performClick();
		waitUntil("the device's screen", () -> !(main.getFragmentManager()
				.findFragmentById(R.id.container) instanceof DeviceListFragment));
		return main.getFragmentManager().findFragmentById(R.id.container);
	}

	private static View row(ExpandableListView list, long packed) {
		// getChildAt counts only visible rows, hence the first visible position is subtracted; a
		// row off screen gives null.
		return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
	}
}
