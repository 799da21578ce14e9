/*
 * Keeps one TCP link per gateway bean, sends encrypted hex frames to it and decodes its replies,
 * and falls back to MQTT when TCP is not available. Callers go through getInstance and
 * sendToServer, which builds a frame with getRealHexCMD, encrypts it and hands it to a one-thread
 * pool. That task reuses or opens the socket held in socketHashMap, retries on errors, and sends
 * by MqttService when the bean is not, or is no longer, marked wifi-direct. Each new socket gets a
 * reader thread that decrypts incoming data for decodeReturnMsg, which broadcasts results, fills
 * the plug map and, after a register reply, starts a heartbeat thread that calls sendToServer
 * every minute. Frames that arrive over MQTT enter at decodeMqttMsg, and closeStreamSocket clears
 * the link flags that keep the reader and heartbeat loops running.
 */
package com.telmemex.isuper.quickcontrol.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;
import com.telmemex.isuper.quickcontrol.service.MqttService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpManager {

	private static final String TAG = "TcpManager";
	/**
	 * Replaced on every getInstance call and used by the worker threads for broadcasts, string
	 * lookup and MQTT sends, so the latest caller's context is the one in use.
	 */
	private static Context context;
	private static TcpManager tcpManager = null;
	/**
	 * Maps a bean id to its open link. getInstance seeds every known id with null, and a null
	 * value means there is no socket yet; sendRealMsg and closeStreamSocket both accept that.
	 */
	private static HashMap<String, Links> socketHashMap = new HashMap<String, Links>();
	/**
	 * Maps a 1-based packet number to its hex payload chunk, collecting a multi-packet node list
	 * until its last packet arrives.
	 */
	private static HashMap<Integer, String> payLoadMap = new HashMap<Integer, String>();
	/**
	 * Bounds reconnect attempts after a failure that is not a timeout; retryCount runs from 0 to
	 * 10, so a message gets at most 11 tries.
	 */
	private static final int MAX_RETRY_COUNT = 10;
	/**
	 * There is a single worker thread, so every send, including retries and heartbeats, runs one
	 * at a time in submission order.
	 */
	ExecutorService pool = Executors.newFixedThreadPool(1);

	private TcpManager() {

	}

	/**
	 * Creates the singleton lazily. socketHashMap is seeded only on that first creation, so a bean
	 * added to controllBeanMap later gets its entry only when a send stores one.
	 */
	public static TcpManager getInstance(Context mContext) {
		if (tcpManager == null) {
			tcpManager = new TcpManager();
			socketHashMap.clear();
			Iterator<Entry<String, ControllBean>> iter = ControllApp.controllBeanMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, ControllBean> entry = iter.next();
				String key = entry.getKey();
				socketHashMap.put(key, null);
			}
		}
		context = mContext;
		return tcpManager;
	}

	/**
	 * Lays out the frame body in hex: "01", "0000", a control byte "01", the bean's transaction
	 * id, "00", then command type, command, node type, node address and the optional payload.
	 * decodeReturnMsg reads replies at the same offsets.
	 */
	private static String createSendMsg(String cmdType, String cmd,
			String nodeType, String nodeAddr, String payload,
			String highTransId) {
		StringBuilder sb = new StringBuilder();
		sb.append("01");

		sb.append("0000");

		sb.append("01");

		sb.append(highTransId);

		sb.append("00");

		sb.append(cmdType);

		sb.append(cmd);

		sb.append(nodeType);

		sb.append(nodeAddr);

		// A null or empty payload adds nothing, so the frame then ends at the node address.
		if (!TextUtils.isEmpty(payload)) {
			sb.append(payload);
		}

		return sb.toString();
	}

	/**
	 * Builds the full framed hex string and queues it with retryCount 0; a null bean sends
	 * nothing.
	 */
	public void sendToServer(String cmdType, String cmd, String nodeType,
			String nodeAddr, String payload, final ControllBean controllBean) {

		String realMsg = "";
		if (controllBean == null) {
			return;
		}
		{
			iLog.d(TAG, "payload:" + payload);
			realMsg = TcpManager.getRealHexCMD(cmdType, cmd, nodeType,
					nodeAddr, payload, controllBean);
			sendRealMsg(realMsg, controllBean, 0);
		}
	}

	public void sendRealMsg(final String realMsg,
			final ControllBean controllBean, final int retryCount) {

		// The key is chosen and the frame encrypted on the caller's thread before submit, so the
		// queued task sends bytes fixed by the key state at call time.
		byte[] tempByte = CommonUtil.hexStringToByte(realMsg);
		// The default key comes from AES_KEY. It is null when AES_KEY is empty, and it stays in
		// use when key synchronisation is disabled.
		byte[] realkey = TcpManager.getAesKey();

		// AES key changed: the old key is used until the new one is synchronized
		if (ControllApp.isEnableSynchronizeKey) {
			String aes_key_old = "<LEGACY_AES_KEY_HEX>";
			byte[] keys = CommonUtil.hexStringToByte(aes_key_old);
			if (ControllApp.isSynchronizeKey == false) {
				// first sync aes key.
				realkey = new byte[32];
				for (int i = 0; i < realkey.length; i++) {
					realkey[i] = 0;
				}
				// Each byte of the old key is reduced modulo 32 into a zero-filled 32-byte buffer,
				// the same way getAesKey treats the characters of AES_KEY.
				for (int i = 0; i < keys.length; i++) {
					realkey[i] = (byte) (keys[i] % 32);
				}
			} else {
				// After synchronizing AES KEY is finished, we use new aes key
				// as password.
				realkey = TcpManager.getAesKey();
			}
		}
		final byte[] realByte = ControllApp.helloJNI.aesEncodeByte(tempByte,
				realkey, tempByte.length, realkey.length);

		iLog.d(TAG, "realMsg:" + realMsg + " id:" + controllBean.getId()
				+ " ip:" + controllBean.getIp());
		pool.submit(new Runnable() {

			@Override
			public void run() {
				// The task reuses or opens the socket and writes the frame. On failure it either
				// gives up TCP or queues a retry, and the finally block decides whether the same
				// bytes go by MQTT.
				Socket sock = null;
				OutputStream out = null;
				InputStream input = null;
				String index = controllBean.getId();
				// A missing or null map entry gives a fresh Links with both flags false. That link
				// is stored in socketHashMap only after a successful connect and first write.
				Links link = socketHashMap.get(index);
				if (link != null) {
					sock = link.getSock();
					out = link.getOut();
					input = link.getInput();
				} else {
					link = new Links();
					link.setId(index);
					link.setInputStart(false);
					link.setHeartBeatStart(false);
				}
				try {
					if (controllBean.isWifiDirect()) {
						iLog.d(TAG, "Already isWifiDirect:"
								+ controllBean.isWifiDirect() + " retryCount:"
								+ retryCount + " ip:" + controllBean.getIp());
						// Reuse needs the socket and both streams. The return still runs the
						// finally block, which skips MQTT because sock and out are set.
						if (sock != null && out != null && input != null) {
							out.write(realByte);
							out.flush();
							iLog.d(TAG, "Already set tcp link:"
									+ controllBean.isWifiDirect()
									+ " retryCount:" + retryCount + " ip:"
									+ controllBean.getIp());
							return;
						} else {
							// A reachability probe with a 500 ms timeout. An unreachable gateway
							// flips the bean to not wifi-direct, so the finally block sends by
							// MQTT instead.
							boolean status = InetAddress.getByName(
									controllBean.getIp()).isReachable(500);

							iLog.d(TAG, "first to set tcp link:"
									+ controllBean.isWifiDirect()
									+ " retryCount:" + retryCount + " ip:"
									+ controllBean.getIp() + " status:"
									+ status);
							if (status) {
								SocketAddress remoteAddr = new InetSocketAddress(
										controllBean.getIp(), Constants.TCP_CLIENT_PORT);
								// Create your socket
								sock = new Socket();
								link.setSock(sock);
								sock.setTcpNoDelay(true);
								// A zero read timeout makes the reader thread block indefinitely;
								// connect is also called without a timeout.
								sock.setSoTimeout(0);
								sock.setReuseAddress(true);
								sock.setKeepAlive(true);
								sock.connect(remoteAddr);

								input = sock.getInputStream();
								out = sock.getOutputStream();
								link.setInput(input);
								link.setOut(out);
								out.write(realByte);
								out.flush();
								// The reader is started before the link is stored, and only once
								// per link because of the isInputStart flag.
								if (link.isInputStart() == false) {
									startInputServer(link);
								}
								socketHashMap.put(index, link);
							} else {
								controllBean.setWifiDirect(false);
							}
						}

					} else {
						iLog.d(TAG, "Already isWifiDirect else "
								+ controllBean.isWifiDirect() + " retryCount:"
								+ retryCount + " ip:" + controllBean.getIp());
					}
				} catch (Exception e) {
					iLog.w(TAG, "Exception:" + controllBean.getId() + " "
							+ e.getMessage() + " retryCount:" + retryCount, e);
					// Any failure discards the link, which also clears its flags so that its
					// reader and heartbeat loops stop.
					closeStreamSocket(link);
					socketHashMap.remove(index);
					// A timeout or unknown host gives up TCP at once. Other errors requeue the
					// same hex message through sendRealMsg, which re-encrypts it and submits a new
					// task, until retryCount reaches MAX_RETRY_COUNT. For example, a failure at
					// retryCount 10 sets wifi-direct false, and this task's finally block then
					// sends by MQTT if out or sock is still null.
					if (e instanceof SocketTimeoutException
							|| e instanceof UnknownHostException) {
						controllBean.setWifiDirect(false);
					} else if (retryCount < MAX_RETRY_COUNT
							&& controllBean.isWifiDirect()) {
						sendRealMsg(realMsg, controllBean, retryCount + 1);
					} else {
						controllBean.setWifiDirect(false);
					}
				} finally {
					// no direct tcp link: fall back to mqtt
					if ((out == null || sock == null)
							&& !controllBean.isWifiDirect()) {
						iLog.d(TAG, "tcp disconnected, path:mqtt:" + retryCount
								+ " wifiDirect:" + controllBean.isWifiDirect());
						iLog.d(TAG,
								"TCP disconnected,  will send cmd by mqtt,show topic:"
										+ controllBean.getTopic());
						// Sends the same encrypted bytes to the bean's topic, with
						// ControllApp.uuidTopic as the second argument.
						MqttService.send(controllBean.getTopic(),
								ControllApp.uuidTopic,
								realByte,
								context, 2);
					} else {
						iLog.d(TAG, "Already isWifiDirect finally "
								+ controllBean.isWifiDirect() + " retryCount:"
								+ retryCount + " ip:" + controllBean.getIp());
					}
				}
			}

		});

	}

	/**
	 * Does a synchronized check-and-set on isInputStart so that a link gets only one reader
	 * thread. The flag is later cleared by end of stream, an IOException or closeStreamSocket, and
	 * that ends the loop.
	 */
	public synchronized void startInputServer(final Links link) {
		iLog.d(TAG, "input start:" + link.getId());
		if (link.isInputStart() == false) {
			link.setInputStart(true);
		} else {
			return;
		}
		new Thread() {
			public void run() {
				iLog.d(TAG, "input start:" + link.getId());
				InputStream input = link.getInput();
				iLog.d(TAG, "input start:" + link.getId());
				if (input != null) {
					byte[] buffer = new byte[2048];
					// The key is selected as in sendRealMsg but only once, when the thread starts.
					// A later change of isSynchronizeKey, such as one made by a 0200 reply,
					// affects only readers started afterwards.
					byte[] realkey = TcpManager.getAesKey();

					// AES key changed: the old key is used until the new one is synchronized
					if (ControllApp.isEnableSynchronizeKey) {
						String aes_key_old = "<LEGACY_AES_KEY_HEX>";
						byte[] keys = CommonUtil.hexStringToByte(aes_key_old);
						if (ControllApp.isSynchronizeKey == false) {
							// first sync aes key.
							realkey = new byte[32];
							for (int i = 0; i < realkey.length; i++) {
								realkey[i] = 0;
							}
							for (int i = 0; i < keys.length; i++) {
								realkey[i] = (byte) (keys[i] % 32);
							}
						} else {
							// After synchronizing AES KEY is finished, we use
							// new
							// aes key as password.
							realkey = TcpManager.getAesKey();
						}
					}
					iLog.d(TAG, "input start:" + link.getId());
					// Without a 32-byte key, for example when AES_KEY is empty and synchronisation
					// is disabled, the thread ends at once while the link keeps isInputStart true.
					if (realkey != null && realkey.length == 32) {
						while (link.isInputStart()) {
							try {
								iLog.d(TAG, "input wait to read");
								// Each read of up to 2048 bytes is decrypted as one whole frame,
								// whatever the actual frame boundaries in the stream are.
								int bytes = input.read(buffer);
								if (bytes < 0) {
									// connection closed by the peer
									link.setInputStart(false);
									input.close();
									break;
								}
								byte[] results = ControllApp.helloJNI
										.aesDecodeByte(buffer, realkey, bytes,
												32);
								// A failed decrypt (null) is skipped and the loop keeps reading.
								if (results != null) {
									String line = CommonUtil.bytesToHexString(
											results, results.length);
									decodeReturnMsg(line, link);
								}

							} catch (IOException e) {
								iLog.w(TAG, "excedption:" ,e);
								link.setInputStart(false);
								try {
									input.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
				iLog.d(TAG, "input end:" + link.getId());
			};
		}.start();
	}

	// a gateway frame that came over mqtt: from the first gateway not on the LAN (else the first)
	public void decodeMqttMsg(byte[] payload) {
		// Always uses getAesKey, never the old key, whatever the synchronisation state. With an
		// empty controllBeanMap the link id stays null.
		byte[] results = ControllApp.helloJNI.aesDecodeByte(payload, getAesKey(), payload.length, 32);
		// This Links carries only an id and has no socket, so a 1004 reply just clears its flags,
		// while a 1000 reply can start a heartbeat on this object.
		Links link = new Links();
		for (ControllBean bean : ControllApp.controllBeanMap.values()) {
			if (link.getId() == null || !bean.isWifiDirect()) {
				link.setId(bean.getId());
			}
			if (!bean.isWifiDirect()) {
				break;
			}
		}
		if (results != null) {
			decodeReturnMsg(CommonUtil.bytesToHexString(results, results.length), link);
		}
	}

	/**
	 * Parses a decrypted frame held as hex. Lines without TCP_CMD_HEADER are ignored, and any
	 * exception from short or malformed input is caught and logged at the end.
	 */
	private void decodeReturnMsg(String line, Links link) {
		try {
			Intent intent = null;
			iLog.d(TAG, "decodeReturnMsg:" + line);
			if (line.startsWith(Constants.TCP_CMD_HEADER)) {
				// Offsets after a header of length H mirror createSendMsg: H..H+4 are the two
				// length bytes, H+10..H+12 the control byte, H+12..H+14 the transaction id, and
				// H+16 onward the command type and command. The last byte is cut off.
				String control = line.substring(Constants.TCP_CMD_HEADER.length() + 10,
						Constants.TCP_CMD_HEADER.length() + 12);
				String highTransId = line.substring(
						Constants.TCP_CMD_HEADER.length() + 12,
						Constants.TCP_CMD_HEADER.length() + 14);
				// After cmdType (2 characters) and cmd (4 characters) are removed, the rest starts
				// with node type (2) and node address (16), which is why each branch reads its
				// data from index 18.
				line = line
						.substring(Constants.TCP_CMD_HEADER.length() + 4 + 12,
								line.length() - 2);
				String cmdType = line.substring(0, 2);
				String cmd = line.substring(2, 6);
				line = line.substring(6);

				// The control byte splits into a packet count and a packet number once its two
				// lowest bits are dropped. For example, if the helper yields 8 digits, control
				// "29" gives 00101001, then 001010, so low "010" is 2 and high "001" is 1.
				String binary = CommonUtil.hexString2binaryString(control);
				binary = binary.substring(0, (binary.length() - 2));

				String transIdLow = binary.substring(binary.length() - 3,
						binary.length());
				String transIdhigh = binary.substring(0, binary.length() - 3);
				int high = CommonUtil.binaryString2Integer(transIdhigh);
				int low = CommonUtil.binaryString2Integer(transIdLow);
				iLog.d(TAG, "control:" + control + " low:" + transIdLow
						+ " high:" + transIdhigh + " binary:" + binary);
				iLog.d(TAG, "cmdType:" + cmdType + " cmd:" + cmd + " control:"
						+ control + " line:" + line + " highTransId:"
						+ highTransId);
				iLog.d("qc_trace", "cmdType:" + cmdType + " cmd:" + cmd
						+ " control:" + control + " line:" + line
						+ " highTransId:" + highTransId);

				// Each handled reply below is sent as a "BROADCAST_KEY" broadcast with the extras
				// jobID (the command), cmdType and data (the text after index 18). The exception
				// is 0200, which only updates state.
				if ("01".equals(cmdType)) {
					if ("0200".equals(cmd)) {
						// Status "01" switches sendRealMsg, and any reader started later, from the
						// old key to getAesKey.
						String registerStaus = line.substring(18);
						if(registerStaus.equals("01")){
							ControllApp.isSynchronizeKey = true;
						}
					}
					if ("0100".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "defend on status:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "0100");
						intent.putExtra("data", line);
						intent.putExtra("cmdType", "01");
						context.sendBroadcast(intent);
					} else if ("0002".equals(cmd)) {
						// Node list reply. A non-empty list is parsed into plugBeanMap and then
						// announced with empty data.
						String payload = line.substring(18);
						boolean notify = false;
						if (!TextUtils.isEmpty(payload)) {
							// the node list may be split over several packets:
							// high is the packet count, low the packet number
							if (high > 0) {
								if (low == 1) {
									payLoadMap.clear();
									payLoadMap.put(low, payload);
								} else if (low == high) {
									payLoadMap.put(low, payload);
									String result = "";
									for (int i = 0; i < high; i++) {
										result = result + payLoadMap.get(i + 1);
									}
									splitDeviceAddtoMap(result, link, highTransId);
									notify = true;
								} else {
									payLoadMap.put(low, payload);
								}
							} else {
								splitDeviceAddtoMap(payload, link, highTransId);
								notify = true;
							}
						}
						if (notify) {
							intent = new Intent("BROADCAST_KEY");
							intent.putExtra("jobID", "0002");
							intent.putExtra("data", "");
							intent.putExtra("cmdType", "01");
							context.sendBroadcast(intent);
						}
					} else if ("0005".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "defend on status:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "0005");
						intent.putExtra("data", line);
						intent.putExtra("cmdType", "01");
						context.sendBroadcast(intent);
					} else if ("0006".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "defend off status:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "0006");
						intent.putExtra("cmdType", "01");
						intent.putExtra("data", line);
						context.sendBroadcast(intent);
					} else if ("0001".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "add device status:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "0001");
						intent.putExtra("cmdType", "01");
						intent.putExtra("data", line);
						context.sendBroadcast(intent);
					}
				} else if ("02".equals(cmdType)) {
					if ("0006".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "add device  on_off status:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "0006");
						intent.putExtra("cmdType", "02");
						intent.putExtra("data", line);
						context.sendBroadcast(intent);
					}
				} else if ("03".equals(cmdType)) {
					iLog.d("qc_trace", "***********Constants.TCP_CMD_WIFI.equals(cmdType) ");
					if ("1000".equals(cmd)) {
						// The registration reply carries text: two characters of transaction id,
						// then the gateway id. That id must equal this link's id for the reply to
						// be accepted.
						String line1 = CommonUtil.decodeHexToString(line
								.substring(18));
						String transId = line1.substring(0, 2);
						Log.d(TAG, "transId:" + transId + " line:" + line1);
						String id = line1.substring(2);
						if (link.getId().equals(id)) {
							ControllBean bean = ControllApp.controllBeanMap
									.get(id);
							// createSendMsg puts this stored transaction id into every later
							// frame, and the heartbeat also uses it as its payload.
							bean.setTransId(transId);
							iLog.d("qc_trace", "***********link.isHeartBeatStart: "
									+ link.isHeartBeatStart);
							// The first registration on a link sends one query chosen by the id.
							// An "ff" prefix, or U/C with 'G' at index 4, asks 01/0002, whose
							// reply fills the plug map. An "fe" prefix, or U/C with 'W', asks
							// 03/1007. Other ids send nothing, and a U/C id shorter than five
							// characters throws and is caught before any heartbeat starts.
							if (link.isHeartBeatStart == false) {
								if (id.startsWith("ff")) {
									TcpManager.getInstance(context).sendToServer(
											"01",
											"0002", "00",
											"0000000000000000", null, bean);
								} else if (id.startsWith("fe")) {
									TcpManager.getInstance(context).sendToServer(
											"03",
											"1007",
											"00", "0000000000000000", null,
											bean);
								} else if (id.startsWith("U")
										|| id.startsWith("C")) {
									if (id.toCharArray()[4] == 'W') {
										TcpManager.getInstance(context).sendToServer(
												"03",
												"1007",
												"00", "0000000000000000", null,
												bean);
									} else if (id.toCharArray()[4] == 'G') {
										TcpManager.getInstance(context).sendToServer(
												"01",
												"0002",
												"00", "0000000000000000", null,
												bean);
									}
								}
								iLog.d("qc_trace", "***********call startHeartBeat");
								startHeartBeat(link);
							}

						}
					} else if ("3004".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "timer info on device:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "3004");
						intent.putExtra("data", line);
						intent.putExtra("cmdType", "03");
						context.sendBroadcast(intent);
					} else if ("1005".equals(cmd)) {
						line = line.substring(18);
						iLog.d(TAG, "version info:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "1005");
						intent.putExtra("data", line);
						intent.putExtra("cmdType", "03");
						context.sendBroadcast(intent);
					} else if ("1004".equals(cmd)) {
						// Closes the streams and clears the flags but leaves the entry in
						// socketHashMap. The next send therefore writes to a closed stream, takes
						// the exception path, removes the entry and reconnects by retry.
						closeStreamSocket(link);
						line = line.substring(18);
						iLog.d(TAG, "version info:" + line);
						intent = new Intent("BROADCAST_KEY");
						intent.putExtra("jobID", "1004");
						intent.putExtra("data", line);
						intent.putExtra("cmdType", "03");
						context.sendBroadcast(intent);
					}
				}
				if ("1000".equals(cmd)) {
					iLog.d("qc_trace", "***********find TCP_CMD_WIFI_REGISTER");
				}
			}
		} catch (Exception e) {
			iLog.w(TAG, "Exception decode string failed:" ,e);
		}
	}

	/**
	 * Each device record is 24 hex characters: 16 for the address, 2 for the type (hex), 2 for the
	 * status (parsed as decimal, so a digit A–F throws, which decodeReturnMsg catches) and 4 for a
	 * payload that is only logged. For example, 48 characters give size 2, with the second record
	 * at offsets 24..48; a trailing partial record is ignored.
	 */
	private void splitDeviceAddtoMap(String line, Links link, String highTransId) {
		int size = line.length() / 24;
		Iterator<Entry<String, ControllBean>> iter = ControllApp.controllBeanMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, ControllBean> entry = iter.next();
			ControllBean val = entry.getValue();
			if (val.getTransId().equals(highTransId)) {
				val.getId();
			}
		}
		for (int i = 0; i < size; i++) {
			int offset = i * 24;
			String addr = line.substring(offset + 0, offset + 16);
			String devType = line.substring(offset + 16, offset + 18);
			String devStatus = line.substring(offset + 18, offset + 20);
			String payload = line.substring(offset + 20, offset + 24);
			int iDevType = Integer.parseInt(devType, 16);
			iLog.d(TAG, "hex devType:" + devType + ", iDevType:" + iDevType);
			PlugBean plugBean = ControllApp.plugBeanMap.get(addr);
			// A new device is named from its type's string resource plus its 1-based position in
			// this list. An existing one keeps its name but gets its type, status and gateway id
			// overwritten.
			if (plugBean == null) {
				plugBean = new PlugBean();
				plugBean.setName(context
						.getString(CommonUtil.getDeviceNameByType(iDevType))
						+ (i + 1));
			}

			plugBean.setAddress(addr);
			plugBean.setId(link.getId());
			plugBean.setDeviceType(Integer.parseInt(devType, 16));
			plugBean.setStatus(Integer.parseInt(devStatus));
			plugBean.setServerReturned(true);
			ControllApp.plugBeanMap.put(addr, plugBean);
			iLog.d(TAG, "addr:" + addr + " devType:" + devType + " devStatus:"
					+ devStatus + " payload:" + payload);
		}
		// The whole map is saved once after all records, even when the list held no complete
		// record.
		CommonUtil.savePlugBeanMap(ControllApp.plugBeanMap);
		iLog.d(TAG, "size:" + size + " line:" + line);
	}

	/**
	 * Guarded by a flag so that one heartbeat thread runs per link. It sends 03/1002 every 60 s
	 * with the bean's transaction id as payload through sendToServer, so TCP or MQTT is chosen as
	 * in sendRealMsg. It stops only after closeStreamSocket clears the flag.
	 */
	private void startHeartBeat(final Links link) {
		if (link != null && link.isHeartBeatStart() == false) {
			link.setHeartBeatStart(true);
			new Thread() {
				public void run() {
					iLog.d(TAG, "startHeartBeat:" + link.getId());
					while (link.isHeartBeatStart()) {
						iLog.d("qc_trace", "link.getID() is:");
						iLog.d("qc_trace", link.getId());
						// The bean is looked up on every round, so a removed bean only skips sends
						// while the loop continues.
						ControllBean bean = ControllApp.controllBeanMap
								.get(link.getId());
						if (bean != null) {
							TcpManager.getInstance(context).sendToServer(
									"03",
									"1002", "00",
									"0000000000000000", bean.getTransId(),
									bean);
							iLog.d("qc_trace", "hearbeat sending beat now 1...");
						}
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							iLog.w(TAG, "InterruptedException", e);
						}
					}
					iLog.d(TAG, "HeartBeat end:" + link.getId());
				};

			}.start();
		}
	}

	/**
	 * Builds the 32-byte key by reducing each character of AES_KEY modulo 32 into a zero-filled
	 * buffer; for example 'A' (65) becomes 1. An AES_KEY longer than 32 characters throws
	 * ArrayIndexOutOfBoundsException, and an empty one gives null.
	 */
	public static byte[] getAesKey() {
		byte[] realkey = new byte[32];
		for (int i = 0; i < realkey.length; i++) {
			realkey[i] = 0;
		}
		for (int i = 0; i < ControllApp.AES_KEY.length(); i++) {
			realkey[i] = (byte) (ControllApp.AES_KEY.charAt(i) % 32);
		}
		if (TextUtils.isEmpty(ControllApp.AES_KEY)) {
			realkey = null;
		}

		return realkey;
	}

	/**
	 * Wraps the body in the header, two length bytes and a trailing "00" byte, then runs
	 * CommonUtil.checkSum over the bytes. A null bean returns "".
	 */
	public static String getRealHexCMD(String cmdType, String cmd,
			String nodeType, String nodeAddr, String payload,
			ControllBean controllBean) {
		String realMsg = "";
		if (controllBean == null) {
			return realMsg;
		}

		String msg = TcpManager
				.createSendMsg(cmdType, cmd, nodeType, nodeAddr, payload,
						controllBean.getTransId());
		// Example: a heartbeat body with a two-character transaction id is 38 hex characters, or
		// 19 bytes, so len is 22, headlen 0 and headlen1 22. A 600-character body gives len 303,
		// headlen 1 and headlen1 48.
		int len = msg.length() / 2 + 3;
		int headlen = len / 255;
		int headlen1 = len % 255;

		String realstr = Constants.TCP_CMD_HEADER + ColorUtil.toHex_8(headlen)
				+ ColorUtil.toHex_8(headlen1) + msg + "00";
		byte[] tempByte = CommonUtil.checkSum(CommonUtil
				.hexStringToByte(realstr));
		realMsg = CommonUtil.bytesToHexString(tempByte, tempByte.length);
		return realMsg;
	}

	/**
	 * Accepts a null link or null parts. Both flags are cleared first so the reader and heartbeat
	 * loops exit, then output, socket and input are closed separately so one failure does not skip
	 * the rest. The link is not removed from socketHashMap.
	 */
	public void closeStreamSocket(Links link) {
		Socket sock = null;
		OutputStream out = null;
		InputStream input = null;
		if (link != null) {
			sock = link.getSock();
			out = link.getOut();
			input = link.getInput();
			link.setHeartBeatStart(false);
			link.setInputStart(false);
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes every link, including the null entries seeded by getInstance, then empties the map.
	 * Because the singleton already exists, later getInstance calls do not reseed it.
	 */
	public void releaseResources() {
		Iterator<Entry<String, Links>> iter = socketHashMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Entry<String, Links> entry = iter.next();
			Links val = entry.getValue();
			closeStreamSocket(val);
		}
		socketHashMap.clear();
	}

	/**
	 * Holds the connection state for one gateway, keyed by bean id: the socket, its streams, and
	 * the flags that guard starting a reader or heartbeat thread and tell those threads to stop.
	 */
	class Links {
		private String id;

		private Socket sock = null;
		private OutputStream out = null;
		private InputStream input = null;
		private boolean isInputStart = false;
		private boolean isHeartBeatStart = false;

		public Socket getSock() {
			return sock;
		}

		public void setSock(Socket sock) {
			this.sock = sock;
		}

		public OutputStream getOut() {
			return out;
		}

		public void setOut(OutputStream out) {
			this.out = out;
		}

		public InputStream getInput() {
			return input;
		}

		public void setInput(InputStream input) {
			this.input = input;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public boolean isInputStart() {
			return isInputStart;
		}

		public void setInputStart(boolean isInputStart) {
			this.isInputStart = isInputStart;
		}

		public boolean isHeartBeatStart() {
			return isHeartBeatStart;
		}

		public void setHeartBeatStart(boolean isHeartBeatStart) {
			this.isHeartBeatStart = isHeartBeatStart;
		}
	}
}
