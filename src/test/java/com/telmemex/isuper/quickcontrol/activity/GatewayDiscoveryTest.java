/*
 * Opens the main screen against the simulated gateway on the LAN and polls until its six nodes are
 * known. It then checks the gateway entry's fields and the order of the frames it received. The
 * waits poll because discovery and the TCP session run apart from the test thread.
 */
package com.telmemex.isuper.quickcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmemex.isuper.quickcontrol.ControllApp;
import com.telmemex.isuper.quickcontrol.StandIns;
import com.telmemex.isuper.quickcontrol.bean.ControllBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayDiscoveryTest {

	/** Job 7: UDP discovery finds the gateway, TCP register 1000, node list 0002, heartbeat 1002. */
	@Test
	public void mainScreenFindsGatewayAndItsNodes() throws Exception {
		StandIns.mainScreen();
		StandIns.waitUntil("the gateway's six nodes", () -> ControllApp.plugBeanMap.size() == 6);
		ControllBean gateway = ControllApp.controllBeanMap.get("ff00a1b2c3d4");
		assertEquals("127.0.0.1", gateway.getIp());
		// True marks the LAN path; CloudControlTest expects false.
		assertTrue(gateway.isWifiDirect());
		assertEquals("01", gateway.getTransId());
		StandIns.waitUntil("a heartbeat", () -> StandIns.gateway.received().stream()
				.anyMatch(f -> f.startsWith("03/1002")));
		// The register frame must be the first one received.
		assertTrue(StandIns.gateway.received().get(0).startsWith("03/1000"));
	}
}
