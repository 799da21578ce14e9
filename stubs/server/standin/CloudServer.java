/*
 * Stand-in for the app's cloud server (the MQTT server the app logs in to, which also commands the
 * gateways): a Moquette broker on 127.0.0.1 and a client that listens on the request topics the app
 * publishes to, exactly as the app's code writes them, and answers on each request's "topic":
 * 0001 register, 0000 login, 0009 / 0008 upload / download of scenes, 0010 delayed scene (each
 * command goes AES-encrypted with the request's key to its gateway topic after the delay),
 * 0016 / 0015 alarm-to-phone register / unregister. It starts from stubs/server/seed.json; what it
 * learns (users, scenes, alarm clients) stays in memory. Not the original server.
 */
package standin;

import com.example.aestest.HelloJNI;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CloudServer {

	/** The request topics, as the app's MqttService.send calls write them. */
	static final String[] REQUEST_TOPICS = { "AES_KEY_PLACEHOLDER", "iSuperApp_aes_145963_22456",
			"APP_KEY_PLACEHOLDER" };

	private final Server broker = new Server();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private final Map<String, String> users = new HashMap<>();
	private final Set<String> serials = new HashSet<>();
	private final Map<String, JSONArray> scenes = new HashMap<>();
	private final Map<String, String> alarmClients = new HashMap<>();
	private JSONObject gateway;
	private MqttClient client;
	private String uri;

	public static CloudServer start(int port) throws Exception {
		CloudServer s = new CloudServer();
		s.loadSeed(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8));
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistent_store", "");
		s.broker.startServer(new MemoryConfig(props));
		s.uri = "tcp://127.0.0.1:" + port;
		s.client = new MqttClient(s.uri, "cloud-standin", new MemoryPersistence());
		s.client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				System.out.println("cloud: connection lost " + cause);
			}

			@Override
			public void messageArrived(final String topic, MqttMessage message) {
				final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
				s.worker.submit(() -> s.handle(topic, text));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		s.client.connect();
		for (String topic : REQUEST_TOPICS) {
			s.client.subscribe(topic, 1);
		}
		System.out.println("cloud: broker and server up at " + s.uri);
		return s;
	}

	public String brokerUri() {
		return uri;
	}

	public void stop() {
		worker.shutdownNow();
		try {
			client.disconnect();
			client.close();
		} catch (Exception e) {
			System.out.println("cloud: disconnect " + e);
		}
		broker.stopServer();
		System.out.println("cloud: stopped");
	}

	private void loadSeed(String text) throws Exception {
		JSONObject seed = new JSONObject(text);
		JSONObject u = seed.getJSONObject("users");
		for (Iterator<String> it = u.keys(); it.hasNext();) {
			String name = it.next();
			users.put(name, u.getString(name));
		}
		JSONArray sn = seed.getJSONArray("serials");
		for (int i = 0; i < sn.length(); i++) {
			serials.add(sn.getString(i));
		}
		gateway = seed.getJSONObject("gateway");
	}

	private void handle(String topic, String text) {
		try {
			JSONObject req = new JSONObject(text);
			String command = req.optString("command");
			String user = req.optString("user");
			System.out.println("cloud: " + topic + " command " + command + " user " + user);
			JSONObject answer = new JSONObject();
			answer.put("jobID", req.optString("jobID", command));
			JSONArray data = new JSONArray();
			switch (command) {
			case "0001": // register
				if (!serials.contains(req.optString("serialNumber"))) {
					data.put("2");
				} else if (users.containsKey(user)) {
					data.put("0");
					answer.put("except", "0001");
				} else {
					users.put(user, req.optString("passwd"));
					data.put("1");
				}
				break;
			case "0000": // login
				if (users.containsKey(user) && users.get(user).equals(req.optString("passwd"))) {
					answer.put("aeskey", gateway.getString("aeskey"));
					JSONObject gw = new JSONObject();
					for (String key : new String[] { "id", "ip", "topic", "ssid" }) {
						gw.put(key, gateway.getString(key));
					}
					data.put(gw);
				} else {
					answer.put("aeskey", "");
				}
				break;
			case "0009": // upload scenes
				scenes.put(user, req.getJSONArray("sceneData"));
				data.put("1");
				break;
			case "0008": // download scenes
				if (scenes.containsKey(user)) {
					data.put(scenes.get(user));
				} else {
					data.put("0");
				}
				break;
			case "0010": // delayed scene: nothing in the app reads an answer
				delayScene(req);
				return;
			case "0016": // alarm to this phone
				if (users.containsKey(user) && !req.optString("clientId").isEmpty()) {
					alarmClients.put(req.optString("token"), req.optString("clientId"));
					data.put("1");
				} else {
					data.put("0");
				}
				break;
			case "0015": // no more alarms to this phone
				data.put(alarmClients.remove(req.optString("token")) != null ? "2" : "0");
				break;
			default:
				System.out.println("cloud: no such command " + command);
				return;
			}
			answer.put("data", data);
			client.publish(req.getString("topic"), answer.toString().getBytes(StandardCharsets.UTF_8),
					1, false);
			System.out.println("cloud: answered " + answer.optString("jobID") + " on "
					+ req.getString("topic"));
		} catch (Exception e) {
			System.out.println("cloud: bad request on " + topic + ": " + e);
		}
	}

	/** Each command is a pair [hex frame, gateway topic], sent after "time" seconds. */
	private void delayScene(final JSONObject req) throws Exception {
		final byte[] key = EncryptDecryptData.getDefaultKey(req.getString("aeskey"));
		final JSONArray commands = req.getJSONArray("commands");
		int time = Integer.parseInt(req.optString("time", "0"));
		System.out.println("cloud: scene of " + commands.length() + " commands in " + time + " s");
		worker.schedule(() -> {
			for (int i = 0; i < commands.length(); i++) {
				JSONArray pair = commands.optJSONArray(i);
				if (pair == null || pair.length() < 2) {
					continue;
				}
				try {
					byte[] frame = CommonUtil.hexStringToByte(pair.getString(0));
					byte[] sealed = new HelloJNI().aesEncodeByte(frame, key, frame.length, 32);
					client.publish(pair.getString(1), sealed, 1, false);
					System.out.println("cloud: scene command to " + pair.getString(1));
				} catch (Exception e) {
					System.out.println("cloud: scene command failed: " + e);
				}
			}
		}, time, TimeUnit.SECONDS);
	}

}
