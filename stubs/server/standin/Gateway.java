/*
 * Stand-in for the Wi-Fi gateway (the hub with its ZigBee nodes: lights, switch, elderly care, alarm,
 * remote) as the app talks to it, all on 127.0.0.1: UDP 18453 discovery (answer "ip,id" to the app's
 * port 18454), AES frames on TCP 18600 and on its MQTT topic (answers to the app topic learned from
 * the 03/1000 register), the plug's AP-mode text protocol on TCP 18600 and the one-key Wi-Fi setup
 * packets on UDP 18888 (SSID and password carried by the packet lengths). It starts from the
 * "gateway" object of stubs/server/seed.json and keeps node states, timers and its firmware version
 * in memory. A plain model of the device, not its firmware.
 */
package standin;

import com.example.aestest.HelloJNI;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.util.CommonUtil;
import com.telmemex.isuper.quickcontrol.util.EncryptDecryptData;
import com.telmemex.isuper.quickcontrol.util.TcpManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Gateway {

	private static final String ZERO_ADDR = "0000000000000000";
	/** The nodes: address and device type (Constants.DEVICE_TYPE_*, hex). */
	private static final String[][] NODES = { { "00158D0000A1B201", "02" }, { "00158D0000A1B202", "06" },
			{ "00158D0000A1B203", "01" }, { "00158D0000A1B204", "04" }, { "00158D0000A1B205", "05" },
			{ "00158D0000A1B206", "07" } };

	private static class Node {
		String type, status = "00";
		final Map<String, String> settings = new HashMap<>();
	}

	private final String id, ip, topic, ssid;
	private final byte[] key;
	private final HelloJNI aes = new HelloJNI();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Map<String, List<String>> timers = new HashMap<>();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
	private final List<Thread> threads = new CopyOnWriteArrayList<>();
	private final List<Integer> oneKeySeq = new ArrayList<>();
	private final ExecutorService mqttWorker = Executors.newSingleThreadExecutor();
	private volatile boolean running = true, onLan = true;
	private volatile String appTopic;
	private volatile String[] oneKey, apWifi;
	private String current = "00010000";
	private final String latest = "00010001";
	private int timerSeq = 0;
	private DatagramSocket udp;
	private MqttClient mqtt;

	private Gateway(JSONObject seed) throws Exception {
		id = seed.getString("id");
		ip = seed.getString("ip");
		topic = seed.getString("topic");
		ssid = seed.getString("ssid");
		key = EncryptDecryptData.getDefaultKey(seed.getString("aeskey"));
		for (String[] n : NODES) {
			Node node = new Node();
			node.type = n[1];
			nodes.put(n[0], node);
		}
	}

	/** Reads the seed, opens the sockets on its ip and, given a broker URI, its MQTT topic. */
	public static Gateway start(String brokerUri) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
		Gateway g = new Gateway(new JSONObject(text).getJSONObject("gateway"));
		try {
			g.udp = g.udpSocket(18453);
			DatagramSocket oneKeyUdp = g.udpSocket(18888);
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(g.ip, 18600));
			g.sockets.add(server);
			g.thread("udp-18453", () -> g.discoveryLoop());
			g.thread("udp-18888", () -> g.oneKeyLoop(oneKeyUdp));
			g.thread("tcp-18600", () -> g.acceptLoop(server));
			if (brokerUri != null) {
				g.mqtt = new MqttClient(brokerUri, "gateway-" + g.id, new MemoryPersistence());
				g.mqtt.connect();
				g.mqtt.subscribe(g.topic, 1, (t, message) -> {
					byte[] data = message.getPayload();
					g.mqttWorker.submit(() -> g.fromMqtt(data));
				});
			}
		} catch (Exception e) {
			g.stop();
			throw e;
		}
		log("started: id " + g.id + " on " + g.ip + ", mqtt topic " + g.topic);
		return g;
	}

	/** Closes every socket and thread, so a new gateway can open the same ports. */
	public void stop() {
		running = false;
		for (Closeable c : sockets) {
			try {
				c.close();
			} catch (IOException e) {
				log("close: " + e);
			}
		}
		mqttWorker.shutdownNow();
		try {
			if (mqtt != null && mqtt.isConnected()) mqtt.disconnectForcibly(0, 1000);
			if (mqtt != null) mqtt.close();
			for (Thread t : threads) t.join(1000);
		} catch (Exception e) {
			log("stop: " + e);
		}
		log("stopped");
	}

	/** Off: no answer to UDP discovery nor to TCP frames (the app goes through MQTT). */
	public void setOnLan(boolean onLan) { this.onLan = onLan; }

	/** One more node (type: hex, as NODES), e.g. a second of a type, listed from the next 01/0002. */
	public synchronized void addNode(String addr, String type) {
		Node node = new Node();
		node.type = type;
		nodes.put(addr, node);
	}

	/** Every frame taken, in order, as "cmdType/cmd addr payload". */
	public List<String> received() { return new ArrayList<>(received); }

	/** The node's on/off status "00" / "01", null for an unknown address. */
	public synchronized String status(String addr) {
		Node n = nodes.get(addr);
		return n == null ? null : n.status;
	}

	/** The last SSID and password decoded from one-key packets, null before any. */
	public String[] oneKeyConfig() { return oneKey; }

	/** The last SSID and password given in AP mode ("password,ssid,pw"), null before any. */
	public String[] apConfig() { return apWifi; }

	private DatagramSocket udpSocket(int port) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(ip, port));
		sockets.add(s);
		return s;
	}

	private void thread(String name, Runnable r) {
		Thread t = new Thread(r, "gateway-" + name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private void discoveryLoop() {
		byte[] buf = new byte[2048];
		try {
			while (running) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String text = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
				byte[] plain = text.startsWith("{") ? null : aes.aesDecodeByte(buf, key, p.getLength(), 32);
				String h = plain == null ? "" : hex(plain);
				log("udp <- " + (plain == null ? text : h) + " from port " + p.getPort());
				if (h.startsWith("DEADBEEF") && h.length() > 30 && h.substring(24, 30).equals("031003")
						|| text.startsWith("{") && text.contains("\"1003\"")) announce();
			}
		} catch (IOException e) {
			if (running) log("udp 18453: " + e);
		}
	}

	/** The discovery answer to the app's port: an AES frame 03/1003 whose payload is the text "ip,id". */
	private void announce() throws IOException {
		if (!onLan) {
			log("off the LAN: no discovery answer");
			return;
		}
		byte[] a = frame("00", "03", "1003", "00", ZERO_ADDR, hex((ip + "," + id).getBytes(StandardCharsets.UTF_8)));
		udp.send(new DatagramPacket(a, a.length, new InetSocketAddress(ip, 18454)));
	}

	private void acceptLoop(ServerSocket server) {
		try {
			while (running) {
				Socket s = server.accept();
				sockets.add(s);
				thread("client-" + s.getPort(), () -> serve(s));
			}
		} catch (IOException e) {
			if (running) log("tcp 18600: " + e);
		}
	}

	/** One client: AP-mode text commands, or AES frames (several may arrive in one read). */
	private void serve(Socket s) {
		byte[] buf = new byte[4096];
		byte[] pending = new byte[0];
		long lastWrite = 0;
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				String text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
				if (pending.length == 0 && text.matches("(?s)(registersn|getssid|settopic|password).*")) {
					String answer = apText(text);
					if (answer != null) out.write(answer.getBytes(StandardCharsets.UTF_8));
					continue;
				}
				pending = Arrays.copyOf(pending, pending.length + n);
				System.arraycopy(buf, 0, pending, pending.length - n, n);
				int len;
				while (pending.length >= 16 && (len = cipherLength(pending)) <= pending.length) {
					if (len < 0) {
						log("tcp: " + pending.length + " bytes that are no frame dropped");
						pending = new byte[0];
						break;
					}
					byte[] plain = aes.aesDecodeByte(pending, key, len, 32);
					pending = Arrays.copyOfRange(pending, len, pending.length);
					if (plain == null || !onLan) {
						log("tcp: frame " + (plain == null ? "that does not decrypt" : "ignored, off the LAN"));
						continue;
					}
					// each answer its own write, apart, since the app decodes each read as one frame
					for (byte[] a : handle(hex(plain), "tcp")) {
						Thread.sleep(Math.max(0, lastWrite + 30 - System.currentTimeMillis()));
						out.write(a);
						lastWrite = System.currentTimeMillis();
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			if (running) log("tcp client: " + e);
		}
		sockets.remove(s);
	}

	/** Cipher length of the frame at the start of data (DEADBEEF + len in its first block), else -1. */
	private int cipherLength(byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] b = c.doFinal(data, 0, 16);
			if (!hex(Arrays.copyOf(b, 4)).equals("DEADBEEF")) return -1;
			int plain = 4 + (b[4] & 0xFF) * 255 + (b[5] & 0xFF);
			return (plain / 16 + 1) * 16; // PKCS5: a full extra block when already a multiple of 16
		} catch (Exception e) {
			return -1;
		}
	}

	private String apText(String s) {
		log("ap <- " + s);
		if (s.startsWith("registersn,")) return "registersn,OK";
		if (s.startsWith("getssid")) return ssid + "}Office}";
		if (s.startsWith("settopic,")) return "settopic,OK";
		String[] p = s.split(",", 3);
		if (p.length == 3) apWifi = new String[] { p[1], p[2] };
		return null;
	}

	private void fromMqtt(byte[] data) {
		byte[] plain = aes.aesDecodeByte(data, key, data.length, 32);
		try {
			for (byte[] a : plain == null ? new ArrayList<byte[]>() : handle(hex(plain), "mqtt")) {
				if (appTopic == null) log("mqtt: no app topic yet (no 03/1000 register), answer dropped");
				else mqtt.publish(appTopic, a, 1, false);
			}
		} catch (Exception e) {
			log("mqtt publish: " + e);
		}
	}

	/** One plain frame (hex); returns its answers as AES frames, in order. */
	private synchronized List<byte[]> handle(String f, String via) {
		String transId = f.substring(20, 22), cmdType = f.substring(24, 26), cmd = f.substring(26, 30);
		String nodeType = f.substring(30, 32), addr = f.substring(32, 48), payload = f.substring(48, f.length() - 2);
		log(via + " <- " + cmdType + "/" + cmd + " node " + nodeType + " " + addr + " payload " + payload);
		received.add(cmdType + "/" + cmd + " " + addr + " " + payload);
		List<byte[]> answers = new ArrayList<>();
		List<String> list = timers.computeIfAbsent(addr, k -> new ArrayList<>());
		switch (cmdType + "/" + cmd) {
		case "03/1000": // payload: the app's topic as hex text; answer: transId(2) + id as hex text
			appTopic = new String(bytes(payload), StandardCharsets.UTF_8);
			answers.add(frame(transId, "03", "1000", "00", ZERO_ADDR, hex(("01" + id).getBytes(StandardCharsets.UTF_8))));
			break;
		case "01/0002": // per node: addr(16) type(2 hex) status(2) extra(4)
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Node> e : nodes.entrySet()) {
				sb.append(e.getKey()).append(e.getValue().type).append(e.getValue().status).append("0000");
			}
			answers.add(frame(transId, "01", "0002", "00", ZERO_ADDR, sb.toString()));
			break;
		case "02/0006": // the group address switches every node of the type
			boolean group = addr.equals(ZERO_ADDR) || addr.equals("FFFFFFFFFFFFFFFF");
			for (Map.Entry<String, Node> e : nodes.entrySet()) {
				if (e.getKey().equals(addr) || group && e.getValue().type.equals(nodeType)) e.getValue().status = payload;
			}
			answers.add(frame(transId, "02", "0006", nodeType, addr, payload));
			break;
		case "02/0300": case "02/0008": case "02/0406":
			Node n = nodes.get(addr);
			if (n != null) n.settings.put(cmd, payload);
			log("applied " + cmd + " to " + addr + ": " + payload);
			break;
		case "03/3001": // HHMMRR + the on/off frame; no answer: the app asks for the list (3004) itself
			list.add(String.format("%06d", ++timerSeq) + payload);
			break;
		case "03/3002": // the timer id
			list.removeIf(r -> r.startsWith(payload));
			break;
		case "03/3003": // id + HHMMRR + the on/off frame (52 chars)
			String timerId = payload.substring(0, payload.length() - 58);
			list.replaceAll(r -> r.startsWith(timerId) ? payload : r);
			break;
		case "03/3004": // records id(6) + HHMMRR + frame, split by 50-char gaps (TimeFragment.refreshTimerList)
			answers.add(frame(transId, "03", "3004", nodeType, addr, String.join("0".repeat(50), list)));
			break;
		case "03/1005":
			answers.add(frame(transId, "03", "1005", "00", ZERO_ADDR,
					current.equals(latest) ? "00" + current : "01" + current + latest));
			break;
		case "03/1004": // "01" upgraded, another status: no need to upgrade
			answers.add(frame(transId, "03", "1004", "00", ZERO_ADDR, current.equals(latest) ? "02" : "01"));
			current = latest;
			break;
		case "01/0001": case "01/0005": case "01/0006": case "01/0100": case "01/0200":
			answers.add(frame(transId, cmdType, cmd, nodeType, addr, "01"));
			break;
		default: // 03/1002 heartbeat and the rest: no answer
			break;
		}
		return answers;
	}

	/** An AES frame with the request's transId, laid out as the app lays out its own (the same protocol). */
	private byte[] frame(String transId, String cmdType, String cmd, String nodeType, String addr, String payload) {
		ControllBean to = new ControllBean();
		to.setTransId(transId);
		String frame = TcpManager.getRealHexCMD(cmdType, cmd, nodeType, addr, payload, to);
		log("-> " + frame);
		byte[] plain = bytes(frame);
		return aes.aesEncodeByte(plain, key, plain.length, 32);
	}

	private void oneKeyLoop(DatagramSocket s) {
		byte[] buf = new byte[2048];
		try {
			while (running) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				if (p.getLength() == 4) oneKeySeq.clear();
				oneKeySeq.add(p.getLength());
				String[] decoded = oneKeyDecode(oneKeySeq);
				if (decoded != null) {
					oneKeySeq.clear();
					oneKey = decoded;
					log("one-key: ssid " + decoded[0] + " password " + decoded[1]);
					announce();
				}
			}
		} catch (IOException e) {
			if (running) log("udp 18888: " + e);
		}
	}

	/**
	 * SSID and password once the lengths are whole, as OneKeySettingFragment sends them: marks 4,6,7,
	 * len hi/lo + 16/32, checksum hi/lo + 48/64, each byte as two nibbles + ((i*2+5)<<4), ((i*2+6)<<4);
	 * then 5,8,9 and the same for the password. Else null.
	 */
	private static String[] oneKeyDecode(List<Integer> q) {
		int[][] marks = { { 4, 6, 7 }, { 5, 8, 9 } };
		String[] result = new String[2];
		int at = 0;
		for (int k = 0; k < 2; k++) {
			if (q.size() < at + 7) return null;
			for (int j = 0; j < 3; j++) if (q.get(at + j) != marks[k][j]) return null;
			int len = (q.get(at + 3) - 16) << 4 | (q.get(at + 4) - 32);
			int sum = (q.get(at + 5) - 48) << 4 | (q.get(at + 6) - 64);
			at += 7;
			if (q.size() < at + 2 * len) return null;
			byte[] b = new byte[len];
			int check = 0;
			for (int i = 0; i < len; i++, at += 2) {
				b[i] = (byte) ((q.get(at) - ((i * 2 + 5) << 4)) << 4 | (q.get(at + 1) - ((i * 2 + 6) << 4)));
				check += b[i];
			}
			if ((check & 0xFF) != sum) {
				log("one-key: checksum mismatch");
				q.clear();
				return null;
			}
			result[k] = new String(b, StandardCharsets.UTF_8);
		}
		return result;
	}

	private static String hex(byte[] b) {
		return CommonUtil.bytesToHexString(b, b.length);
	}

	private static byte[] bytes(String h) {
		return CommonUtil.hexStringToByte(h);
	}

	private static void log(String msg) {
		System.out.println("gateway: " + msg);
	}
}
