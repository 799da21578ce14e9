/*
 * Robolectric tests of MainActivity's device list. mainWithNodes adds a second light to the
 * gateway, clears the static fragment and waits until the adapter shows six type groups. The
 * private helpers find rows by the text in their R.id.name view among the list's laid-out
 * children, idling the main looper first. Switch taps go to the shared StandIns.gateway, whose
 * received frames and per-node status are then read back. The gateway is shared across tests, so
 * changes such as setOnLan(false) are undone in finally.
 */
package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.view.WaittingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * LIGHT7 is added by mainWithNodes, so the Light group counts 2 while every other group counts
	 * 1.
	 */
	private static final String LIGHT1 = "00158D0000A1B201", LIGHT7 = "00158D0000A1B207";

	/** The main screen once the gateway (with a second light) has listed its nodes. */
	private static MainActivity mainWithNodes() throws Exception {
		StandIns.start();
		StandIns.gateway.addNode(LIGHT7, "02");
		DeviceListFragment.fragment = null; // as in a new process: not the last method's screen
		MainActivity main = StandIns.mainScreen();
		// Both conditions are needed because the adapter exists only after the gateway's node list
		// arrives. Six groups means Light plus the five types checked below.
		StandIns.waitUntil("the device groups", () -> list(main).getExpandableListAdapter() != null
				&& list(main).getExpandableListAdapter().getGroupCount() == 6);
		return main;
	}

	/** Job 8: one group per type with its count; pull to refresh lists again; taps open the screens. */
	@Test
	public void groupsByTypeRefreshAndOpenScreens() throws Exception {
		MainActivity main = mainWithNodes();
		assertEquals("2", text(row(main, "Light"), R.id.count));
		for (String type : new String[] { "Switch", "Lamp", "Motion sensor", "Alarm", "Remote control" }) {
			assertEquals(type, "1", text(row(main, type), R.id.count));
		}

		// This counts the node-list requests sent so far. The wait below then needs at least one
		// new request caused by the pull, not just the first listing.
		int lists = frames("01/0002");
		pull(main);
		assertTrue(pullView(main).isRefreshing());
		StandIns.waitUntil("the node list again", () -> frames("01/0002") > lists
				&& list(main).getExpandableListAdapter().getGroupCount() == 6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the header slides back
		assertFalse(pullView(main).isRefreshing());

		// A title of 0 tells open to skip the title check.
		open(main, "Light", "Light1", TimeFragment.class, 0); // titled by its pages
		open(main, "Remote control", "Remote control6", RemoteControlFragment.class, R.string.remotetitle);
		open(main, "Motion sensor", "Motion sensor4", TakeAfterOldPeopleFragment.class, R.string.oldpeople);
	}

	/** Job 9: a switch sends 02/0006 and waits for the status; the group switch; a rename is kept. */
	@Test
	public void switchesAndRename() throws Exception {
		MainActivity main = mainWithNodes();
		// Tapping the header expands the group so its child rows are laid out; row() only finds
		// rows that are currently children of the list.
		row(main, "Light").findViewById(R.id.clickView).performClick();
		((CheckBox) row(main, "Light1").findViewById(R.id.status)).performClick();
		// The tap shows a WaittingDialog that stays up until the gateway answers. After the answer
		// the gateway's status for the light reads "01" and the box is checked.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof WaittingDialog && waiting.isShowing());
		StandIns.waitUntil("the gateway's answer", () -> !waiting.isShowing());
		assertEquals("01", StandIns.gateway.status(LIGHT1));
		assertTrue(checked(row(main, "Light1")));
		// The group box is checked only when every light in it is on. Here Light1 is on and Light7
		// is off, so the box stays unchecked until Light7 is switched.
		assertFalse(checked(row(main, "Light"))); // one of two on
		((CheckBox) row(main, "Light7").findViewById(R.id.status)).performClick();
		StandIns.waitUntil("the second light", () -> checked(row(main, "Light7")));
		assertTrue(checked(row(main, "Light"))); // all on

		((CheckBox) row(main, "Light").findViewById(R.id.status)).performClick();
		// The group switch sends a single frame to address 0000000000000000 with 00, not one frame
		// per light. After it, both LIGHT1 and LIGHT7 read "00" at the gateway.
		StandIns.waitUntil("the group off", () -> "00".equals(StandIns.gateway.status(LIGHT7)));
		assertEquals("00", StandIns.gateway.status(LIGHT1));
		assertTrue(StandIns.gateway.received().contains("02/0006 0000000000000000 00"));
		assertFalse(checked(row(main, "Light")) || checked(row(main, "Light1")) || checked(row(main, "Light7")));

		row(main, "Light7").findViewById(R.id.name).performLongClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Desk lamp");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(row(main, "Desk lamp"));
		CommonUtil.initDataSource(); // as the app loads pluglist.obj when it starts
		// The name is read from plugBeanMap after the reload, so it proves the rename was saved,
		// not just shown in the row.
		assertEquals("Desk lamp", ControllApp.plugBeanMap.get(LIGHT7).getName());

		// the light group's second switch, then the one-node group's switch: its answer changes no light
		ExpandableListView rows = list(main);
		// Children follow their header in the list: header at index i, first child at i+1, second
		// child at i+2. So i+2 is the Light group's second light, whichever light that is.
		View second = rows.getChildAt(rows.indexOfChild(row(main, "Light")) + 2);
		String name = text(second, R.id.name);
		((CheckBox) second.findViewById(R.id.status)).performClick();
		Dialog secondWaiting = ShadowDialog.getLatestDialog();
		StandIns.waitUntil("the second light's answer", () -> !secondWaiting.isShowing());
		boolean on = checked(row(main, name));
		// The log count is taken before the Switch tap, so the wait skips older lines and matches
		// only a "device return status:" line logged after this tap.
		int answers = ShadowLog.getLogsForTag("MainActivity").size();
		row(main, "Switch").findViewById(R.id.clickView).performClick();
		((CheckBox) row(main, "Switch").findViewById(R.id.status)).performClick();
		StandIns.waitUntil("the group's answer", () -> ShadowLog.getLogsForTag("MainActivity").stream()
				.skip(answers).anyMatch(l -> l.msg.contains("device return status:")));
		row(main, "Light").findViewById(R.id.clickView).performClick();
		// Reopening the Light group redraws its rows, and the second light must show the same
		// state it had before the Switch group's answer.
		assertEquals(on, checked(row(main, name)));

		// no answer: after 10 s the waiting dialog closes and the switch shows the light's state again
		StandIns.gateway.setOnLan(false);
		try {
			// With the gateway off the network, the box flips at once and the dialog shows. After
			// 10 s of looper time the dialog closes and the box returns to its earlier state.
			boolean was = checked(row(main, "Light1"));
			((CheckBox) row(main, "Light1").findViewById(R.id.status)).performClick();
			Dialog unanswered = ShadowDialog.getLatestDialog();
			assertTrue(unanswered.isShowing() && was != checked(row(main, "Light1")));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertFalse(unanswered.isShowing());
			assertEquals(was, checked(row(main, "Light1")));
		} finally {
			// The gateway object is shared by later tests, so it is put back on the network even
			// when an assertion fails.
			StandIns.gateway.setOnLan(true);
		}
	}

	/** Expands the group, taps the device, checks the screen and title, then goes back. */
	private static void open(MainActivity main, String group, String device, Class<?> screen, int title) {
		// Expands the group first, because the device's row exists only while its group is open.
		row(main, group).findViewById(R.id.clickView).performClick();
		row(main, device).findViewById(R.id.name).performClick();
		idle();
		Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
		assertTrue(device, screen.isInstance(shown));
		if (title != 0) {
			assertEquals(main.getString(title), main.getCurrentTitle());
		}
		// Back is sent as a key-down and then a key-up, as a phone sends it. Idling afterwards
		// lets the fragment pop finish before the container is checked.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DeviceListFragment);
	}

	/** A finger dragging down from the top of the list, through the activity as the phone sends it. */
	private static void pull(MainActivity main) {
		long t = SystemClock.uptimeMillis();
		float x = 100, y = 100;
		// The finger goes down at y=100 and makes 20 moves of 40 px, 10 ms apart, ending at y=900.
		// It lifts at 900 after 250 ms. The events go through the activity so the pull-to-refresh
		// view's own touch handling sees them.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
		}
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y + 800, 0));
	}

	private static PullToRefreshExpandableListView pullView(MainActivity main) {
		// The list fragment is looked up by its tag, so this still works when another screen is in
		// the container.
		Fragment f = main.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_DEVICELIST");
		return (PullToRefreshExpandableListView) f.getView().findViewById(R.id.expendlist);
	}

	private static ExpandableListView list(MainActivity main) {
		return pullView(main).getRefreshableView();
	}

	/** The row on screen whose name is the given text, null when none. */
	private static View row(MainActivity main, String name) {
		// Idling first applies pending adapter updates and layout. The first row whose name
		// matches is returned, and the result is null when the row isn't laid out, such as a child
		// of a collapsed group.
		idle();
		ExpandableListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean checked(View row) {
		return ((CheckBox) row.findViewById(R.id.status)).isChecked();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int frames(String prefix) {
		// Counts over every frame the gateway has received since StandIns.start(), across all
		// earlier steps.
		return (int) StandIns.gateway.received().stream().filter(f -> f.startsWith(prefix)).count();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
