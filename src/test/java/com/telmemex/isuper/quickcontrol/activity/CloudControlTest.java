/*
 * Runs the main screen with the simulated gateway taken off the LAN, so discovery and TCP get
 * nowhere and every exchange has to go over MQTT. The test waits for the node list, expands the
 * group row and taps a node's status box. It then checks that the waiting dialog closes on the
 * answer, that the expected frame reached the gateway, and that the box shows the new state. row()
 * scans only the device list's laid-out children.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.view.WaittingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {

	/**
	 * Job 10: the gateway is not on the phone's LAN (no discovery answer, TCP ignored): register,
	 * node list and a switch go over MQTT to its topic and its answers come back over MQTT.
	 */
	@Test
	public void nodesAndSwitchThroughTheCloud() throws Exception {
		StandIns.start();
		// Called after start() and before mainScreen(), so discovery never sees the gateway on the
		// LAN.
		StandIns.gateway.setOnLan(false);
		MainActivity main = StandIns.mainScreen();
		// The node map fills before the list is redrawn, so the row is waited for as well.
		StandIns.waitUntil("the node list over MQTT", () -> ControllApp.plugBeanMap.size() == 6
				&& row(main, "Light") != null);
		// False here, where the gateway was reached only over MQTT; GatewayDiscoveryTest expects
		// true on the LAN.
		assertFalse(ControllApp.controllBeanMap.get("ff00a1b2c3d4").isWifiDirect());
		assertTrue(StandIns.gateway.received().get(0).startsWith("03/1000"));

		// Expanding the group row makes its node rows, such as Light1, children of the list.
		row(main, "Light").findViewById(R.id.clickView).performClick();
		((CheckBox) row(main, "Light1").findViewById(R.id.status)).performClick();
		// Taken right after the tap, the latest dialog is the one opened for the switch command.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof WaittingDialog && waiting.isShowing());
		StandIns.waitUntil("the answer over MQTT", () -> !waiting.isShowing());
		// The exact frame the gateway received; status() then reports the node's new value.
		assertTrue(StandIns.gateway.received().contains("02/0006 00158D0000A1B201 01"));
		assertEquals("01", StandIns.gateway.status("00158D0000A1B201"));
		assertTrue(((CheckBox) row(main, "Light1").findViewById(R.id.status)).isChecked());
	}

	/** The device list's row whose name is the given text, null when none. */
	private static View row(MainActivity main, String name) {
		// The main looper is idled first, so pending list changes are drawn before the children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_DEVICELIST").getView();
		ExpandableListView list = ((PullToRefreshExpandableListView) screen.findViewById(R.id.expendlist))
				.getRefreshableView();
		// getChildCount counts only rows that are laid out, so a row that is not drawn yields
		// null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
