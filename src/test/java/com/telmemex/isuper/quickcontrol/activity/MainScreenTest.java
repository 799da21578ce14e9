/*
 * Exercises MainActivity's navigation drawer, its back key, and the About, FAQ and App functions
 * screens. screen() reads the fragment in R.id.container and title() reads the action bar's custom
 * title, and each drawer step compares both with the same index of R.array.menuids. Every click is
 * followed by idle(), so fragment transactions and posted work finish before the next read. The
 * exit test installs a SecurityManager that turns System.exit into an exception, and puts the
 * previous manager back in finally.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.fragment.AboutFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.AppFunctionInductionFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.DeviceListFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.OneKeySettingFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.ProblemsFeedbackFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.SceneFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.SceneListFragment;
import com.telmemex.isuper.quickcontrol.activity.fragment.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

/** MainActivity instrumented so that exit()'s System.currentTimeMillis() reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telmemex.isuper.quickcontrol.activity.MainActivity")
public class MainScreenTest {

	/**
	 * Indexed like the drawer; entry 3 is null because it starts the scanner instead of showing a
	 * fragment.
	 */
	private static final Class<?>[] SCREENS = { DeviceListFragment.class, SettingFragment.class,
			SceneListFragment.class, null, OneKeySettingFragment.class, AppFunctionInductionFragment.class,
			AboutFragment.class, ProblemsFeedbackFragment.class };

	/** Job 6: the drawer's 8 entries each open their screen and title; back leaves a sub-screen. */
	@Test
	public void drawerOpensEachScreenAndBackLeavesSubScreen() throws Exception {
		MainActivity main = StandIns.mainScreen();
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		String[] titles = main.getResources().getStringArray(R.array.menuids);
		assertEquals(8, drawer.getAdapter().getCount());
		assertTrue(screen(main) instanceof DeviceListFragment);
		assertEquals(titles[0], title(main));
		// Entries run from last to first, and each label must match the same index of menuids
		// before it is clicked.
		for (int i = 7; i >= 0; i--) {
			assertEquals(titles[i], ((TextView) drawer.getChildAt(i).findViewById(R.id.section_label)).getText().toString());
			main.getActionBar().getCustomView().findViewById(R.id.leftIcon).performClick();
			drawer.performItemClick(drawer.getChildAt(i), i, i);
			idle();
			if (SCREENS[i] == null) { // device register: the scanner, for a serial to register
				// The scanner start is read from the application's shadow, not the activity's.
				Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
				// Type 1 here, where login uses 0 and add-new uses 2.
				assertEquals(1, scan.getIntExtra("CAPTURE_TYPE", -1));
				continue;
			}
			assertTrue(titles[i], SCREENS[i].isInstance(screen(main)));
			assertEquals(titles[i], title(main));
		}
		// Entry 2 opens the scene list; its add button opens SceneFragment as a sub-screen, and
		// one back must restore the list and its title without finishing the activity.
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		idle();
		screen(main).getView().findViewById(R.id.add).performClick();
		idle();
		assertTrue(screen(main) instanceof SceneFragment);
		assertEquals(main.getString(R.string.sceneaddtitle), title(main));
		back(main);
		assertTrue(screen(main) instanceof SceneListFragment);
		assertEquals(titles[2], title(main));
		assertFalse(main.isFinishing());
	}

	/** Job 6: one back shows a toast; a second one within 2 s finishes every activity and exits. */
	@Test
	public void twoBacksWithinTwoSecondsExit() throws Exception {
		MainActivity main = StandIns.mainScreen();
		// the phone has been up a while (the clock starts near 0, the first back would exit at once)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The first back only shows the exit toast and opens the two-second window.
		back(main);
		assertEquals(main.getString(R.string.exit_after_two_click), ShadowToast.getTextOfLatestToast());
		// 3 s later the window has closed, so the next back counts as a new first press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		back(main); // too late for the first: a toast again
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// Only 1 s after that press, the third back falls inside the window and must exit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SecurityManager before = System.getSecurityManager();
		// Both permission checks are overridden to allow everything, so this manager acts only in
		// checkExit, which throws with the exit status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(main);
			// Reached only if back returned without calling System.exit.
			fail("no System.exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so the previous manager is back even when an assertion fails.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
		// Still 2: the back that exits shows no toast.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Job 23: About's entries do nothing; FAQ thanks; App functions shows its text. */
	@Test
	public void aboutFaqAndAppFunctions() throws Exception {
		MainActivity main = StandIns.mainScreen();
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		drawer.performItemClick(drawer.getChildAt(6), 6, 6);
		idle();
		Fragment about = screen(main);
		// None of the four About entries may show a toast, start an activity or change the screen.
		for (int id : new int[] { R.id.about_version_update, R.id.about_function_introduction,
				R.id.about_system_notification, R.id.about_help_feedback }) {
			about.getView().findViewById(id).performClick();
		}
		idle();
		assertTrue(screen(main) instanceof AboutFragment);
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Both the activity's and the application's shadows are checked, since a start can go
		// through either.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		drawer.performItemClick(drawer.getChildAt(7), 7, 7);
		idle();
		screen(main).getView().findViewById(R.id.problem_feedback).performClick();
		assertEquals(main.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());

		drawer.performItemClick(drawer.getChildAt(5), 5, 5);
		idle();
		// The screen's first child is the text view showing app_function_induction.
		View text = ((ViewGroup) screen(main).getView()).getChildAt(0);
		assertEquals(main.getString(R.string.app_function_induction), ((TextView) text).getText().toString());
	}

	private static Fragment screen(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.container);
	}

	private static String title(MainActivity main) {
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}

	private static void back(MainActivity main) {
		// Down and then up, like a real key press; idle() then lets the resulting fragment pop or
		// finish run.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
