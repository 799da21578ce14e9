package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.LoginActivity;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.view.SettingItemView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts from a main screen that has the gateway's nodes loaded, and drives the settings
 * page through real touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/** Ends the main screen, as the phone does once it is left, so the next one takes the fragments. */
	@After
	public void leaveMainScreen() {
		StandIns.closeMainScreen();
	}

	/**
	 * scene() looks every address up in ControllApp.plugBeanMap, so tests that build scenes need
	 * the nodes this screen loads.
	 */
	private MainActivity mainScreen() throws Exception {
		return RemoteControlTest.mainWithNodes();
	}

	/** Job 17: each settings item reaches the server or the gateway and its answer shows. */
	@Test
	public void settingsItemsReachServerAndGateway() throws Exception {
		MainActivity main = mainScreen();
		// The scene map is static and outlives a test; scenes left from another test would be
		// uploaded too and break the count after the download.
		ControllApp.sceneBeanMap.clear();
		SceneBean evening = scene("Evening", "00158D0000A1B201", "003AAF4D0C6E0CEE");
		ControllApp.sceneBeanMap.put(evening.getId(), evening);
		View settings = openSettings(main);

		tap(settings, R.id.setting_upload_item, R.string.setting_upload_success);
		// This scene is added after the upload, so only the phone has it.
		SceneBean local = scene("Local only", "00158D0000A1B202");
		ControllApp.sceneBeanMap.put(local.getId(), local);
		tap(settings, R.id.setting_download_item, R.string.setting_download_success);
		// The download replaces the map instead of merging into it, so the local-only scene is
		// gone.
		assertEquals(1, ControllApp.sceneBeanMap.size());
		SceneBean got = ControllApp.sceneBeanMap.values().iterator().next();
		List<TimeLine> steps = got.getTimeLineList();
		// The four steps are begin, two node steps and end. The download puts back the begin and
		// end steps that the upload left out.
		assertEquals("Evening 4", got.getName() + " " + steps.size());
		assertTrue(steps.get(0).isBegin() && steps.get(3).isEnd());
		// The command comes back only up to "--", as the upload cut it.
		assertEquals(evening.getTimeLineList().get(2).getCommand().split("--")[0], steps.get(2).getCommand());

		tap(settings, R.id.setting_add_device_item, R.string.setting_add_device_success);
		tap(settings, R.id.setting_alarm_to_phone_item, R.string.setting_register_alarm_success);
		tap(settings, R.id.setting_alarm_notto_phone_item, R.string.setting_cancel_alarm_success);
		tap(settings, R.id.setting_open_alarm_item, R.string.setting_open_alarm_sys_success);
		tap(settings, R.id.setting_close_alarm_item, R.string.setting_close_alarm_sys_success);
		String frames = String.join("\n", StandIns.gateway.received());
		// The joined frames are the assertion message, so a failure prints every frame the gateway
		// got.
		assertTrue(frames, frames.contains("01/0001") && frames.contains("01/0005") && frames.contains("01/0006"));

		tap(settings, R.id.setting_logout_item, R.string.setting_signout);
		assertEquals(LoginActivity.class.getName(), StandIns.nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		SharedPreferences sp = CommonUtil.getSharedPreferences(main);
		// Logout writes an empty email rather than removing the key; the null default would show a
		// removed key.
		assertEquals("", sp.getString("PREFS_KEY_EMAIL", null));
		// The default is true, so false proves the flag was written, not just absent.
		assertEquals(false, sp.getBoolean("PREFS_KEY_ISLOGIN", true));
	}

	/**
	 * Upload: the server gets sceneData and each scene's command as JSON arrays, without the begin
	 * and end steps, each cmd cut at "--", names as typed. Download answered ["0"] (no scenes kept for the user):
	 * the error toast, local scenes stay. Stopping alarms never turned on: the failure toast.
	 */
	@Test
	public void uploadJsonAndDownloadWithoutScenes() throws Exception {
		MainActivity main = mainScreen();
		ControllApp.sceneBeanMap.clear();
		// A quote and a backslash in the name check that the JSON keeps it exactly as typed.
		SceneBean evening = scene("Evening \"late\" \\ 2", "00158D0000A1B201", "003AAF4D0C6E0CEE");
		// With no addresses the scene has only begin and end, so its command array is empty.
		SceneBean empty = scene("Empty");
		ControllApp.sceneBeanMap.put(evening.getId(), evening);
		ControllApp.sceneBeanMap.put(empty.getId(), empty);
		View settings = openSettings(main);
		JSONArray sent = RemoteControlTest.request("APP_KEY_PLACEHOLDER",
				() -> tap(settings, R.id.setting_upload_item, R.string.setting_upload_success)).getJSONArray("sceneData");
		// The order of sceneData is not relied on; the empty scene is found by its name.
		boolean emptyFirst = sent.getJSONObject(0).getString("name").equals("Empty");
		assertEquals(0, sent.getJSONObject(emptyFirst ? 0 : 1).getJSONArray("command").length());
		assertEquals(evening.getName(), sent.getJSONObject(emptyFirst ? 1 : 0).getString("name"));
		JSONArray cmds = sent.getJSONObject(emptyFirst ? 1 : 0).getJSONArray("command");
		// Four steps less begin and end leave two.
		assertEquals(2, cmds.length());
		TimeLine step = evening.getTimeLineList().get(2);
		// Command entry 1 is timeline step 2, because the begin step at 0 was left out.
		assertEquals(step.getCommand().split("--")[0], cmds.getJSONObject(1).getString("cmd"));
		assertEquals(step.getName(), cmds.getJSONObject(1).getString("name"));

		// The download is made for this email, for which no scenes are kept, so the answer is
		// ["0"].
		CommonUtil.getSharedPreferences(main).edit().putString("PREFS_KEY_EMAIL", "nobody@example.com").commit();
		tap(settings, R.id.setting_download_item, R.string.setting_download_scene_error);
		// After an error answer the map holds both local scenes as they were.
		assertEquals(2, ControllApp.sceneBeanMap.size());
		assertTrue(ControllApp.sceneBeanMap.containsKey(evening.getId()));
		// No alarm was turned on in this test, so cancelling gives the failure toast.
		tap(settings, R.id.setting_alarm_notto_phone_item, R.string.setting_cancel_alarm_fail);
	}

	/**
	 * Job 18: the firmware screen shows the gateway's versions (03/1005); upgrade (03/1004) gives the
	 * toast; back on it after the gateway's restart, it shows the new version.
	 */
	@Test
	public void firmwareVersionAndUpgrade() throws Exception {
		MainActivity main = mainScreen();
		View settings = openSettings(main);
		// Opening the firmware screen gives no toast, so 0 tells tap not to wait for one.
		tap(settings, R.id.setting_firmware_upgrade_item, 0);
		// The versions arrive with the gateway's 03/1005 answer, and last_version is shown only
		// then.
		StandIns.waitUntil("the versions", () -> main.findViewById(R.id.last_version) != null
				&& main.findViewById(R.id.last_version).getVisibility() == View.VISIBLE);
		assertEquals("Current version: 1.0", RemoteControlTest.text(main, R.id.curr_version));
		assertEquals("Latest version: 1.1", RemoteControlTest.text(main, R.id.last_version));
		main.findViewById(R.id.update_version).performClick();
		RemoteControlTest.toast(R.string.fireware_upgrade_success);

		RemoteControlTest.back(main);
		StandIns.waitUntil("the settings again", () -> main.findViewById(R.id.setting_upload_item) != null);
		tap(settings, R.id.setting_firmware_upgrade_item, 0);
		// The new version is reported only after the gateway restarts, so this waits instead of
		// asserting at once.
		StandIns.waitUntil("the new version", () -> main.findViewById(R.id.curr_version) != null
				&& RemoteControlTest.text(main, R.id.curr_version).equals("Current version: 1.1"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.version_info).getVisibility());
	}

	private static View openSettings(MainActivity main) {
		return RemoteControlTest.open(main, MainActivity.FRAGMENT_INDEX_SETTING, R.id.setting_upload_item);
	}

	/** A row left as a layout makes it (not clickable) takes a tap too; its label is 16sp (32 px on xhdpi). */
	@Test
	@Config(qualifiers = "xhdpi")
	public void rowTapAndLabelSize() {
		FrameLayout list = new FrameLayout(RuntimeEnvironment.getApplication());
		SettingItemView row = new SettingItemView(list.getContext());
		list.addView(row);
		// The row gets a size so that the touch at (5, 5) lands inside it.
		row.layout(0, 0, 200, 56);
		List<String> taps = new ArrayList<>();
		row.setSettingItemClickListener(() -> taps.add("tap"));
		long t = SystemClock.uptimeMillis(); // through the parent, as the phone hands a tap down
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(1, taps.size());
		// getTextSize is in pixels: 16sp times the xhdpi density of 2 is 32. Child 1 is taken as
		// the label.
		assertEquals(32f, ((TextView) row.getChildAt(1)).getTextSize(), 0.01f);
	}

	/** A tap (down, up) on a settings item, then waits for the toast it should give. */
	static void tap(View screen, int item, int toast) {
		View v = screen.findViewById(item);
		long t = SystemClock.uptimeMillis();
		// Raw events instead of performClick, so the tap goes through the item's own touch
		// handling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The up comes 20 ms after the down, well under the long-press timeout, so this counts as
		// a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
		if (toast != 0) {
			RemoteControlTest.toast(toast);
		}
	}

	/** A scene as the scene screen makes it: begin, one on-step per node address, end. */
	static SceneBean scene(String name, String... addrs) {
		List<TimeLine> steps = new ArrayList<>();
		TimeLine begin = new TimeLine();
		begin.setBegin(true);
		steps.add(begin);
		for (String addr : addrs) {
			// An address missing from plugBeanMap gives null here, and plug.getName() then throws
			// NullPointerException.
			PlugBean plug = ControllApp.plugBeanMap.get(addr);
			TimeLine step = new TimeLine();
			step.setName(plug.getName());
			step.setDeviceType(plug.getDeviceType());
			step.setId(plug.getId());
			step.setStatus(1);
			// Status 1 is on, matching setStatus(1) above.
			step.setCommand(TimeFragment.getONOFFMsg2(plug, 1));
			steps.add(step);
		}
		TimeLine end = new TimeLine();
		end.setEnd(true);
		steps.add(end);
		SceneBean scene = new SceneBean();
		scene.setName(name);
		scene.setTimeLineList(steps);
		return scene;
	}
}
