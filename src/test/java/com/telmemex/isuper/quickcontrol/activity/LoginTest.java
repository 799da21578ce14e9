/*
 * Drives LoginActivity by filling its email and password fields and clicking login, then checks
 * where it goes and what it keeps. The first test follows a good login to MainActivity and reads
 * back the encrypted password and the stored region. The second test runs through, on one
 * application, an empty password, a wrong password, a server that never answers, and then the
 * auto-login and register controls. Toast and dialog counts add up across that whole test, so its
 * checks use running totals or the latest item.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Each call builds a new LoginActivity; the earlier ones are not destroyed, so their dialogs
	 * and toasts count toward the shadows' totals.
	 */
	private LoginActivity login(Application app, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(StandIns.USER);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Job 3: the right password goes to the main screen; the login is kept encrypted with its region. */
	@Test
	public void rightPasswordGoesToMainScreen() throws Exception {
		Application app = StandIns.start();
		LoginActivity login = login(app, StandIns.PASSWORD);
		assertEquals(MainActivity.class.getName(),
				StandIns.nextStarted(login).getComponent().getClassName());
		SharedPreferences sp = CommonUtil.getSharedPreferences(app);
		assertEquals(StandIns.USER, sp.getString("PREFS_KEY_EMAIL", ""));
		String kept = sp.getString("PREFS_KEY_PASS", "");
		// The kept value must not contain the plain password, yet aesDecrypt must recover it
		// exactly.
		assertFalse(kept.contains(StandIns.PASSWORD));
		assertEquals(StandIns.PASSWORD, EncryptDecryptData.aesDecrypt(kept));
		// Any region other than REGION_UNDEFINE shows that the user's region was stored.
		assertTrue(SQLiteHelper.getInstance(app).getUserRegion(StandIns.USER) != SQLiteHelper.REGION_UNDEFINE);
		// The progress dialog must be closed once the main screen has been started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Empty field, wrong password (one retry, then the dialog closes), no answer in 20 s, the boxes. */
	@Test
	public void refusalsAndTheOtherControls() throws Exception {
		Application app = StandIns.start();
		LoginActivity empty = login(app, "");
		// An empty password is refused with one toast, before any dialog opens.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());

		LoginActivity wrong = login(app, "wrong");
		// A wrong password shows two dialogs, the first attempt's and the retry's; the wait ends
		// once the second one closes.
		StandIns.waitUntil("the retry's dialog closes", () -> ShadowDialog.getShownDialogs().size() == 2
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing)); // nor the first
		assertNull(shadowOf(wrong).getNextStartedActivity());

		// With port 1 saved, this login gets no answer, which the 20-second idle below relies on.
		CommonUtil.getSharedPreferences(app).edit().putInt(Constants.MQTT_PORT, 1).commit();
		LoginActivity silent = login(app, StandIns.PASSWORD);
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Moves the main looper's clock on 20 s so the login's timeout runs without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(waiting.isShowing());
		assertEquals(app.getString(R.string.login_fail_retry), ShadowToast.getTextOfLatestToast());

		// The last activity is reused; the box and the register button are checked apart from how
		// the login ended.
		silent.findViewById(R.id.autoLogin).performClick();
		assertTrue(CommonUtil.getSharedPreferences(app).getBoolean("PREFS_KEY_ISLOGIN", false));
		silent.findViewById(R.id.register).performClick();
		Intent capture = shadowOf(silent).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		// Type 0 is the type for which CaptureActivityTest expects RegisterActivity to start.
		assertEquals(0, capture.getIntExtra(Constants.CAPTURE_TYPE, -1));
	}
}
