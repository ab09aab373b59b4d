/*
 * Drives the user portal endpoints over HTTP through the support class's post, get, put and
 * exchange helpers, passing a token where one is needed. Each test checks result codes and
 * response data, and often the rows left in MariaDB through jdbc. Login tests cover the session
 * cookie, the lockout after five failures and the first-login flag. The others take a token and
 * read or change user01's or user02's fixture data. The last test matches log lines captured by
 * the OutputCapture rule.
 */
package com.garvolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvolio.BrokerTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The user portal's calls, through the real controllers, MariaDB and the manager stand-in.
 */
public class UserPortalTest extends BrokerTestSupport {

	/**
	 * Not-found codes for accesses, desktops, desktop policies and disks are compared by this
	 * prefix only, with startsWith.
	 */
	private static final String USER_RETRIEVE_FAIL = "broker.message.U00030";

	/**
	 * Captures console output during each test, so encodingAndDecodingAreLogged can search it.
	 */
	@Rule
	public OutputCapture output = new OutputCapture();

	private Map<String, Object> login(String userId, String password) {
		return post("/user/login", node("inputedUserId", userId, "inputedUserPassword", password), null);
	}

	/**
	 * Reads the failure counter straight from user01's row.
	 */
	private int invalidLoginCount() {
		return jdbc.queryForObject("SELECT invalid_login_count FROM user WHERE user_id = 'user01'", Integer.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginAnswersUserInfoAndKeepsItInTheSession() {
		Map<String, Object> result = post("/user/login", node("inputedUserId", "user01", "inputedUserPassword", "Passw0rd!",
				"locale", "ko"), null);
		// Keeps only name=value from Set-Cookie and drops attributes such as Path, so it can be
		// sent back as a Cookie header.
		String sessionCookie = lastResponseHeaders.getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
		assertEquals("0", result.get("resultCode"));
		Map<String, Object> userInfo = (Map<String, Object>) data(result).get("userInfo");
		assertEquals("ko", userInfo.get("locale"));
		// The locale sent at login is also written to the user row.
		assertEquals("ko", jdbc.queryForObject("SELECT locale FROM user WHERE user_id = 'user01'", String.class));
		String token = (String) ((Map<String, Object>) data(result).get("tokenInfo")).get("token");

		// With the token alone the session is not found (U0002001); the session cookie is needed
		// as well.
		assertEquals("broker.message.U0002001", get("/user/session", token).get("resultCode"));
		HttpHeaders cookie = new HttpHeaders();
		cookie.set(HttpHeaders.COOKIE, sessionCookie);
		Map<String, Object> session = exchange(HttpMethod.GET, "/user/session", null, token, cookie);
		assertEquals("user01", data(session).get("userId"));

		// After logout the same cookie no longer finds a session.
		assertEquals("0", exchange(HttpMethod.POST, "/user/user01/logout", node(), token, cookie).get("resultCode"));
		assertEquals("broker.message.U0002001", exchange(HttpMethod.GET, "/user/session", null, token, cookie).get("resultCode"));
	}

	@Test
	public void fiveWrongPasswordsLockTheUserFor600Seconds() {
		// Each wrong password adds one to the counter, so after the n-th failure it reads n.
		for (int n = 1; n <= 5; n++) {
			assertEquals("broker.message.U0001001", login("user01", "wrong").get("resultCode"));
			assertEquals(n, invalidLoginCount());
		}
		// After the fifth failure even the right password is answered with the locked code
		// U0001002.
		assertEquals("broker.message.U0001002", login("user01", "Passw0rd!").get("resultCode"));
		// a wrong password answers the same while locked
		assertEquals("broker.message.U0001002", login("user01", "wrong").get("resultCode"));

		// Moves the last failure 601 seconds into the past. The next correct login then succeeds
		// and resets the counter to 0.
		jdbc.update("UPDATE user SET last_invalid_login_at = NOW() - INTERVAL 601 SECOND WHERE user_id = 'user01'");
		assertEquals("0", login("user01", "Passw0rd!").get("resultCode"));
		assertEquals(0, invalidLoginCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void firstLoginIsFlaggedButAnswered() {
		Map<String, Object> result = login("user03", "Passw0rd!");

		// The result code flags a first login, but userInfo is still returned.
		assertEquals("broker.message.U0001005", result.get("resultCode"));
		assertEquals("user03", ((Map<String, Object>) data(result).get("userInfo")).get("userId"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void userInfoHasPoliciesAndDesktopFlavorsAndUpdates() {
		String token = token();

		Map<String, Object> info = data(get("/user/user01", token));
		assertEquals("t01", info.get("userTenantId"));
		// The fixture gives user01 two policies.
		assertEquals(2, ((List<?>) info.get("userPolicyList")).size());
		Map<String, Object> desktop = ((List<Map<String, Object>>) info.get("desktopList")).get(0);
		assertEquals("m1.small", desktop.get("flavorName"));
		// a flavor the manager does not list leaves only that desktop's flavor fields empty
		jdbc.update("UPDATE desktop SET flavor_id = 'f999' WHERE desktop_id = 1");
		// The read still succeeds with the unlisted flavor.
		assertEquals("0", get("/user/user01", token).get("resultCode"));

		// The update echoes the new isFirstLogin value in its result data.
		Map<String, Object> updated = put("/user/user01", node("isFirstLogin", true), token);
		assertEquals("0", updated.get("resultCode"));
		assertEquals(Boolean.TRUE, data(updated).get("isFirstLogin"));
	}

	@Test
	public void unknownUserIsNotFoundAndItsUpdateFails() {
		String token = token();

		// An unknown user gives U0003001 on a read and U0004001 on an update.
		assertEquals("broker.message.U0003001", get("/user/nobody", token).get("resultCode"));
		assertEquals("broker.message.U0004001", put("/user/nobody", node("isFirstLogin", false), token).get("resultCode"));
	}

	@Test
	public void passwordChangeChecksTheCurrentPassword() {
		String token = token();

		// A wrong current password is rejected with U0004002. The correct one then succeeds.
		assertEquals("broker.message.U0004002", put("/user/user01/password", node("inputedCurrentPassword", "wrong",
				"inputedNewPassword", "N3wPassw0rd!"), token).get("resultCode"));
		assertEquals("0", put("/user/user01/password", node("inputedCurrentPassword", "Passw0rd!",
				"inputedNewPassword", "N3wPassw0rd!"), token).get("resultCode"));

		// The old password now fails as a plain wrong password.
		assertEquals("broker.message.U0001001", login("user01", "Passw0rd!").get("resultCode"));
		assertEquals("0", login("user01", "N3wPassw0rd!").get("resultCode"));
	}

	@Test
	public void policiesAndPortalSettings() {
		String token = token();

		Map<String, Object> policies = data(get("/user/user01/policies", token));
		assertEquals("Sales", policies.get("userOuName"));
		assertEquals(2, ((List<?>) policies.get("userPolicyList")).size());

		// Names differ between write and read: language comes back as locale, autoSessionOut "on"
		// as isSessionOutEnabled true, and sessionOutTime as the number 30.
		assertEquals("0", put("/user/user01/portalSetting", node("language", "ja", "autoSessionOut", "on",
				"sessionOutTime", 30), token).get("resultCode"));
		Map<String, Object> setting = data(get("/user/user01/portalSetting", token));
		assertEquals("ja", setting.get("locale"));
		assertEquals(Boolean.TRUE, setting.get("isSessionOutEnabled"));
		assertEquals(30, setting.get("sessionOutTime"));
	}

	@Test
	public void accessesAreListedAndReadOneByOne() {
		String token = token();

		assertEquals(1, list(get("/user/user01/accesses", token)).size());
		assertEquals("PC", data(get("/user/user01/access/1", token)).get("accessDeviceType"));
	}

	@Test
	public void desktopsComeWithFlavorAndManagerStateAndTheirPolicies() {
		String token = token();

		List<Map<String, Object>> desktops = list(get("/user/user01/desktops", token));
		assertEquals(2, desktops.size());
		// Desktop 1 is listed first, with power state "1" and flavor name m1.small.
		assertEquals("1", desktops.get(0).get("desktopPowerState"));
		assertEquals("m1.small", desktops.get(0).get("flavorName"));

		Map<String, Object> desktop = data(get("/user/user01/desktop/1", token));
		assertEquals("ded-1", desktop.get("desktopName"));
		assertEquals("0", desktop.get("desktopAgentState"));

		List<Map<String, Object>> policies = list(get("/user/user01/desktop/1/policies", token));
		assertEquals("1", policies.get(0).get("desktopId"));

		// A known power action such as reboot succeeds; an unknown one, "explode", answers
		// U0004006.
		assertEquals("0", put("/user/user01/desktop/1/powerControl", node("userId", "user01", "desktopId", "1",
				"powerAction", "reboot"), token).get("resultCode"));
		assertEquals("broker.message.U0004006", put("/user/user01/desktop/1/powerControl", node("userId", "user01",
				"desktopId", "1", "powerAction", "explode"), token).get("resultCode"));
	}

	@Test
	public void unknownAccessDesktopOrDiskIdIsNotFound() {
		String token = token();

		assertTrue(((String) get("/user/user01/access/99", token).get("resultCode")).startsWith(USER_RETRIEVE_FAIL));
		assertTrue(((String) get("/user/user01/desktop/99", token).get("resultCode")).startsWith(USER_RETRIEVE_FAIL));
		// Desktop 3 is not among user01's desktops, so its policies are not found.
		assertTrue(((String) get("/user/user01/desktop/3/policies", token).get("resultCode")).startsWith(USER_RETRIEVE_FAIL));
		assertTrue(((String) get("/user/user02/disk/disk009", token).get("resultCode")).startsWith(USER_RETRIEVE_FAIL));
		// A not-found answer carries no resultData.
		assertNull(get("/user/user02/disk/disk009", token).get("resultData"));
	}

	@Test
	public void disksAreListedAttachedAndDetached() {
		String token = token();

		assertEquals(2, list(get("/user/user02/disks", token)).size());
		assertEquals("data-2", data(get("/user/user02/disk/disk002", token)).get("userDiskName"));

		Map<String, Object> attach = node("userId", "user02", "diskId", "disk002", "desktopId", "3");
		assertEquals("0", put("/user/user02/disk/disk002/attach", attach, token).get("resultCode"));
		// Attaching an already attached disk answers U0004006. A second detach answers U0004008.
		assertEquals("broker.message.U0004006", put("/user/user02/disk/disk002/attach", attach, token).get("resultCode"));
		assertEquals("0", put("/user/user02/disk/disk002/detach", node("userId", "user02", "diskId", "disk002"), token).get("resultCode"));
		assertEquals("broker.message.U0004008", put("/user/user02/disk/disk002/detach", node("userId", "user02", "diskId", "disk002"), token).get("resultCode"));
	}

	@Test
	public void attachableDisksLeaveOutAttachedOnes() {
		// Only disk002, one of user02's two disks, is offered.
		List<Map<String, Object>> attachable = list(get("/user/user02/attachableDisks", token()));

		assertEquals(1, attachable.size());
		assertEquals("disk002", attachable.get(0).get("userDiskId"));
	}

	@Test
	public void jobLogCodesAndTheUsersJobLog() {
		String token = token();

		// Six job log codes exist. user01 has two log entries, the first named "desktop power
		// control" with a creation time set.
		assertEquals(6, list(get("/user/user01/log/codes", token)).size());
		List<Map<String, Object>> logs = list(get("/user/user01/logs", token));
		assertEquals(2, logs.size());
		assertEquals("desktop power control", logs.get(0).get("jobName"));
		assertNotNull(logs.get(0).get("jobCreatedUnixTime"));
	}

	@Test
	public void encodingAndDecodingAreLogged() {
		String token = token();

		// Neither call's response is checked; only the "encode result" and "decode result" lines
		// in captured output are matched. The expected encode result is fixed, so encoding this
		// input must give the same text on every run.
		post("/type/aes256/encoding", map("message", "Passw0rd!"), token);
		post("/type/base64/decoding", map("message", b64("hello")), token);

		assertTrue(output.toString().contains("encode result = 2d9syjmS317hW4fvbywmFA=="));
		assertTrue(output.toString().contains("decode result = hello"));
	}
}
