/*
 * Integration tests of the agent channel and node health. Each test builds its state through the
 * HTTP helpers or through direct JDBC and repository writes. It then checks the answer's
 * resultCode and the resulting Redis health entries or desktop rows. report posts a health report
 * for a node name, health reads that node's entry from the AGENT_HEALTH hash, and desktopState
 * reads the desktop row.
 */
package com.garvolio.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvolio.BrokerTestSupport;
import com.garvolio.broker.agent.repository.AgentHealthRepository;
import com.garvolio.broker.health.service.NodeHealthService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The agent channel and node health, through the real controllers, Redis, MariaDB and the node
 * stand-in.
 */
public class AgentChannelTest extends BrokerTestSupport {

	/**
	 * Node names take the form tenant:<tenant>_pool:<pool>_desktop:<instance>. This one is desktop
	 * 1 in pool 1, and SHARED is desktop 2 in pool 2.
	 */
	private static final String DEDICATED = "tenant:t01_pool:1_desktop:inst-ded-1";
	private static final String SHARED = "tenant:t01_pool:2_desktop:inst-shr-1";

	@Autowired
	private NodeHealthService nodeHealthService;

	@Autowired
	private AgentHealthRepository agentHealthRepository;

	private Map<String, Object> report(String nodeName, boolean sessionConnected, String token) {
		// A disconnected report sends an empty client address, matching what the stored entry
		// holds after the agent reports no session.
		return post("/agent/health", map("requestNodeName", nodeName, "requestNodeData", map("sessionConnected", sessionConnected,
				"sessionClientIP", sessionConnected ? "10.0.0.5" : "", "userId", "user01", "agentState", "0")), token);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> health(String nodeName) {
		// Null when the node has no entry, since the hash is cleared before each test.
		return (Map<String, Object>) redisMapTemplate.opsForHash().get("AGENT_HEALTH", nodeName);
	}

	private String desktopState(int desktopId) {
		return jdbc.queryForObject("SELECT desktop_current_state FROM desktop WHERE desktop_id = ?", String.class, desktopId);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void initializeIssuesTokenAndPushesItToTheAgent() {
		// No token is sent, because initialize is the call that issues one.
		Map<String, Object> result = post("/agent/control/initialize", map("requestNodeName", DEDICATED,
				"requestNodeData", map("ipAddress", "127.0.0.1")), null);

		assertEquals("0", result.get("resultCode"));
		Map<String, Object> pushed = (Map<String, Object>) data(result).get("requestNodeData");
		assertNotNull(((Map<String, Object>) pushed.get("tokenInfo")).get("token"));
		assertEquals(DEDICATED, ((Map<String, Object>) pushed.get("nodeInfo")).get("nodeName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void healthReportStoresThenUpdatesTheDesktopHealth() {
		String token = token();

		Map<String, Object> first = report(DEDICATED, true, token);
		assertEquals("0", first.get("resultCode"));
		assertNotNull(((Map<String, Object>) data(first).get("tokenInfo")).get("token"));
		assertEquals("10.0.0.5", health(DEDICATED).get("sessionClientIP"));
		assertEquals("N/A", health(DEDICATED).get("status"));

		post("/agent/health", map("requestNodeName", DEDICATED, "requestNodeData", map("sessionConnected", true,
				"sessionClientIP", "10.0.0.6", "userId", "user01", "agentState", "0")), token);
		assertEquals("10.0.0.6", health(DEDICATED).get("sessionClientIP"));
		assertEquals("N/A", health(DEDICATED).get("status"));

		// an instance id may hold "_"
		jdbc.update("UPDATE desktop SET instance_id = 'inst_ded_1' WHERE desktop_id = 1");
		assertEquals("0", report("tenant:t01_pool:1_desktop:inst_ded_1", true, token).get("resultCode"));
	}

	@Test
	public void healthListsOfATenantOrPoolHoldOnlyTheirOwn() {
		// Tenant t1 sits beside t10, and pool 3 beside pool 30. A prefix match would also take
		// t10's entry and pool 30's entry, so the expected 2 and 1 show exact matching.
		agentHealthRepository.saveHealth("t1", 3, "i1", map("desktopId", 1));
		agentHealthRepository.saveHealth("t10", 3, "i2", map("desktopId", 2));
		agentHealthRepository.saveHealth("t1", 30, "i3", map("desktopId", 3));

		assertEquals(2, agentHealthRepository.findHealthListByTenantId("t1").size());
		assertEquals(1, agentHealthRepository.findHealthListByTenantIdWithPoolId("t1", 3).size());
	}

	@Test
	public void healthReportWithoutTokenOrForUnknownDesktopFails() {
		// No token gives B0001004; a valid token for an instance that no desktop has gives
		// B0011001.
		assertEquals("B0001004", report(DEDICATED, true, null).get("resultCode"));
		assertEquals("B0011001", report("tenant:t01_pool:1_desktop:no-such", true, token()).get("resultCode"));
	}

	@Test
	public void sessionEndOnConnectedDesktopSetsItReadyAndReleasesSharedOne() {
		String token = token();
		jdbc.update("UPDATE desktop SET desktop_current_state = 'CONNECTED' WHERE desktop_id IN (1, 2)");
		// Desktop 1 keeps its fixture assignment; desktop 2 gets one here, so the session end has
		// a shared assignment to release.
		jdbc.update("INSERT INTO desktop_user (desktop_id, user_id, pool_id) VALUES (2, 'user01', 2)");
		// The connected reports come first, so each report below ends a connected session.
		report(DEDICATED, true, token);
		report(SHARED, true, token);

		report(DEDICATED, false, token);
		report(SHARED, false, token);

		assertEquals("READY", desktopState(1));
		assertEquals("READY", desktopState(2));
		// The dedicated assignment survives the session end; only the shared one is deleted.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM desktop_user WHERE desktop_id = 1", Integer.class));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM desktop_user WHERE desktop_id = 2", Integer.class));
		assertFalse((Boolean) health(DEDICATED).get("sessionConnected"));
	}

	@Test
	public void healthControlAsksTheAgentAndStoresItsAnswer() {
		report(DEDICATED, true, token());

		// The body is not wrapped in requestNodeData and carries no token. The agent's answer
		// reports no session, so it replaces the entry written by the connected report above.
		Map<String, Object> result = post("/agent/control/health", map("requestNodeName", DEDICATED, "ipAddress", "127.0.0.1"), null);

		assertEquals("0", result.get("resultCode"));
		assertFalse((Boolean) health(DEDICATED).get("sessionConnected"));
		assertEquals("", health(DEDICATED).get("sessionClientIP"));
	}

	@Test
	public void clearSessionSetsDesktopReadyAndClearsHealth() {
		jdbc.update("UPDATE desktop SET desktop_current_state = 'CONNECTED' WHERE desktop_id = 1");
		report(DEDICATED, true, token());

		// userId travels base64-encoded, as in the client calls.
		Map<String, Object> result = post("/agent/control/clearSession", node("tenantId", "t01", "poolId", "1", "desktopId", 1,
				"instanceId", "inst-ded-1", "userId", b64("user01")), null);

		assertEquals("0", result.get("resultCode"));
		assertEquals("READY", desktopState(1));
		assertFalse((Boolean) health(DEDICATED).get("sessionConnected"));
		// An instance id that no desktop has gives B0013001.
		assertEquals("B0013001", post("/agent/control/clearSession", node("tenantId", "t01", "poolId", "1", "desktopId", 1,
				"instanceId", "no-such", "userId", b64("user01")), null).get("resultCode"));

		// a desktop with no reported health is cleared too
		redisMapTemplate.delete("AGENT_HEALTH");
		jdbc.update("UPDATE desktop SET desktop_current_state = 'CONNECTED' WHERE desktop_id = 1");
		assertEquals("0", post("/agent/control/clearSession", node("tenantId", "t01", "poolId", "1", "desktopId", 1,
				"instanceId", "inst-ded-1", "userId", b64("user01")), null).get("resultCode"));
		assertEquals("READY", desktopState(1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reregistrationIssuesNewToken() {
		Map<String, Object> result = post("/agent/reregistration", map("requestNodeName", DEDICATED), null);

		assertEquals("0", result.get("resultCode"));
		assertNotNull(((Map<String, Object>) data(result).get("tokenInfo")).get("token"));
	}

	@Test
	public void domainJoinPassesEncodedAdminToTheAgent() {
		// The answer echoes the domain name and the admin id in plain text.
		Map<String, Object> result = post("/agent/control/domainJoin", node("ipAddress", "127.0.0.1", "domainName", "corp.example",
				"domainAdminId", "admin", "domainAdminPW", "secret"), null);

		assertEquals("0", result.get("resultCode"));
		assertEquals("corp.example", data(result).get("domainName"));
		assertEquals("admin", data(result).get("domainAdminId"));
	}

	@Test
	public void integrityAsksTheAgent() {
		Map<String, Object> result = post("/agent/integrity", map("ipAddress", "127.0.0.1"), null);

		assertEquals("0", result.get("resultCode"));
		assertNotNull(data(result).get("integrityData"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nodeHealthReportsAndTheBrokersOwnAreListed() {
		// unknownField is dropped by NodeHealth's ignoreUnknown setting instead of failing the
		// bind.
		Map<String, Object> saved = post("/health/report", map("nodeType", "HCVKM", "nodeName", "manager", "nodeIp", "127.0.0.1",
				"nodeVersion", "1.0", "nodeState", "OK", "lastCheckDt", 1, "unknownField", "ignored"), null);
		assertEquals("0", saved.get("resultCode"));

		// Calls the service's method by name through reflection, so the broker's own HCVKB entry
		// is written before the list is read.
		ReflectionTestUtils.invokeMethod(nodeHealthService, "setNodeHealthOfHCVKB");

		List<Map<String, Object>> nodes = (List<Map<String, Object>>) getArray("/health/getNodeHealthList");
		// Exactly two entries: the manager posted above and the broker's own, since clearRedis
		// emptied NODE_HEALTH first.
		assertEquals(2, nodes.size());
		assertTrue(nodes.toString(), nodes.toString().contains("nodeName=manager") && nodes.toString().contains("nodeType=HCVKB"));
	}
}
