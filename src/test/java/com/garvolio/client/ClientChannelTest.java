package com.garvolio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvolio.BrokerTestSupport;
import com.garvolio.common.encoding.service.EncodingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The desktop client's calls, through the real controllers, MariaDB, Redis and the stand-ins.
 */
public class ClientChannelTest extends BrokerTestSupport {

	@Autowired
	private EncodingService encodingService;

	private Map<String, Object> login(String userId, String password, String clientIp) {
		// The MAC is fixed, so a user_access row naming another MAC refuses every login made
		// through this helper.
		return post("/client/login", node("userId", b64(userId), "password", b64(password), "clientIp", clientIp,
				"clientMac", "aa:bb:cc:dd:ee:ff"), null);
	}

	@SuppressWarnings("unchecked")
	private String clientToken() {
		return (String) ((Map<String, Object>) data(login("user01", "Passw0rd!", "10.0.0.5")).get("tokenInfo")).get("token");
	}

	private Map<String, Object> connect(String userId, int poolId, String accessDiv, String instanceId, String token) {
		// desktopId is sent empty; for shared pools the instanceId is null, so the broker picks
		// the desktop.
		return post("/client/desktop/instance", node("infoType", "connection", "tenantId", "t01", "poolId", poolId,
				"accessDiv", accessDiv, "desktopId", "", "instanceId", instanceId, "userId", b64(userId),
				"requestProtocol", "SPICE"), token);
	}

	private Map<String, Object> power(String action, String token) {
		// Always desktop inst-ded-1 of pool 1, so both power tests change the same desktop.
		return post("/client/desktop/powerControl", node("tenantId", "t01", "poolId", "1", "instanceId", "inst-ded-1",
				"powerAction", action), token);
	}

