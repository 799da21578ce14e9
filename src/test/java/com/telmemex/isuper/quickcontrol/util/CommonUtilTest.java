package com.telmemex.isuper.quickcontrol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.bean.PlugBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The frame, hex/binary and persistence rules of CommonUtil, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilTest {
	/**
	 * A 25-byte frame whose last byte already holds the right checksum.
	 */
	private static final String DISCOVERY = "DEADBEEF00150100000100000310030100000000000000009A";

	@Before
	public void setUp() {
		// Constants.dataPath is read off ControllApp.context; a plain Application keeps
		// ControllApp.onCreate (service, Wi-Fi, database) out of these tests.
		ControllApp.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void checkSumKeepsDiscoveryFrameAndFixesChangedFrame() {
		byte[] frame = CommonUtil.checkSum(CommonUtil.hexStringToByte(DISCOVERY));
		assertEquals(DISCOVERY, CommonUtil.bytesToHexString(frame, frame.length));

		// the same frame with control byte 0x21 instead of 0x01: the last byte changes by -0x20
		String changed = DISCOVERY.substring(0, 18) + "21" + DISCOVERY.substring(20, 48) + "00";
		frame = CommonUtil.checkSum(CommonUtil.hexStringToByte(changed));
		// 0x9A minus 0x20 gives 0x7A.
		assertEquals("7A", CommonUtil.bytesToHexString(frame, frame.length).substring(48));
		int sum = 0;
		for (byte b : frame) {
			// & 0xFF counts bytes over 0x7F as 128 to 255, not as negatives.
			sum += b & 0xFF;
		}
		// The checksum byte makes the unsigned byte sum a multiple of 256.
		assertEquals(0, sum % 256);
	}

	@Test
	public void hexTextHelpers() {
		// Lower-case input is taken; the output is upper case.
		byte[] bytes = CommonUtil.hexStringToByte("00ff7A");
		assertEquals("00FF7A", CommonUtil.bytesToHexString(bytes, 3));
		assertEquals("00FF", CommonUtil.bytesToHexString(bytes, 2));
		// the gateway's 1000 answer: hex text of transId + id, as formatUUIDAddress writes it
		String answer = CommonUtil.formatUUIDAddress("05fe0001");
		// Each character becomes its ASCII code in hex: '0' 30, '5' 35, 'f' 66, 'e' 65.
		assertEquals("3035666530303031", answer);
		assertEquals("05fe0001", CommonUtil.decodeHexToString(answer));
		// version "0001000A" -> 1.10, colour bytes, unpadded upper case
		assertEquals(1, CommonUtil.hex2Integer("0001"));
		assertEquals(10, CommonUtil.hex2Integer("000A"));
		assertEquals(255, CommonUtil.hex2Integer("FF"));
		// No zero padding: 10 gives "A", not "0A".
		assertEquals("A", CommonUtil.intToHex(10));
		assertEquals("FF", CommonUtil.intToHex(255));
	}

	@Test
	public void binaryHelpersAsTcpManagerAndTimersCutThem() {
		// control byte 0x54 = 01010100: drop the 2 low bits -> 010101, high 010 = 2, low 101 = 5
		String binary = CommonUtil.hexString2binaryString("54");
		// Padded to 8 bits, so the cuts below take fixed positions.
		assertEquals("01010100", binary);
		binary = binary.substring(0, binary.length() - 2);
		assertEquals(2, CommonUtil.binaryString2Integer(binary.substring(0, binary.length() - 3)));
		assertEquals(5, CommonUtil.binaryString2Integer(binary.substring(binary.length() - 3)));
		// timer repeat byte: 8 bits each way, zero padded
		assertEquals("00000001", CommonUtil.hexString2binaryString("01"));
		assertEquals("01", CommonUtil.binaryString2hexString("00000001"));
		assertEquals("7F", CommonUtil.binaryString2hexString("01111111"));
		assertEquals("0000000011111111", CommonUtil.hexString2binaryString("00FF"));
	}

	@Test
	public void savedPlugsComeBackAndMissingFileGivesEmptyMap() {
		// With the file gone, initDataSource must drop the stale entry, not keep it.
		new File(Constants.PLUG_PATH).delete();
		ControllApp.plugBeanMap.put("stale", new PlugBean());
		CommonUtil.initDataSource();
		assertTrue(ControllApp.plugBeanMap.isEmpty());
		assertTrue(ControllApp.sceneBeanMap.isEmpty());

		PlugBean plug = new PlugBean();
		plug.setAddress("00124B0001020304");
		plug.setName("Lamp 1");
		plug.setDeviceType(Constants.DEVICE_TYPE_LIGHT);
		ControllApp.plugBeanMap.put(plug.getAddress(), plug);
		CommonUtil.savePlugBeanMap(ControllApp.plugBeanMap);
		// The map is cleared, so what comes back was read from the file.
		ControllApp.plugBeanMap.clear();

		CommonUtil.initDataSource();
		assertEquals(1, ControllApp.plugBeanMap.size());
		PlugBean back = ControllApp.plugBeanMap.get("00124B0001020304");
		assertEquals("Lamp 1", back.getName());
		assertEquals(Constants.DEVICE_TYPE_LIGHT, back.getDeviceType());
	}
}
