package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeLine;
import com.telmemex.isuper.quickcontrol.wheel.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** With a phone's graphics, which read a scene's saved picture natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {

	private static final String LIGHT = "00158D0000A1B201", LAMP = "00158D0000A1B202",
			SWITCH = "00158D0000A1B203", ALARM = "00158D0000A1B205";
	private MainActivity main;

	@After
	public void leaveMainScreen() {
		StandIns.closeMainScreen();
	}

	/** Job 19: saved scenes listed; add (at most 6); edit mode from the action bar, delete; tap opens. */
	@Test
	public void sceneListAddDeleteOpen() throws Exception {
		// Five saved scenes mean one add reaches the limit of 6.
		sceneList("Morning", "Evening", "Away", "Home", "Night");
		main.findViewById(R.id.add).performClick();
		steps();
		assertEquals(main.getString(R.string.sceneaddtitle), main.getCurrentTitle());
		assertEquals(6, ControllApp.sceneBeanMap.size());
		RemoteControlTest.back(main);
		// Waiting for an item shows the list is back before add is tapped again.
		item("Night");
		main.findViewById(R.id.add).performClick();
		// The toast text is the two strings with the limit 6 between them.
		String max = main.getString(R.string.scenelist_add_max) + 6 + main.getString(R.string.scenelist_delete_then_add);
		StandIns.waitUntil("toast " + max, () -> ShadowToast.showedToast(max));
		assertEquals(6, ControllApp.sceneBeanMap.size());

		// The action bar's right icon switches the list to edit mode, which shows the delete
		// buttons.
		main.getActionBar().getCustomView().findViewById(R.id.rightIcon).performClick();
		View delete = item("Morning").findViewById(R.id.deleteButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The neutral button confirms the delete.
		RemoteControlTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(5, ControllApp.sceneBeanMap.size());
		assertFalse(ControllApp.sceneBeanMap.values().stream().anyMatch(s -> s.getName().equals("Morning")));

		item("Evening").performClick();
		// There are 4 rows: begin, LIGHT, SWITCH, end.
		assertEquals(4, steps().getAdapter().getCount());
		assertEquals("Evening", RemoteControlTest.text(main, R.id.name));
	}

	/**
	 * Job 20: a new scene renamed, given a picture, steps added, replaced, deleted; run now (frames in
	 * order to the gateway) and later (0010: the server sends them to the gateway's topic after the
	 * delay, the gateway's answers come back over MQTT); back in the list, the picture is drawn.
	 */
	@Test
	public void newSceneRunNowAndLater() throws Exception {
		sceneList();
		main.findViewById(R.id.add).performClick();
		steps();
		// The list was cleared, so the new scene is the only one.
		SceneBean scene = ControllApp.sceneBeanMap.values().iterator().next();
		// A new scene starts with just its begin and end steps.
		assertTrue(scene.getTimeLineList().get(0).isBegin() && scene.getTimeLineList().get(1).isEnd());
		main.findViewById(R.id.name).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Movie night");
		RemoteControlTest.press(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Movie night", "Movie night"), List.of(scene.getName(), RemoteControlTest.text(main, R.id.name)));

		Uri photo = Uri.parse("content://media/external/images/media/7");
		picture(0, Intent.ACTION_PICK, new Intent().setData(photo), photo);
		// The chosen picture is stored under the files directory by the name in getPicurl().
		File gallery = new File(main.getFilesDir(), scene.getPicurl());
		assertTrue(gallery.exists());
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The camera's crop reads temp.jpg from the files directory.
		picture(1, MediaStore.ACTION_IMAGE_CAPTURE, shot, Uri.fromFile(new File(main.getFilesDir(), "temp.jpg")));
		// A new picture gets a new file, and the previous one is deleted.
		assertTrue(new File(main.getFilesDir(), scene.getPicurl()).exists() && !gallery.exists());

		for (String addr : new String[] { LIGHT, LAMP, SWITCH }) {
			RemoteControlTest.choose(steps().getChildAt(steps().getCount() - 1), addr); // the end row
		}
		// Child 2 is LAMP; choosing on it replaces the step. Child 1, LIGHT, is then deleted.
		RemoteControlTest.choose(steps().getChildAt(2), ALARM);
		steps().getChildAt(1).performLongClick();
		RemoteControlTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		List<TimeLine> list = scene.getTimeLineList();
		assertEquals(4, list.size()); // begin, ALARM (replaced LAMP), SWITCH, end
		assertTrue(list.get(1).getCommand().endsWith(ALARM) && list.get(2).getCommand().endsWith(SWITCH));

		int[] answers = new int[1];
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast with jobID 0006 is one gateway answer.
				answers[0] += "0006".equals(intent.getStringExtra("jobID")) ? 1 : 0;
			}
		}, new IntentFilter("BROADCAST_KEY"));
		String first = "02/0006 " + ALARM + " 00", second = "02/0006 " + SWITCH + " 00";
		int before = StandIns.gateway.received().size();
		// Delay 0 and OFF runs the steps now, straight to the gateway.
		run(0, 0, false);
		StandIns.waitUntil("the gateway's answers", () -> answers[0] == 2);
		assertEquals(List.of(first, second), StandIns.gateway.received().subList(before, before + 2));
		// A delayed run goes to the server as a request on this topic.
		JSONObject later = RemoteControlTest.request("iSuperApp_aes_145963_22456", () -> run(1, 30, true));
		assertEquals("5400", later.getString("time")); // 1 h 30 min in s
		// ON with no delay still goes through the server. It forwards at once, and the answers
		// come back over MQTT.
		run(0, 0, true);
		RemoteControlTest.toast(R.string.scene_cmd_send_mqtt);
		StandIns.waitUntil("the answers over MQTT", () -> answers[0] == 4);
		// The server forwards the steps in the scene's order, the same as running them now.
		assertEquals(List.of(first, second, first, second), StandIns.gateway.received().subList(before,
				StandIns.gateway.received().size()));

		RemoteControlTest.back(main); // the list draws the scene's picture, and so does the scene again
		// 250 by 188 is the size of the bitmap the crop returned in picture().
		assertEquals(250, shown(item("Movie night").findViewById(R.id.imageView)).getWidth());
		item("Movie night").performClick();
		steps();
		assertEquals(188, shown(main.findViewById(R.id.scene)).getHeight());
	}

	/**
	 * A saved scene's first step names a gateway no longer known, its second is for every gateway (as
	 * downloaded steps are): later, each goes to every gateway's topic; now, both reach the gateway. A
	 * finger's long press on a step asks to delete it and opens no device chooser.
	 */
	@Test
	public void stepsForGoneOrEveryGatewayAndLongPress() throws Exception {
		sceneList("Away");
		item("Away").performClick();
		List<TimeLine> list = ControllApp.sceneBeanMap.values().iterator().next().getTimeLineList();
		// "gone" names no known gateway, and null stands for every gateway.
		list.get(1).setId("gone");
		list.get(2).setId(null);
		// A second gateway makes "every gateway" mean two topics: 2 steps times 2 gateways gives 4
		// pairs.
		ControllBean other = new ControllBean();
		other.setTopic("other");
		ControllApp.controllBeanMap.put("other", other);
		Set<String> expected = new HashSet<>();
		JSONObject later;
		// The extra gateway is removed from the shared map even if the request fails.
		try {
			for (ControllBean gateway : ControllApp.controllBeanMap.values()) {
				list.subList(1, 3).forEach(step -> expected.add(step.getCommand().split("--")[0] + " " + gateway.getTopic()));
			}
			later = RemoteControlTest.request("iSuperApp_aes_145963_22456", () -> run(1, 30, true));
		} finally {
			ControllApp.controllBeanMap.remove("other");
		}
		Set<String> pairs = new HashSet<>();
		for (int i = 0; i < later.getJSONArray("commands").length(); i++) {
			JSONArray pair = later.getJSONArray("commands").getJSONArray(i);
			// A pair with more than two entries is marked, so an extra field fails the set
			// comparison.
			pairs.add(pair.getString(0) + " " + pair.getString(1) + (pair.length() > 2 ? " and more" : ""));
		}
		assertEquals(expected, pairs);
		int before = StandIns.gateway.received().size();
		run(0, 0, false);
		StandIns.waitUntil("both steps now", () -> StandIns.gateway.received().size() >= before + 2);
		assertEquals(List.of("02/0006 " + LIGHT + " 01", "02/0006 " + SWITCH + " 01"),
				StandIns.gateway.received().subList(before, before + 2));

		View step = steps().getChildAt(1);
		// The press is held for 1 s of looper time, past the long-press timeout, before the finger
		// lifts.
		step.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		step.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// A long press opens the delete dialog, not the device chooser.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		RemoteControlTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		// 3 rows remain: begin, one step, end.
		assertEquals(3, list.size());
	}

	private static Bitmap shown(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	/** The main screen, then the scene list with the saved scenes (steps LIGHT, SWITCH). */
	private void sceneList(String... saved) throws Exception {
		main = RemoteControlTest.mainWithNodes();
		ControllApp.sceneBeanMap.clear();
		// Each saved scene has the steps LIGHT and SWITCH, built by SettingTest.scene.
		Arrays.stream(saved).map(n -> SettingTest.scene(n, LIGHT, SWITCH)).forEach(s -> ControllApp.sceneBeanMap.put(s.getId(), s));
		RemoteControlTest.open(main, MainActivity.FRAGMENT_INDEX_SCENELIST, R.id.sceneList);
	}

	/** The scene list's item showing name, once laid out. */
	private View item(String name) {
		return RemoteControlTest.named(() -> main.findViewById(R.id.sceneList), name);
	}

	/** The scene screen's steps, once laid out. */
	private ListView steps() {
		ListView[] list = new ListView[1];
		StandIns.waitUntil("the scene's steps", () -> (list[0] = (ListView) main.findViewById(R.id.xListView)) != null
				&& list[0].getChildCount() == list[0].getCount());
		return list[0];
	}

	/** Taps the begin row and sets the delay picker to h:m and ON (later) or OFF (now). */
	private void run(int h, int m, boolean later) {
		// The begin row opens the delay picker.
		steps().getChildAt(0).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((WheelView) picker.findViewById(R.id.delay_hourwheel)).setCurrentItem(h);
		((WheelView) picker.findViewById(R.id.delay_minutewheel)).setCurrentItem(m);
		((WheelView) picker.findViewById(R.id.delay_statuswheel)).setCurrentItem(later ? 0 : 1);
		picker.findViewById(R.id.delay_ok).performClick();
	}

	/**
	 * Picture item (0 album, 1 camera): its activity answers answer, then the crop gets cropFrom and
	 * writes elsewhere; the album's crop answers the picture, the camera's saves it to its output.
	 */
	private void picture(int item, String action, Intent answer, Uri cropFrom) throws Exception {
		main.findViewById(R.id.scene).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		IntentForResult source = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(action, source.intent.getAction());
		// The album or camera activity answers first. Then the app starts the crop.
		shadowOf(main).receiveResult(source.intent, Activity.RESULT_OK, answer);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(cropFrom, crop.intent.getData());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop writes somewhere other than where it reads.
		assertNotEquals(cropFrom, output);
		// 250 by 188 is the size the list and scene screen are checked against later.
		Bitmap cropped = Bitmap.createBitmap(250, 188, Bitmap.Config.ARGB_8888);
		Intent result = new Intent().putExtra("data", cropped);
		// The camera's crop saves its JPEG to the output and answers empty. The album's crop
		// answers with the bitmap in "data".
		if (item == 1) {
			try (FileOutputStream out = new FileOutputStream(output.getPath())) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			result = new Intent();
		}
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, result);
	}
}