	private String desktopState(int desktopId) {
		return jdbc.queryForObject("SELECT desktop_current_state FROM desktop WHERE desktop_id = ?", String.class, desktopId);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginIssuesTokenAndUserInfo() throws Exception {
		Path managerLog = Paths.get("stubs/ManagerStub.log");
		// This byte size is used below as a character offset; the two agree only while the log
		// holds single-byte characters.
		long mark = Files.size(managerLog);
		Map<String, Object> body = node("userId", b64("user01"), "password", b64("Passw0rd!"));
		// a list beside requestNodeData is only logged
		body.put("clientVersions", Arrays.asList("1.0", "1.1"));

		Map<String, Object> result = post("/client/login", body, null);

		assertEquals("0", result.get("resultCode"));
		assertEquals("user01", ((Map<String, Object>) data(result).get("userInfo")).get("userId"));
		assertNotNull(((Map<String, Object>) data(result).get("tokenInfo")).get("token"));
		// the login result goes to the manager's login-result route
		String calls = new String(Files.readAllBytes(managerLog), StandardCharsets.UTF_8).substring((int) mark);
		assertTrue(calls, calls.contains("PUT /broker/tenant/t01/user/user01/login-result "));
	}

	@Test
	public void loginRefusesWrongPasswordAndClientOutsideItsAddresses() {
		// A wrong password and an unknown user give the same B0002001.
		assertEquals("B0002001", login("user01", "wrong", "10.0.0.5").get("resultCode"));
		assertEquals("B0002001", login("nobody", "Passw0rd!", "10.0.0.5").get("resultCode"));
		// user02 may come from 10.0.0.1-10.0.0.100 only, user03 from nowhere; the tests call from 127.0.0.1,
		// whatever address the body claims
		assertEquals("B0002002", login("user02", "Passw0rd!", "10.0.0.100").get("resultCode"));
		assertEquals("B0002002", login("user03", "Passw0rd!", "10.0.0.5").get("resultCode"));
		jdbc.update("UPDATE user_access SET start_ip = '127.0.0.1', end_ip = '127.0.0.100' WHERE user_id = 'user02'");
		assertEquals("0", login("user02", "Passw0rd!", "10.0.0.101").get("resultCode"));
		jdbc.update("UPDATE user_access SET mac = '00:00:00:00:00:01' WHERE user_id = 'user01'");
		// The stored MAC differs from the one the helper sends, so user01 is refused with the same
		// code as an address refusal.
		assertEquals("B0002002", login("user01", "Passw0rd!", "10.0.0.5").get("resultCode"));
	}

	@Test
	public void loginRefusesLockedOutUserFor60Seconds() {
		// Five failures, the last one now, put user01 inside the lock window.
		jdbc.update("UPDATE user SET invalid_login_count = 5, last_invalid_login_at = NOW() WHERE user_id = 'user01'");
		assertEquals("B0002003", login("user01", "Passw0rd!", "10.0.0.5").get("resultCode"));
		// a locked account answers the same to a wrong password, and from outside its addresses
		assertEquals("B0002003", login("user01", "wrong", "10.0.0.5").get("resultCode"));
		jdbc.update("UPDATE user_access SET mac = '00:00:00:00:00:01' WHERE user_id = 'user01'");
		assertEquals("B0002003", login("user01", "Passw0rd!", "10.0.0.5").get("resultCode"));
		// Restored, so the final login below can be refused only by the lock.
		jdbc.update("UPDATE user_access SET mac = NULL WHERE user_id = 'user01'");

		// 61 seconds ago lies just past the 60-second window, so the same login now succeeds.
		jdbc.update("UPDATE user SET last_invalid_login_at = NOW() - INTERVAL 61 SECOND WHERE user_id = 'user01'");
		assertEquals("0", login("user01", "Passw0rd!", "10.0.0.5").get("resultCode"));
	}

	@Test
	public void callsWithoutValidTokenAreRefused() {
		String token = clientToken();
		Map<String, Object> body = node("tenantId", "t01", "userId", b64("user01"));

		assertEquals("B0001004", post("/client/pool", body, null).get("resultCode"));
		// Replacing the last two characters with xx gives B0001002, distinct from the B0001004 for
		// a missing token.
		assertEquals("B0001002", post("/client/pool", body, token.substring(0, token.length() - 2) + "xx").get("resultCode"));
		assertEquals("0", post("/client/pool", body, token).get("resultCode"));
	}

	@Test
	public void logout() {
		assertEquals("0", post("/client/logout", node("userId", b64("user01")), clientToken()).get("resultCode"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void passwordChangeChecksCurrentPassword() {
		String token = clientToken();

		// The current password is sent base64-encoded while newPassword is sent as is; the answer
		// carries userInfo and a new token.
		Map<String, Object> changed = put("/client/password", node("userId", b64("user01"), "password", b64("Passw0rd!"),
				"newPassword", "N3wPassw0rd!"), token);
		assertEquals("0", changed.get("resultCode"));
		assertEquals("user01", ((Map<String, Object>) data(changed).get("userInfo")).get("userId"));
		assertNotNull(((Map<String, Object>) data(changed).get("tokenInfo")).get("token"));

		// The earlier token is still accepted for this second call, and a wrong current password
		// gives B0004001.
		assertEquals("B0004001", put("/client/password", node("userId", b64("user01"), "password", b64("wrong"),
				"newPassword", "N3wPassw0rd!"), token).get("resultCode"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void poolListCombinesDedicatedDesktopStateAndSharedPools() {
		Map<String, Object> result = post("/client/pool", node("tenantId", "t01", "userId", b64("user01")), clientToken());

		List<Map<String, Object>> pools = (List<Map<String, Object>>) data(result).get("poolList");
		// The dedicated pool comes first, with its desktop and two protocols, and the shared pool
		// comes second.
		assertEquals(2, pools.size());
		Map<String, Object> dedicated = (Map<String, Object>) pools.get(0).get("desktop");
		assertEquals("inst-ded-1", dedicated.get("instanceId"));
		assertEquals(2, ((List<?>) dedicated.get("protocol")).size());
		assertEquals("SHARED", pools.get(1).get("accessDiv"));
		assertNotNull(data(result).get("tokenInfo"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dedicatedDesktopInfoAndConnection() {
		String token = clientToken();

		Map<String, Object> info = post("/client/desktop/instance", node("infoType", "info", "tenantId", "t01", "poolId", 1,
				"accessDiv", "DEDICATED", "desktopId", 1, "instanceId", "inst-ded-1", "userId", b64("user01"), "protocol", "RDP"), token);
		assertEquals("0", info.get("resultCode"));
		// An info request leaves the desktop READY; only the connection below sets it CONNECTED.
		assertEquals("READY", desktopState(1));

		Map<String, Object> connection = connect("user01", 1, "DEDICATED", "inst-ded-1", token);
		assertEquals("0", connection.get("resultCode"));
		assertEquals("inst-ded-1", ((Map<String, Object>) data(connection).get("desktop")).get("instanceId"));
		assertEquals("CONNECTED", desktopState(1));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void powerControlAnswersManagerStateWithProtocols() {
		String token = clientToken();
		try {
			Map<String, Object> stopped = (Map<String, Object>) data(power("stop", token)).get("desktop");
			// The values compared are the power states the manager returns, as strings.
			assertEquals("4", stopped.get("powerState"));
			assertEquals(2, ((List<?>) stopped.get("protocol")).size());
		} finally {
			assertEquals("1", ((Map<String, Object>) data(power("start", token)).get("desktop")).get("powerState"));
		}
	}

	@Test
	public void dedicatedDesktopThatIsNotReadyIsRefused() {
		String token = clientToken();
		try {
			power("stop", token);
			assertEquals("B0006001", connect("user01", 1, "DEDICATED", "inst-ded-1", token).get("resultCode"));
		} finally {
			power("start", token);
		}
		jdbc.update("UPDATE desktop SET desktop_current_state = 'CONNECTED' WHERE desktop_id = 1");
		// Marking the desktop CONNECTED in the database alone is enough for a refusal.
		assertEquals("B0006001", connect("user01", 1, "DEDICATED", "inst-ded-1", token).get("resultCode"));
		// another user's dedicated desktop
		assertEquals("B0006001", connect("user02", 1, "DEDICATED", "inst-ded-1", token).get("resultCode"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sharedDesktopIsAllocatedToOneUserOnly() {
		String token = clientToken();

		// No instance id is given; the broker assigns inst-shr-1, the shared desktop the fixture
		// leaves free.
		Map<String, Object> first = connect("user01", 2, "SHARED", null, token);
		assertEquals("0", first.get("resultCode"));
		assertEquals("inst-shr-1", ((Map<String, Object>) data(first).get("desktop")).get("instanceId"));
		assertEquals("CONNECTED", desktopState(2));

		assertEquals("B0006001", connect("user02", 2, "SHARED", null, token).get("resultCode"));
		// The refused request leaves user01's assignment as the only row.
		assertEquals("user01", jdbc.queryForObject("SELECT user_id FROM desktop_user WHERE desktop_id = 2", String.class));
	}

	@Test
	public void concurrentSharedRequestsGetTheFreeDesktopOnce() throws Exception {
		String token = clientToken();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Map<String, Object>>> answers = new ArrayList<>();
		for (String userId : new String[] {"user01", "user02"}) {
			// Both requests start together on two threads under one token; whichever the broker
			// serves first wins.
			answers.add(pool.submit((Callable<Map<String, Object>>) () -> connect(userId, 2, "SHARED", null, token)));
		}
		List<Object> codes = new ArrayList<>();
		for (Future<Map<String, Object>> answer : answers) {
			codes.add(answer.get().get("resultCode"));
		}
		pool.shutdown();

		// Exactly one success and one refusal, whatever order the answers came in, and a single
		// assignment row.
		assertTrue(codes.toString(), codes.contains("0") && codes.contains("B0006001"));
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM desktop_user WHERE desktop_id = 2", Integer.class));
	}

	@Test
	public void passwordEncryptionHoldsUnderConcurrentLogins() throws Exception {
		// Encoding is expected to be deterministic. Across 4 threads × 2000 rounds = 8000 rounds,
		// each encode must reproduce this first ciphertext and each decode must give back the
		// input.
		String stored = encodingService.encode("aes256", "Passw0rd!");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> runs = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			runs.add(pool.submit((Callable<Boolean>) () -> {
				for (int n = 0; n < 2000; n++) {
					if (!stored.equals(encodingService.encode("aes256", "Passw0rd!"))
							|| !"Passw0rd!".equals(encodingService.decode("aes256", stored))) {
						// The first mismatch ends that thread early with false, which the
						// assertion below reports.
						return false;
					}
				}
				return true;
			}));
		}
		// Future.get rethrows any exception a thread hit, wrapped in ExecutionException, which
		// fails the test.
		for (Future<Boolean> run : runs) {
			assertTrue(run.get());
		}
		pool.shutdown();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void clearSessionReleasesSharedDesktopAndClearsItsHealth() {
		String token = clientToken();
		connect("user01", 2, "SHARED", null, token);
		// A connected report under the client's token, so the clear has a connected entry to
		// reset.
		post("/agent/health", map("requestNodeName", "tenant:t01_pool:2_desktop:inst-shr-1", "requestNodeData",
				map("sessionConnected", true, "sessionClientIP", "10.0.0.5", "userId", "user01", "agentState", "0")), token);

		// The client's clearSession is a PUT that carries the client's token, unlike the agent
		// control path, and it answers with the refreshed pool list.
		Map<String, Object> cleared = put("/client/clearSession", node("tenantId", "t01", "poolId", 2, "desktopId", 2,
				"instanceId", "inst-shr-1", "userId", b64("user01")), token);

		assertEquals("0", cleared.get("resultCode"));
		assertEquals(2, ((List<?>) data(cleared).get("poolList")).size());
		assertEquals("READY", desktopState(2));
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM desktop_user WHERE desktop_id = 2", Integer.class));
		Map<String, Object> health = (Map<String, Object>) redisMapTemplate.opsForHash().get("AGENT_HEALTH",
				"tenant:t01_pool:2_desktop:inst-shr-1");
		assertFalse((Boolean) health.get("sessionConnected"));
		// The cleared health holds no session and an empty client address, the same as after a
		// disconnected report.
		assertEquals("", health.get("sessionClientIP"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void integrityAsksTheClientNode() {
		// the node asked is the calling one (127.0.0.1), not the address the body names
		Map<String, Object> result = post("/client/integrity", map("requestNodeName", "client01", "requestNodeVersion", "1.0",
				"requestData", map("clientInfo", map("ipAddress", "127.0.0.2"))), null);

		assertEquals("0", result.get("resultCode"));
		assertEquals("client01", data(result).get("requestNodeName"));
		assertNotNull(data(result).get("integrityData"));
	}
}
