package com.telmemex.isuper.quickcontrol.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.igexin.sdk.PushManager;
import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

	private final List<Intent> received = new ArrayList<>();

	@Test
	public void loginRepliesComeBackAsBroadcasts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CloudServer cloud = startCloud(app);
		try {
			MqttService.send("iSuperApp_aes_145963_22456", ControllApp.uuidTopic,
					login("secret1").getBytes(), app, 0);
			Intent ok = next();
			assertEquals("0000", ok.getStringExtra("jobID"));
			assertEquals("", ok.getStringExtra("cmdType"));
			JSONObject data = new JSONObject(ok.getStringExtra("data"));
			assertEquals("Gw-StandIn-Key-0001", data.getString("aeskey"));
			assertEquals("gw/ff00a1b2c3d4", data.getJSONArray("data").getJSONObject(0).getString("topic"));

			MqttService.send("iSuperApp_aes_145963_22456", ControllApp.uuidTopic,
					login("wrong").getBytes(), app, 0);
			Intent bad = next();
			assertEquals("0000", bad.getStringExtra("jobID"));
			assertEquals("", new JSONObject(bad.getStringExtra("data")).getString("aeskey"));
		} finally {
			MqttService.releaseMqttResource();
			Thread.sleep(500);
			cloud.stop();
		}
	}

	/** 0010 sends the scene's frame to the gateway topic; a gateway frame back is decoded as over TCP. */
	@Test
	public void sceneFrameToGatewayAndGatewayFrameBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CloudServer cloud = startCloud(app);
		MqttClient gw = new MqttClient(cloud.brokerUri(), "gw-test", new MemoryPersistence());
		try {
			ControllApp.AES_KEY = "Gw-StandIn-Key-0001";
			ControllBean bean = new ControllBean();
			bean.setId("ff00a1b2c3d4");
			bean.setTopic("gw/ff00a1b2c3d4");
			ControllApp.controllBeanMap.put(bean.getId(), bean);
			String frame = TcpManager.getRealHexCMD("01", "0005", "00", "0000000000000000", "01", bean);
			final BlockingQueue<byte[]> atGateway = new LinkedBlockingQueue<>();
			gw.connect();
			gw.subscribe(bean.getTopic(), 1, (topic, message) -> atGateway.add(message.getPayload()));

			JSONObject scene = new JSONObject();
			scene.put("time", "0");
			scene.put("command", "0010");
			scene.put("topic", ControllApp.uuidTopic);
			scene.put("jobID", "0010");
			scene.put("aeskey", ControllApp.AES_KEY);
			scene.put("commands", new JSONArray().put(new JSONArray().put(frame).put(bean.getTopic())));
			MqttService.send("iSuperApp_aes_145963_22456", ControllApp.uuidTopic,
					scene.toString().getBytes(), app, 1);
			byte[] sealed = atGateway.poll(10, TimeUnit.SECONDS);
			assertNotNull(sealed);
			byte[] plain = ControllApp.helloJNI.aesDecodeByte(sealed, TcpManager.getAesKey(), sealed.length, 32);
			assertEquals(frame, CommonUtil.bytesToHexString(plain, plain.length));

			gw.publish(ControllApp.uuidTopic, sealed, 1, false);
			Intent status = next();
			assertEquals("0005", status.getStringExtra("jobID"));
			assertEquals("01", status.getStringExtra("cmdType"));
			assertEquals("01", status.getStringExtra("data"));
		} finally {
			gw.disconnect();
			MqttService.releaseMqttResource();
			Thread.sleep(500);
			cloud.stop();
		}
	}

	@Test
	public void pushGivesClientIdAndAlarmNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushManager.getInstance().initialize(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(32, ControllApp.clientId.length());

		ControllApp.isUserOnLine = true;
		PushManager.deliver(app, "ALARMDoor opened\n".getBytes());
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Door opened", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(all.get(0).contentIntent);
	}

	/** Starts the cloud stand-in on a free port, points the app at it and collects its broadcasts. */
	private CloudServer startCloud(Application app) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		CloudServer cloud = CloudServer.start(port);
		CommonUtil.getSharedPreferences(app).edit().putString(Constants.MQTT_HOST, "127.0.0.1")
				.putInt(Constants.MQTT_PORT, port).commit();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("BROADCAST_KEY"));
		return cloud;
	}

	private static String login(String passwd) throws Exception {
		JSONObject json = new JSONObject();
		json.put("command", "0000");
		json.put("user", "demo@example.com");
		json.put("passwd", passwd);
		json.put("topic", ControllApp.uuidTopic);
		json.put("jobID", "0000");
		return json.toString();
	}

	/** Idles the main looper until the next broadcast arrives (10 s at most). */
	private Intent next() throws InterruptedException {
		int seen = received.size();
		long deadline = System.currentTimeMillis() + 10000;
		while (received.size() == seen && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("no broadcast in time", received.size() > seen);
		return received.get(seen);
	}
}
