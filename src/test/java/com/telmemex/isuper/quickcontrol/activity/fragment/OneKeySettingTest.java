/*
 * A Robolectric test of the one-key Wi-Fi screen reached from the drawer. The shadow WifiManager
 * reports a connected network and two scan results. The screen shows the connected SSID, lets the
 * user pick another from WifiChooseDialog, and sends that SSID with the typed password to the
 * gateway. The gateway decodes both values. The same progress dialog object is shown for each send
 * and closes on the gateway's announcement, or after two minutes when no device answers.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.AddNewActivity;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.view.WifiChooseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

/** Job 21: one-key Wi-Fi setup from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class OneKeySettingTest {

	private static ScanResult scanned(String ssid) {
		// The scan result's fields are set directly. The WPA2 capabilities string marks the
		// network as secured.
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return r;
	}

	/** Taps the drawer entry and shows its screen. */
	private static void drawer(MainActivity main, int position) {
		// The drawer fragment's root view is the ListView itself. The tap passes a freshly
		// inflated row, and idling lets the fragment change commit.
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenWifiReachesGatewayAndDialogCloses() throws Exception {
		Application app = StandIns.start();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeWiFi");
		// The connection info's SSID is what the screen shows by default, as checked right after
		// the drawer tap.
		shadowOf(wifi).setConnectionInfo(info);
		// SSID and password of 69 bytes: 152 packet lengths, more than a byte counts
		String office = "Office-Guest-Network-5G", password = "correct-horse-battery-staple-and-a-longer-tail";
		shadowOf(wifi).setScanResults(Arrays.asList(scanned("HomeWiFi"), scanned(office)));
		MainActivity main = StandIns.mainScreen();

		drawer(main, MainActivity.FRAGMENT_INDEX_ONEKEY);
		TextView ssid = main.findViewById(R.id.onekey_wifi_name);
		assertEquals("HomeWiFi", ssid.getText().toString());
		main.findViewById(R.id.onekey_set_high).performClick();
		Intent advanced = shadowOf(main).getNextStartedActivity();
		// The advanced setup only starts AddNewActivity; nothing is sent, so the same screen is
		// used again below.
		assertEquals(AddNewActivity.class.getName(), advanced.getComponent().getClassName());

		// back later: the screen (one instance kept) sends again on a second visit
		drawer(main, MainActivity.FRAGMENT_INDEX_DEVICELIST);
		drawer(main, MainActivity.FRAGMENT_INDEX_ONEKEY);
		ssid = main.findViewById(R.id.onekey_wifi_name);

		ssid.performClick();
		WifiChooseDialog chooser = (WifiChooseDialog) ShadowDialog.getLatestDialog();
		ListView ssids = chooser.findViewById(R.id.wifi_choose_list);
		assertEquals(2, ssids.getAdapter().getCount());
		// Position 1 is the second scan result, the office network. Choosing it fills the SSID
		// field and dismisses the chooser.
		ssids.performItemClick(null, 1, 1);
		assertEquals(office, ssid.getText().toString());
		assertFalse(chooser.isShowing());

		((EditText) main.findViewById(R.id.onekey_password)).setText(password);
		main.findViewById(R.id.onekey_set).performClick();
		Dialog sending = ShadowDialog.getLatestDialog();
		assertTrue(sending.isShowing());
		// oneKeyConfig stays null until the gateway has decoded the packets, and then holds the
		// SSID and password in that order.
		StandIns.waitUntil("the gateway decodes the packets", () -> StandIns.gateway.oneKeyConfig() != null);
		assertArrayEquals(new String[] { office, password }, StandIns.gateway.oneKeyConfig());
		StandIns.waitUntil("the gateway announced, the dialog closed", () -> !sending.isShowing());

		// no device answers: the dialog closes after 2 minutes, and the next tap sends anew
		StandIns.gateway.setOnLan(false);
		// Nothing answers this send, so only the two-minute timer closes the dialog. The gateway
		// is back on the network before the next send so that send can be heard.
		main.findViewById(R.id.onekey_set).performClick();
		assertTrue(sending.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		StandIns.gateway.setOnLan(true);
		assertFalse(sending.isShowing());
		main.findViewById(R.id.onekey_set).performClick();
		// The same dialog object shows again, so a timed-out send does not block the next one.
		assertTrue(sending.isShowing());
		// One-key setup leaves the stored encrypted login password unchanged.
		assertEquals("the saved login is kept", StandIns.PASSWORD, EncryptDecryptData.aesDecrypt(
				CommonUtil.getSharedPreferences(app).getString("PREFS_KEY_PASS", "")));
	}
}
