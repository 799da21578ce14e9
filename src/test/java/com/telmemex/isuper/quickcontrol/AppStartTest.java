/*
 * Checks the application's startup. It drives ControllApp.onCreate twice on one Application to act
 * as a later launch, then checks that saved data comes back and that the MQTT host follows the
 * user's region. It also sends a message through the broker to the started MqttService, and checks
 * that SQLiteHelper.updateColumn keeps rows when it renames a column. StandIns.start points the
 * app at a local broker first. The statics it sets stay for the whole test JVM.
 */
package com.telmemex.isuper.quickcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.bean.SceneBean;
import com.telmemex.isuper.quickcontrol.bean.TimeBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.SQLiteHelper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Job 1: the next start of the app keeps its topic id, loads the saved plugs, scenes and timers,
	 * picks the server of the user's region and starts MqttService, which connects to the broker.
	 */
	@Test
	public void nextStartLoadsWhatWasSavedAndConnects() throws Exception {
		// The first start already queues MqttService. Reading that intent here consumes it, so the
		// check after the second onCreate sees only the newly started one.
		ControllApp app = (ControllApp) StandIns.start();
		String topic = ControllApp.uuidTopic;
		assertEquals(35, topic.length());
		assertEquals(MqttService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// One plug, scene and timer are saved along with a login and a US region row. The
		// in-memory maps are then cleared, so containsKey after onCreate can pass only if onCreate
		// reloads them from storage.
		PlugBean plug = new PlugBean();
		ControllApp.plugBeanMap.put(plug.getAddress(), plug);
		SceneBean scene = new SceneBean();
		ControllApp.sceneBeanMap.put(scene.getId(), scene);
		TimeBean timer = new TimeBean();
		ControllApp.timeBeanMap.put(timer.getId(), timer);
		CommonUtil.savePlugBeanMap(ControllApp.plugBeanMap);
		CommonUtil.saveSceneBeanMap(ControllApp.sceneBeanMap);
		CommonUtil.savetimeBeanMap(ControllApp.timeBeanMap);
		StandIns.savedLogin(app, StandIns.PASSWORD);
		SQLiteHelper.getInstance(app).insertNewUser(StandIns.USER, SQLiteHelper.REGION_US);
		ControllApp.plugBeanMap.clear();
		ControllApp.sceneBeanMap.clear();
		ControllApp.timeBeanMap.clear();

		app.onCreate();
		// The same topic after the second start shows that it is kept rather than generated again.
		assertEquals(topic, ControllApp.uuidTopic);
		assertTrue(ControllApp.plugBeanMap.containsKey(plug.getAddress()));
		assertTrue(ControllApp.sceneBeanMap.containsKey(scene.getId()));
		assertTrue(ControllApp.timeBeanMap.containsKey(timer.getId()));
		// The saved user's region is REGION_US, and this case picks AMAZON_SERVER.
		assertEquals(Constants.AMAZON_SERVER, MqttService.getCurrentHost());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MqttService.class.getName(), service.getComponent().getClassName());

		// Builds the service from the intent onCreate started, then runs create and startCommand
		// with flags 0 and start id 1.
		Robolectric.buildService(MqttService.class, service).create().startCommand(0, 1);
		List<String> jobs = new ArrayList<>();
		// The service rebroadcasts received messages as "BROADCAST_KEY" intents. Each intent's
		// jobID extra is recorded so the loop can tell when one arrived.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				jobs.add(intent.getStringExtra("jobID"));
			}
		}, new IntentFilter("BROADCAST_KEY"));
		// A second client on the same broker acts as the server side that publishes to the app's
		// topic.
		MqttClient server = new MqttClient(StandIns.cloud.brokerUri(), "test-server", new MemoryPersistence());
		server.connect();
		// Publishes again on each poll until a broadcast arrives. The message is QoS 1 and not
		// retained, so a copy sent before the service subscribed would be lost.
		StandIns.waitUntil("a message on the app's topic", () -> {
			if (jobs.isEmpty()) {
				try {
					server.publish(topic, "{\"jobID\":\"0016\"}".getBytes(), 1, false);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
			return !jobs.isEmpty();
		});
		// The first broadcast carries the published jobID, so the message went from topic to
		// service to receiver.
		assertEquals("0016", jobs.get(0));
		server.disconnect();
	}

	/** The region rule: region 0 is the local server, region 1 the other one, none stays local. */
	@Test
	public void regionPicksTheServer() throws Exception {
		Application app = StandIns.start();
		// The email has no row in the user table yet, so the first onCreate has no region to read.
		CommonUtil.getSharedPreferences(app).edit().putString("PREFS_KEY_EMAIL", "nobody").commit();
		app.onCreate();
		assertEquals(Constants.ALIYUN_SERVER, MqttService.getCurrentHost());
		SQLiteHelper.getInstance(app).insertNewUser("nobody", SQLiteHelper.REGION_CHINA);
		// Clearing the local flag before the second start shows that the region row alone decides
		// the host.
		MqttService.setLocal(false);
		app.onCreate();
		assertEquals(Constants.ALIYUN_SERVER, MqttService.getCurrentHost());
	}

	/** updateColumn renames a column of the user table; its rows stay, under the new name. */
	@Test
	public void updateColumnRenamesAColumn() throws Exception {
		SQLiteHelper helper = SQLiteHelper.getInstance(StandIns.start());
		helper.insertNewUser("renamed@example.com", SQLiteHelper.REGION_US);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Renames REGION to AREA. The query below reads the row's value under the new name.
		helper.updateColumn(db, "REGION", "AREA", "INTEGER");
		Cursor c = db.rawQuery("SELECT AREA FROM USERINFO WHERE NAME=?", new String[] { "renamed@example.com" });
		assertTrue(c.moveToFirst());
		assertEquals(SQLiteHelper.REGION_US, c.getInt(0));
		c.close();
		// Renaming the column back lets the last check read the region through the helper's own
		// getUserRegion.
		helper.updateColumn(db, "AREA", "REGION", "INTEGER");
		db.close();
		assertEquals(SQLiteHelper.REGION_US, helper.getUserRegion("renamed@example.com"));
	}
}
