/*
 * Drives AddNewActivity through Robolectric from the SN dialog to the plug's SSID list and its
 * password form. It then checks three results: what reached the plug through
 * StandIns.gateway.apConfig(), what was kept in shared preferences, and which network the shadowed
 * WifiManager enabled last. phone() must run first in each test, because it sets the app and wifi
 * fields that the helpers read and seeds the scan results. snDialog() and plugList() poll through
 * StandIns.waitUntil, since the dialog and the list appear only after work the test does not drive
 * step by step. The last test calls WifiAdmin.Connect without the activity.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.WifiAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 22: a plug set up in AP mode joins the chosen Wi-Fi, and so does the phone. */
@RunWith(RobolectricTestRunner.class)
public class AddNewActivityTest {
	/**
	 * Set by phone() and read by joined(); both stay null until phone() has run.
	 */
	private Application app;
	private WifiManager wifi;

	/** The stand-ins, and Wi-Fi scan results with the given SSIDs (WPA2). */
	private void phone(String... ssids) throws Exception {
		app = StandIns.start();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> scan = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			// Every scan result carries this same WPA2-PSK capabilities string, which the first
			// test expects to be kept as security type 1.
			r.capabilities = "[WPA2-PSK-CCMP][ESS]";
			scan.add(r);
		}
		// The shadow's scan list becomes exactly these results, so the activity sees only the
		// given SSIDs.
		shadowOf(wifi).setScanResults(scan);
	}

	/** The plug's SSID list, once it came. */
	private ListView plugList(AddNewActivity a) {
		ListView list = a.findViewById(R.id.paired_devices);
		// Both tests that call this give phone() two SSIDs, and the wait expects exactly two rows.
		StandIns.waitUntil("the plug's SSID list", () -> list.getAdapter().getCount() == 2);
		return list;
	}

	/** The SN dialog shown once connected to the plug. */
	private AlertDialog snDialog() {
		// The title is checked as well, so another dialog showing first does not end the wait.
		StandIns.waitUntil("the SN dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "SN".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The SSID the phone enabled last. */
	private String joined() {
		// The last enabled network is a pair whose first element is the network id; the second
		// test waits for it to be non-null before calling this.
		int id = shadowOf(wifi).getLastEnabledNetwork().first;
		// The id is matched against the configured networks, and the SSID comes back with its
		// quotes, e.g. "\"Office\"".
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			if (c.networkId == id) {
				return c.SSID;
			}
		}
		// Null when no configured network has the enabled id.
		return null;
	}

	/**
	 * Typed path: the serial goes into the SN dialog's EditText, then row 1 (Office, the second
	 * SSID given to phone) is clicked and its password is typed.
	 */
	@Test
	public void typedSerialThenChosenWifiReachesPlugAndPhone() throws Exception {
		phone("HomeWiFi", "Office");
		ActivityController<AddNewActivity> c = Robolectric.buildActivity(AddNewActivity.class).setup();
		AlertDialog sn = snDialog();
		((EditText) shadowOf(sn).getView()).setText("C0001G0001");
		sn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		ListView list = plugList(c.get());
		// The row is built from the adapter at position 1 rather than taken from the laid-out
		// children.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Office", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		list.performItemClick(row, 1, 1);
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) form.findViewById(R.id.inputText)).setText("officepw");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		SharedPreferences sp = CommonUtil.getSharedPreferences(app);
		// The preference is awaited first, so the plug configuration, the saved password and the
		// enabled network are all in place before the checks that follow.
		StandIns.waitUntil("kept as the default Wi-Fi", () -> "Office".equals(sp.getString("wifiname", "")));
		// apConfig holds the SSID and then the password, in the order they were sent to the plug.
		assertArrayEquals(new String[] { "Office", "officepw" }, StandIns.gateway.apConfig());
		assertEquals("officepw", sp.getString("wifipassword", ""));
		assertEquals(1, sp.getInt("wifisecruity", -1)); // WPA_PSK, from the scan's capabilities
		assertEquals("\"Office\"", joined());
		StandIns.waitUntil("connect success", () -> "connect success".equals(ShadowToast.getTextOfLatestToast()));
		c.pause().stop().destroy();
	}

	/** Scanned serial; the kept default is offered and used, and a network the phone knows is joined. */
	@Test
	public void scannedSerialAndSavedDefaultWifi() throws Exception {
		// The default Wi-Fi is saved before the activity starts, so the password form can offer
		// it.
		phone("HomeWiFi", "Garage");
		CommonUtil.getSharedPreferences(app).edit().putString("wifiname", "Garage")
				.putString("wifipassword", "garagepw").putInt("wifisecruity", 1).commit();
		// "Other" is configured but not scanned; joined() must still pick Garage by its id.
		for (String ssid : new String[] { "Garage", "Other" }) {
			WifiConfiguration known = new WifiConfiguration();
			known.SSID = "\"" + ssid + "\"";
			wifi.addNetwork(known);
		}
		ActivityController<AddNewActivity> c = Robolectric.buildActivity(AddNewActivity.class).setup();
		// The neutral button opens the scanner instead of accepting a typed serial.
		snDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent scan = StandIns.nextStarted(c.get());
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// Type 2 is the type for which CaptureActivityTest expects a broadcast rather than
		// RegisterActivity.
		assertEquals(2, scan.getIntExtra("CAPTURE_TYPE", -1));
		Intent read = new Intent("BROADCAST_KEY_SERIAL_NUMBER"); // as CaptureActivity sends it
		read.putExtra("SOURCE_SERIAL_NO", "U0002W0002");
		// Takes the place of the scanner's reply, so the action and the extra must match what
		// CaptureActivity sends.
		app.sendBroadcast(read);

		ListView list = plugList(c.get());
		// Row 0 is Garage, the first SSID given to phone() and the saved default.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The clicked SSID matches the saved default, so the form opens with the saved-Wi-Fi box
		// checked and no password field, and confirming sends the saved password.
		assertTrue(((CheckBox) form.findViewById(R.id.wifiCheck)).isChecked());
		assertEquals(View.GONE, form.findViewById(R.id.inputText).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// apConfig() is null until the plug has been configured, so the null check comes before
		// reading the SSID.
		StandIns.waitUntil("the default reaches the plug", () -> StandIns.gateway.apConfig() != null
				&& "Garage".equals(StandIns.gateway.apConfig()[0]));
		assertEquals("garagepw", StandIns.gateway.apConfig()[1]);
		StandIns.waitUntil("the phone joins", () -> shadowOf(wifi).getLastEnabledNetwork() != null);
		assertEquals("\"Garage\"", joined());
		c.pause().stop().destroy();
	}

	/** A network whose scan names WEP, as the password dialog passes it on: the password is its WEP key. */
	@Test
	public void wepNetworkGetsThePasswordAsItsWepKey() throws Exception {
		// The cipher type is passed to Connect directly, so the WPA2 capabilities that phone()
		// sets play no part here.
		phone("Cafe");
		assertTrue(new WifiAdmin(app).Connect("Cafe", "cafe1", WifiAdmin.WifiCipherType.WIFICIPHER_WEP));
		assertEquals("\"Cafe\"", joined());
		// Cafe is the only configured network in this test, so slot 0 of its WEP keys holds the
		// password wrapped in quotes.
		assertEquals("\"cafe1\"", wifi.getConfiguredNetworks().get(0).wepKeys[0]);
	}
}
