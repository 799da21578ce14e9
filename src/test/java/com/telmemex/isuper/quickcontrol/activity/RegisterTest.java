/*
 * Tests RegisterActivity as CaptureActivity opens it, with the scanned serial in SOURCE_SERIAL_NO,
 * followed by the email, the password, the auto-login box and a click on register. open() keeps
 * the controller in shown so that gone() can end that activity before the next one opens.
 * serverAnswers needs this because its three activities share the application and its toast
 * history. Field checks toast at once, while server answers arrive later and are awaited through
 * toast(). With auto-login the flow goes on through StartupActivity to MainActivity.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: registering a user with the serial CaptureActivity read. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Holds only the latest controller; each open() replaces it, so gone() ends only the last
	 * activity opened.
	 */
	private ActivityController<RegisterActivity> shown;

	/** RegisterActivity as CaptureActivity starts it, with the serial. */
	private RegisterActivity open(Application app, String serial) {
		Intent intent = new Intent(app, RegisterActivity.class);
		intent.putExtra("SOURCE_SERIAL_NO", serial);
		shown = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
		return shown.get();
	}

	/** The last one opened, destroyed so that it takes no more server answers. */
	private void gone() {
		shown.pause().stop().destroy();
	}

	private void fill(RegisterActivity a, String email, String passwd) {
		((EditText) a.findViewById(R.id.email)).setText(email);
		((EditText) a.findViewById(R.id.passwd)).setText(passwd);
		a.findViewById(R.id.register).performClick();
	}

	/** Waits for a toast whose text is the given string. */
	private void toast(Application app, int text) {
		String want = app.getString(text);
		// Polls instead of reading once, because server answers come after the click has returned.
		StandIns.waitUntil("toast " + want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** From the login screen; the start screen then logs the new user in, the login screen behind left alone. */
	@Test
	public void registerWithAutoLoginGoesToStartup() throws Exception {
		Application app = StandIns.start();
		// The login screen is kept so the end of the test can check that it starts nothing itself.
		ActivityController<LoginActivity> shownLogin = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = shownLogin.get();
		login.findViewById(R.id.register).performClick(); // the camera then reads the serial
		assertEquals(CaptureActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Moved to the background, as behind the camera's screen, but not destroyed.
		shownLogin.pause().stop(); // behind the camera's screen
		RegisterActivity a = open(app, "C0001G0001");
		a.findViewById(R.id.autoLogin).performClick();
		fill(a, "new@example.com", "secret2");

		Intent next = StandIns.nextStarted(a);
		assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		SharedPreferences sp = CommonUtil.getSharedPreferences(app);
		assertEquals("new@example.com", sp.getString("PREFS_KEY_EMAIL", ""));
		String kept = sp.getString("PREFS_KEY_PASS", "");
		// The kept password must differ from the plain text yet decrypt back to it.
		assertFalse("secret2".equals(kept));
		assertEquals("secret2", EncryptDecryptData.aesDecrypt(kept));
		assertTrue(sp.getBoolean("PREFS_KEY_ISLOGIN", false));
		// This user gets region 0, while the user registered without auto-login in serverAnswers
		// gets 1.
		assertEquals(0, SQLiteHelper.getInstance(app).getUserRegion("new@example.com"));

		// StartupActivity is built from the very intent that RegisterActivity sent.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next).setup().get();
		assertEquals(MainActivity.class.getName(), StandIns.nextStarted(startup).getComponent().getClassName());
		assertEquals("new@example.com", sp.getString("PREFS_KEY_EMAIL", ""));
		assertEquals("new@example.com", ControllApp.currLoginUser);
		assertNull(shadowOf(login).getNextStartedActivity()); // no second main screen
	}

	/** Fields are checked in order (password, its length, email) before anything is sent. */
	@Test
	public void emptyOrShortFieldsOnlyToast() throws Exception {
		Application app = StandIns.start();
		RegisterActivity a = open(app, "C0001G0001");
		// The password is checked first, so the empty email is not yet reported.
		fill(a, "", "");
		assertEquals(app.getString(R.string.register_null_passwd), ShadowToast.getTextOfLatestToast());
		// Five characters fail the length check; six pass it, as the next call shows.
		fill(a, "x@example.com", "12345");
		assertEquals(app.getString(R.string.register_passwd_length), ShadowToast.getTextOfLatestToast());
		fill(a, "", "123456");
		assertEquals(app.getString(R.string.register_user_pass_null), ShadowToast.getTextOfLatestToast());
		// Three refusals, one toast each and no dialog, so nothing was sent to the server.
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Taken user "0"+0001 -> failed; unknown serial "2"; "1" without auto-login -> log in again. */
	@Test
	public void serverAnswers() throws Exception {
		Application app = StandIns.start();
		RegisterActivity taken = open(app, "U0002W0002");
		CheckBox auto = taken.findViewById(R.id.autoLogin);
		// Auto-login is ticked so the test can see it cleared after the failure.
		auto.performClick();
		fill(taken, StandIns.USER, "secret9");
		toast(app, R.string.register_failed_hint);
		assertFalse(auto.isChecked());
		// The default of true means a missing key would also fail this check, so the flag must be
		// stored as false.
		assertFalse(CommonUtil.getSharedPreferences(app).getBoolean("PREFS_KEY_ISLOGIN", true));
		assertFalse(taken.isFinishing());

		// The previous activity is ended first, so a late answer for it cannot produce a toast
		// that the next wait takes for its own.
		gone();
		RegisterActivity unknown = open(app, "X9999Z9999");
		fill(unknown, "other@example.com", "secret3");
		toast(app, R.string.register_serialNum_noExists);
		assertFalse(unknown.isFinishing());

		gone();
		// The same serial as the taken case, but with a new email the registration succeeds.
		RegisterActivity fresh = open(app, "U0002W0002");
		fill(fresh, "third@example.com", "secret4");
		toast(app, R.string.register_success_relogin);
		// Without auto-login the activity finishes and starts nothing, leaving the user to log in
		// again.
		assertTrue(fresh.isFinishing());
		assertNull(shadowOf(fresh).getNextStartedActivity());
		assertEquals(1, SQLiteHelper.getInstance(app).getUserRegion("third@example.com"));
	}
}
