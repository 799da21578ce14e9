/*
 * Holds one shared MqttClient in static state and runs every connect, publish and close on a
 * single-thread executor, so these never overlap. Both onStartCommand and send call connect.
 * connect keeps the client while it is connected to the same tcp URI built from preferences, and
 * otherwise replaces it. Each incoming payload that parses as a JSON object is broadcast as
 * BROADCAST_KEY; any other payload goes to TcpManager.
 */
package com.telmemex.isuper.quickcontrol.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.Constants;
import com.telmemex.isuper.quickcontrol.util.TcpManager;
import com.telmemex.isuper.quickcontrol.util.iLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * MQTT link to the cloud server and, when a gateway is not on the LAN, to the gateway's topic.
 * Replies from the server (JSON) and frames from a gateway (AES) become "BROADCAST_KEY" broadcasts.
 * All connecting, publishing and disconnecting runs on one background thread.
 */
public class MqttService extends Service {

	private static final String TAG = "MqttService";
	/**
	 * Chooses the default host when preferences hold no MQTT_HOST: true gives ALIYUN_SERVER, false
	 * gives AMAZON_SERVER.
	 */
	private static boolean local = true;
	/**
	 * Read and replaced only inside tasks on pool, which keeps it consistent without locks.
	 */
	private static MqttClient client = null;
	/**
	 * Used for preferences and broadcasts. The last non-null context passed to send replaces it;
	 * otherwise ControllApp.context is used.
	 */
	private static Context context = null;
	/**
	 * With one thread, tasks run one at a time in the order they were submitted. A release
	 * submitted after a send therefore runs after that publish.
	 */
	private static ExecutorService pool = Executors.newSingleThreadExecutor();

	public static void setLocal(boolean isLocal) {
		local = isLocal;
	}

	public static String getCurrentHost() {
		return local ? Constants.ALIYUN_SERVER : Constants.AMAZON_SERVER;
	}

	public static void send(final String topic, final String replyTopic,
			final byte[] payload, Context mContext, final int type) {
		context = mContext != null ? mContext : ControllApp.context;
		pool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Subscribing to replyTopic before publishing ensures the subscription exists
					// before any answer can arrive. A failure is only logged, and the payload is
					// dropped with no retry.
					MqttClient c = connect(context);
					c.subscribe(replyTopic, 1);
					c.publish(topic, payload, 1, false);
					iLog.d(TAG, "published to " + topic + " type:" + type);
				} catch (MqttException e) {
					iLog.w(TAG, "send failed:" + topic, e);
				}
			}
		});
	}

	public static void releaseMqttResource() {
		pool.submit(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (context == null) {
			context = getApplicationContext();
		}
		pool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					connect(context);
				} catch (MqttException e) {
					iLog.w(TAG, "connect failed", e);
				}
			}
		});
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then connects again and does not read the intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Runs on pool: connects to the server in use unless already connected to it. */
	private static MqttClient connect(Context ctx) throws MqttException {
		String host = CommonUtil.getSharedPreferences(ctx).getString(
				Constants.MQTT_HOST, getCurrentHost());
		int port = CommonUtil.getSharedPreferences(ctx).getInt(
				Constants.MQTT_PORT, 1883);
		String uri = "tcp://" + host + ":" + port;
		// Comparing URIs means that a changed host or port, or a setLocal switch when no host is
		// saved, forces a new connection on the next task.
		if (client != null && client.isConnected()
				&& uri.equals(client.getServerURI())) {
			return client;
		}
		// Drops any stale or differently addressed client before one with the same id is created.
		close();
		String clientId = TextUtils.isEmpty(ControllApp.uuidTopic) ? MqttClient
				.generateClientId() : ControllApp.uuidTopic;
		MqttClient c = new MqttClient(uri, clientId, new MemoryPersistence());
		c.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				iLog.w(TAG, "connection lost", cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				// Runs on the client's callback thread, not on pool.
				onMessage(message.getPayload());
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		// With a clean session the broker keeps no subscriptions between connections. The uuid
		// topic is therefore subscribed again after each connect, and a reply topic only when the
		// next send subscribes it.
		options.setCleanSession(true);
		c.connect(options);
		iLog.d(TAG, "connected to " + uri);
		if (!TextUtils.isEmpty(ControllApp.uuidTopic)) {
			c.subscribe(ControllApp.uuidTopic, 1);
		}
		client = c;
		return client;
	}

	private static void close() {
		if (client != null) {
			try {
				if (client.isConnected()) {
					client.disconnect();
				}
				client.close();
			} catch (MqttException e) {
				iLog.w(TAG, "disconnect failed", e);
			}
			client = null;
		}
	}

	private static void onMessage(byte[] payload) {
		Context ctx = context != null ? context : ControllApp.context;
		// Decoded with the platform default charset.
		String text = new String(payload);
		try {
			// Only a payload that parses as a JSON object is treated as a server reply; optString
			// gives "" when jobID or cmdType is missing.
			JSONObject json = new JSONObject(text);
			iLog.d(TAG, "server message jobID:" + json.optString("jobID"));
			Intent intent = new Intent("BROADCAST_KEY");
			intent.putExtra("jobID", json.optString("jobID"));
			intent.putExtra("data", text);
			intent.putExtra("cmdType", json.optString("cmdType", ""));
			ctx.sendBroadcast(intent);
		} catch (JSONException e) {
			// not JSON: an AES frame from a gateway
			TcpManager.getInstance(ctx).decodeMqttMsg(payload);
		}
	}
}
