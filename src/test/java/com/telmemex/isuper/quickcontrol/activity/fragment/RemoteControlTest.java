package com.telmemex.isuper.quickcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.R;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.activity.MainActivity;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Job 15; also the screen helpers SettingTest and SceneTest use (main screen, drawer, lists, dialogs). */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	private static final String REMOTE = "00158D0000A1B206", LIGHT = "00158D0000A1B201";
	private static final String UNSET = "3030303030303030"; // "00000000" as hex text

	/**
	 * Job 15: the device list's remote row opens the remote screen; "up" bound to a light through
	 * the device chooser and saved sends 01/0100 to the remote with that address; the answer's toast.
	 */
	@Test
	public void bindDirectionToDeviceAndSave() throws Exception {
		MainActivity main = mainWithNodes();
		StandIns.waitUntil("the device list", () -> main.findViewById(R.id.expendlist) != null);
		// The remote row is found through its group, which row() expands first.
		row(main.findViewById(R.id.expendlist), ControllApp.plugBeanMap.get(REMOTE)).performClick();
		StandIns.waitUntil("the remote screen", () -> main.findViewById(R.id.remote_up) != null);

		choose(main.findViewById(R.id.remote_up), LIGHT);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// Choosing a device closes the chooser.
		assertTrue(!chooser.isShowing());
		assertEquals(5, ((PullToRefreshExpandableListView) chooser.findViewById(R.id.expendlist))
				.getRefreshableView().getExpandableListAdapter().getGroupCount()); // no remote group
		main.findViewById(R.id.remote_setting).performClick();

		toast(R.string.remote_control_return_success);
		// Six address slots follow the remote's address. Only the third slot, bound here to up,
		// holds the light.
		String sent = "01/0100 " + REMOTE + " " + UNSET + UNSET + LIGHT + UNSET + UNSET + UNSET;
		// On failure, the message lists every frame the gateway got.
		assertTrue(StandIns.gateway.received().toString(), StandIns.gateway.received().contains(sent));
	}

	/** Opens the device's group (a tap on its header) and returns the device's name in its row. */
	static View row(View pullList, PlugBean device) {
		ExpandableListView list = ((PullToRefreshExpandableListView) pullList).getRefreshableView();
		String group = CommonUtil.getNodeNameByNodeType(device.getDeviceType());
		// Tapping the header expands the group. Rows are waited for, because the list lays out
		// after the tap.
		named(() -> list, group).findViewById(R.id.clickView).performClick();
		return named(() -> list, device.getName()).findViewById(R.id.name);
	}

	/** The child of the list or grid parent whose R.id.name shows name, once laid out. */
	static View named(Supplier<View> parent, String name) {
		// A one-element array lets the lambda hand the found row back.
		View[] found = new View[1];
		StandIns.waitUntil(name + " shown", () -> {
			ViewGroup list = (ViewGroup) parent.get();
			// The parent may be null until its screen is shown. The loop then just waits.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.name);
				// The scan continues after a match, so the last matching child is returned.
				found[0] = shown != null && shown.getText().toString().equals(name) ? list.getChildAt(i) : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps a row that opens the device chooser and chooses the node addr. */
	static void choose(View row, String addr) {
		row.performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The chooser shows the same grouped device list, so row() works on it too.
		row(chooser.findViewById(R.id.expendlist), ControllApp.plugBeanMap.get(addr)).performClick();
	}

	/** A tap on the dialog's button; its listener runs on the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** StandIns.mainScreen() with the gateway's nodes known. */
	static MainActivity mainWithNodes() throws Exception {
		MainActivity main = StandIns.mainScreen();
		// Six nodes are expected: one of each type the gateway lists.
		StandIns.waitUntil("the gateway's nodes", () -> ControllApp.plugBeanMap.size() == 6);
		return main;
	}

	/** A tap on the drawer's entry; returns the screen's container once the view shown is there. */
	static View open(MainActivity main, int entry, int shown) {
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		// The drawer's click listener is given no view, only the position.
		drawer.performItemClick(null, entry, entry);
		StandIns.waitUntil("the drawer's screen " + entry, () -> main.findViewById(shown) != null);
		return main.findViewById(R.id.container);
	}

	static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Waits for the toast of the string toast. */
	static void toast(int toast) {
		String text = RuntimeEnvironment.getApplication().getString(toast);
		StandIns.waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** The first request the server gets on topic while action runs. */
	static JSONObject request(String topic, Runnable action) throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// The spy subscribes before the action runs, so the first request cannot be missed.
		MqttClient spy = new MqttClient(StandIns.cloud.brokerUri(), "spy", new MemoryPersistence());
		spy.connect();
		// The spy subscribes at QoS 1, and each payload is read as UTF-8 text.
		spy.subscribe(topic, 1, (t, m) -> got.add(new String(m.getPayload(), "UTF-8")));
		action.run();
		// poll returns null if no message comes within 10 s.
		String text = got.poll(10, TimeUnit.SECONDS);
		spy.disconnect();
		return new JSONObject(text);
	}
}
