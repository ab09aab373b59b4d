/*
 * Calls /broker/health with an empty body and no token, and expects node type BROKER and the IP
 * that NetworkUtil.getLocalServerIp() returns.
 */
package com.garvolio.manager;

import static org.junit.Assert.assertEquals;

import com.garvolio.BrokerTestSupport;
import com.garvolio.common.network.NetworkUtil;

import java.util.Map;

import org.junit.Test;

public class HealthControlTest extends BrokerTestSupport {

	@Test
	public void brokerHealthAnswersNodeTypeAndIpWithoutToken() {
		Map<String, Object> health = post("/broker/health", map(), null);

		assertEquals("BROKER", health.get("nodeType"));
		assertEquals(NetworkUtil.getLocalServerIp(), health.get("nodeIp"));
	}
}
