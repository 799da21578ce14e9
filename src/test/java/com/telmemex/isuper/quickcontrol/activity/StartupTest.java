/*
 * Robolectric tests that start StartupActivity with a login saved through StandIns and check which
 * activity it opens next, and what the login left in ControllApp's static fields and the
 * preferences. Each method starts from StandIns.start(). otherwiseTheLoginScreen runs its cases in
 * a fixed order: each case changes the preferences or a static flag left by the case before and
 * builds a fresh StartupActivity. Static state such as ControllApp.isAddNewDeviceClicked is not
 * reset at the end.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** Job 2: a saved login logs in (0000) and goes on to the main screen with the gateway known. */
	@Test
	public void savedLoginGoesToMainScreen() throws Exception {
		Application app = StandIns.start();
		StandIns.savedLogin(app, StandIns.PASSWORD);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				StandIns.nextStarted(startup).getComponent().getClassName());
		assertTrue(startup.isFinishing());
		// The gateway key and the topic map are static ControllApp fields that a successful login
		// fills in. They stay set for later code in the same process.
		assertEquals("Gw-StandIn-Key-0001", ControllApp.AES_KEY);
		assertEquals("gw/ff00a1b2c3d4", ControllApp.controllBeanMap.get("ff00a1b2c3d4").getTopic());
		// The password is stored encrypted under PREFS_KEY_PASS, so it is decrypted before the
		// comparison. This proves the login kept the saved password rather than clearing it.
		assertEquals(StandIns.PASSWORD, com.telmemex.isuper.quickcontrol.util.EncryptDecryptData
				.aesDecrypt(CommonUtil.getSharedPreferences(app).getString("PREFS_KEY_PASS", "")));
	}

	/** Refused, no answer in 15 s, no saved login: the login screen; a pending add-device first. */
	@Test
	public void otherwiseTheLoginScreen() throws Exception {
		Application app = StandIns.start();
		StandIns.savedLogin(app, "wrong-password");
		StartupActivity refused = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				StandIns.nextStarted(refused).getComponent().getClassName());

		StandIns.savedLogin(app, StandIns.PASSWORD);
		// The login stays saved and correct, but the MQTT port in the preferences is now 1, so no
		// answer comes back and only the startup timer decides where to go.
		CommonUtil.getSharedPreferences(app).edit().putInt(Constants.MQTT_PORT, 1).commit();
		StartupActivity silent = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// Fourteen seconds pass with no activity started. One more second reaches 15 s, and only
		// then may the login screen open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(null, shadowOf(silent).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(silent).getNextStartedActivity().getComponent().getClassName());
		// The timeout path leaves the user marked offline.
		assertTrue(!ControllApp.isUserOnLine);

		// Without PREFS_KEY_ISLOGIN no login is attempted, so the login screen is started during
		// setup() with no idling.
		CommonUtil.getSharedPreferences(app).edit().putBoolean("PREFS_KEY_ISLOGIN", false).commit();
		StartupActivity none = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(none).getNextStartedActivity().getComponent().getClassName());

		// The static add-device flag takes precedence over the login screen even with no saved
		// login. It is left set when this method returns.
		ControllApp.isAddNewDeviceClicked = true;
		StartupActivity adding = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertEquals(AddNewActivity.class.getName(),
				shadowOf(adding).getNextStartedActivity().getComponent().getClassName());
	}
}
