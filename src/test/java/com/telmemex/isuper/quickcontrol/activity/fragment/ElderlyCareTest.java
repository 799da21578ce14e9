/*
 * A Robolectric test of the elderly-care screen for the gateway's type-04 node. It opens the
 * screen from the device list and taps its button once to start nursing, checking for the frame
 * ending in 04. It then goes back, reopens the screen, checks the button still offers to stop, and
 * taps again for the frame ending in 05. Screen helpers come from RemoteControlTest and StandIns.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElderlyCareTest {
	private static final String CARE = "00158D0000A1B204"; // the gateway's node of type 04

	/** Job 16: the device list's elderly-care row opens its screen; its button turns nursing on, then (reopened) off. */
	@Test
	public void nursingOnAndOff() throws Exception {
		MainActivity main = StandIns.mainScreen();
		StandIns.openDevice(main, CARE);
		StandIns.waitUntil("the elderly-care screen", () -> main.findViewById(R.id.open_close_old_take_after) != null);
		assertEquals("Elderly care", ((TextView) main.getActionBar().getCustomView()
				.findViewById(R.id.title)).getText().toString());

		Button nurse = main.findViewById(R.id.open_close_old_take_after);
		nurse.performClick();
		// The tap sends asynchronously, so the label is checked only after the gateway has the
		// frame.
		StandIns.waitUntil("nursing on", () -> StandIns.gateway.received().contains("02/0406 " + CARE + " 04"));
		assertEquals("Stop nursing", nurse.getText().toString());

		RemoteControlTest.back(main); // reopened, the screen still offers to stop
		// Waiting for android.R.id.list inside the container makes sure the device list is back
		// before the device is reopened.
		StandIns.waitUntil("the device list", () -> main.findViewById(R.id.container).findViewById(android.R.id.list) != null);
		StandIns.openDevice(main, CARE);
		nurse = main.findViewById(R.id.open_close_old_take_after);
		assertEquals("Stop nursing", nurse.getText().toString());
		nurse.performClick();
		StandIns.waitUntil("nursing off", () -> StandIns.gateway.received().contains("02/0406 " + CARE + " 05"));
		assertEquals("Start nursing", nurse.getText().toString());
	}
}
