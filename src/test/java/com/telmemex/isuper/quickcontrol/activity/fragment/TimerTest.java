/*
 * Drives a node's timer page: it opens the node, waits for the 3004 list answer broadcast, then
 * uses the add button, the CustomWeekTimePicker dialog and its wheels to add, edit and delete
 * timers. Each result is checked twice: in the rows the list adapter draws and in the frames the
 * gateway received, found by prefix with count and last. listTaken counts every 3004 broadcast
 * since the application started. Each call must therefore give the running total of answers so
 * far, not one more than the last call. The main screen is closed after each test.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.bean.DeviceTimer;
import com.telmemex.isuper.quickcontrol.view.CustomWeekTimePicker;
import com.telmemex.isuper.quickcontrol.wheel.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	/**
	 * Node addresses the opened main screen knows. addEditDeleteTimer uses the first,
	 * sixTimersComeBackAndNoSeventh the second.
	 */
	private static final String LIGHT = "00158D0000A1B201", SWITCH = "00158D0000A1B203";

	@After
	public void closeMainScreen() {
		StandIns.closeMainScreen();
	}

	/** The timer page of the node, its list asked for (3004) and answered. */
	private View timerPage(String addr) throws Exception {
		// The first 3004 answer comes once the node's page is open, so it is awaited before the
		// timer panel is clicked.
		View page = StandIns.openDevice(StandIns.mainScreen(), addr).getView();
		listTaken(1);
		page.findViewById(R.id.controllPanel4).performClick();
		return page;
	}

	/** Waits until the app has taken its n-th timer list (03/3004 answer) and shown it. */
	private static void listTaken(int n) {
		// The count must equal n exactly. If an extra answer pushes the count past n, the
		// condition can never become true again.
		StandIns.waitUntil("timer list " + n, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().filter(i -> "3004".equals(i.getStringExtra("jobID"))).count() == n);
		// Runs the main looper's pending work, so the list drawn from the broadcast is up to date
		// before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long count(String prefix) {
		return StandIns.gateway.received().stream().filter(f -> f.startsWith(prefix)).count();
	}

	private static String last(String prefix) {
		// reduce keeps the later of each pair, which yields the newest matching frame, or null
		// when none matched.
		return StandIns.gateway.received().stream().filter(f -> f.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
	}

	/** Drags the picker's wheel down an item at a time (to the items before) until it shows target. */
	private static void turn(Dialog picker, int wheelId, String target) {
		// Idling first lets the new dialog lay out, so the wheel has a real height to divide.
		shadowOf(Looper.getMainLooper()).idle();
		WheelView wheel = picker.findViewById(wheelId);
		// One item's height, taken as a fifth of the wheel, so each drag moves one item; for
		// example, a 250 px wheel gives 50 px drags.
		int item = wheel.getHeight() / 5;
		// At most 60 drags, enough to cover 60 minute values; the loop stops as soon as the target
		// shows, and the assert below fails if it never does.
		for (int i = 0; i < 60 && !wheel.getCurrentItemValue().equals(target); i++) {
			// Down at y 0, a move to y item, then up: a downward drag that brings the previous
			// value into view.
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, item, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, item, 0));
		}
		assertEquals(target, wheel.getCurrentItemValue());
	}

	/** The rows of the timer list as the adapter draws them: "time status repeat". */
	private static List<String> rows(View page) {
		ListView list = page.findViewById(android.R.id.list);
		// The list has header views, so its adapter is a HeaderViewListAdapter. Unwrapping it
		// makes position 0 the first timer.
		Adapter timers = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < timers.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each timer, whether or
			// not that row is on screen.
			View row = timers.getView(i, null, list);
			rows.add(text(row, R.id.time) + " " + text(row, R.id.on_off) + " " + text(row, R.id.repeat));
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Job 11: add a timer (3001, then the list 3004 shows it), edit it (3003), delete it (3002). */
	@Test
	public void addEditDeleteTimer() throws Exception {
		View page = timerPage(LIGHT);
		page.findViewById(R.id.add).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		turn(picker, R.id.hourwheel, "23");
		turn(picker, R.id.minutewheel, "59");
		// Each click toggles that day on.
		for (int day : new int[] { R.id.mon, R.id.wed, R.id.sun }) picker.findViewById(day).performClick();
		picker.findViewById(R.id.button_ok).performClick();
		// Saving sends 3001 and the list is fetched again; with the page's first answer, this is
		// the second 3004 in all.
		listTaken(2);
		assertEquals("[23:59 OFF Mon/Wed/Sun]", rows(page).toString());
		// 23:59 -> 173B, Mon+Wed+Sun -> 0b01000101, then the node's 02/0006 frame with "00" (off)
		assertTrue(last("03/3001 " + LIGHT).matches("03/3001 " + LIGHT + " 173B45DEADBEEF\\w{16}02000602" + LIGHT + "00\\w\\w"));

		ListView list = page.findViewById(android.R.id.list);
		// Skips the header rows to reach the first timer, which opens the picker filled with that
		// timer's values.
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		picker = ShadowDialog.getLatestDialog();
		assertEquals("23", ((WheelView) picker.findViewById(R.id.hourwheel)).getCurrentItemValue());
		turn(picker, R.id.statuswheel, "ON");
		picker.findViewById(R.id.button_ok).performClick();
		StandIns.waitUntil("the edit sent", () -> count("03/3003 " + LIGHT) == 1);
		// "03/3003 " is 8 characters and the address 16, so index 24 is the space and 25 to 31 are
		// the six digits matched as \d{6} below.
		String edit = last("03/3003 " + LIGHT), id = edit.substring(25, 31); // the gateway's timer id
		// The same frame as the add, apart from the id and the status byte, now 01 for ON.
		assertTrue(edit.matches("03/3003 " + LIGHT + " \\d{6}173B45DEADBEEF\\w{16}02000602" + LIGHT + "01\\w\\w"));
		assertEquals("[23:59 ON Mon/Wed/Sun]", rows(page).toString());

		// The row's control view opens an alert, and its neutral button confirms the delete.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.control).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIns.waitUntil("the delete sent", () -> count("03/3002 " + LIGHT) == 1);
		// The delete frame carries only the id cut from the edit frame.
		assertEquals("03/3002 " + LIGHT + " " + id, last("03/3002 " + LIGHT));
		assertEquals(0, rows(page).size());
	}

	/** Each confirm hands back the days chosen then: a day chosen and taken off again is not repeated. */
	@Test
	public void dayTakenOffAgainIsNotRepeated() {
		// Built on a bare Activity, apart from any device page, so only the listener's results are
		// seen.
		CustomWeekTimePicker picker = new CustomWeekTimePicker(Robolectric.setupActivity(Activity.class), R.style.loading_dialog2);
		List<DeviceTimer> chosen = new ArrayList<>();
		picker.setWeekTimeChooseListener(chosen::add);
		picker.show();
		// Round one turns Mon on and confirms; round two turns it off again and confirms, so the
		// second result repeats no day.
		for (int i = 0; i < 2; i++) {
			picker.findViewById(R.id.mon).performClick();
			picker.findViewById(R.id.button_ok).performClick();
		}
		assertEquals("Mon", chosen.get(0).getRepeatString());
		assertEquals("", chosen.get(1).getRepeatString());
	}

	/** The list cuts every record of the 3004 answer; hours and days come back as chosen; at most 6. */
	@Test
	public void sixTimersComeBackAndNoSeventh() throws Exception {
		View page = timerPage(SWITCH);
		// One day per timer, in the order of ControllApp.weekdays, which the expected rows rely
		// on.
		int[] days = { R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat };
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			page.findViewById(R.id.add).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			// Hours 08 to 13, with even rounds set ON and odd rounds OFF.
			turn(picker, R.id.hourwheel, String.format("%02d", 8 + i));
			turn(picker, R.id.minutewheel, "00");
			turn(picker, R.id.statuswheel, i % 2 == 0 ? "ON" : "OFF");
			picker.findViewById(days[i]).performClick();
			picker.findViewById(R.id.button_ok).performClick();
			// The page's own list answer was the first, so round i waits for answer i + 2.
			listTaken(i + 2);
			expected.add(String.format("%02d:00 %s %s", 8 + i, i % 2 == 0 ? "ON" : "OFF", ControllApp.weekdays[i]));
		}
		assertEquals(expected, rows(page));
		// The sixth timer is 13:00 (0D, 00) on Saturday. With Mon as bit 0, as in 45 above,
		// Saturday is bit 5, which is 0x20.
		assertTrue(last("03/3001 " + SWITCH).startsWith("03/3001 " + SWITCH + " 0D0020"));
		// an answer listing the first timer twice: the records after it are listed still
		String answer = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "3004".equals(i.getStringExtra("jobID"))).reduce((a, b) -> b).get().getStringExtra("data");
		// The first 114 characters of the newest answer are put in front of it, so the first
		// record appears twice. The rows must still equal the six expected, so the copy adds no
		// row and the later records stay.
		StandIns.screen.get().processServerMsg("3004", answer.substring(0, 114) + answer, "03");
		assertEquals(expected, rows(page));

		page.findViewById(R.id.add).performClick();
		// A seventh add gives only the toast.
		assertEquals("At most 6 timers", ShadowToast.getTextOfLatestToast());
		// The newest dialog is still the sixth picker, already closed, so no new picker opened.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // the last picker, closed: no new one
		assertEquals(6, count("03/3001 " + SWITCH));
	}
}
