/*
 * Drives the portal's request endpoints for desktop pools, disk pools, accesses and desktop flavor
 * changes, and the returning of assigned accesses, desktops and disks. Each test checks the result
 * codes and then reads the tables directly through jdbc. Request kinds go through list, read,
 * update and delete, followed by creating a new request. Returning is verified by counting the
 * assignment rows that should be gone, and failed returnings by their codes.
 */
package com.garvolio.user;

import static org.junit.Assert.assertEquals;

import com.garvolio.BrokerTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The portal's applications and returnings, through the real controllers, MariaDB and the manager
 * stand-in. In the fixture request 1 of each kind is received ("0") and request 2 is not.
 */
public class UserRequestTest extends BrokerTestSupport {

	/**
	 * Reads one request's progress state. The caller names the table, and the request id is bound
	 * as a parameter.
	 */
	private String state(String table, int requestId) {
		return jdbc.queryForObject("SELECT request_progress_state FROM " + table + " WHERE request_id = ?", String.class, requestId);
	}

	/**
	 * Runs a complete COUNT query given by the caller and returns the number.
	 */
	private int count(String sql) {
		return jdbc.queryForObject(sql, Integer.class);
	}

	@Test
	public void desktopPoolApplications() {
		String token = token();

		List<Map<String, Object>> requestable = list(get("/user/user01/requestableDesktopPools", token));
		// Only pool 4 is requestable for user01 at first, with flavor m1.medium.
		assertEquals(1, requestable.size());
		assertEquals(4, requestable.get(0).get("desktopPoolId"));
		assertEquals("m1.medium", requestable.get(0).get("desktopPoolFlavorName"));

		assertEquals(2, list(get("/user/user01/desktop/applicationRequests", token)).size());
		assertEquals("project work", data(get("/user/user01/desktop/applicationRequest/1", token)).get("requestCause"));
		// The desktop application request takes its new cause from the JSON body.
		assertEquals("0", put("/user/user01/desktop/applicationRequest/1", node("requestCause", "new project"), token).get("resultCode"));
		assertEquals("new project", data(get("/user/user01/desktop/applicationRequest/1", token)).get("requestCause"));
		assertEquals("0", delete("/user/user01/desktop/applicationRequest/1", map(), token).get("resultCode"));

		assertEquals("0", post("/user/user01/desktopPool/4/request", node("requestUserId", "user01", "requestDesktopPoolId", 4,
				"requestCause", "testing"), token).get("resultCode"));
		// The new request is stored as received, with state '0'.
		assertEquals(1, count("SELECT COUNT(*) FROM desktop_application_request WHERE request_desktop_pool_id = 4 AND request_progress_state = '0'"));
		// pool 4 is pending now, pool 3 no more
		assertEquals(3, list(get("/user/user01/requestableDesktopPools", token)).get(0).get("desktopPoolId"));
	}

	@Test
	public void diskPoolApplications() {
		String token = token();

		List<Map<String, Object>> requestable = list(get("/user/user01/requestableDiskPools", token));
		assertEquals(2, requestable.size());
		// user01 can request two disk pools, the first being pool 1.
		assertEquals(1, requestable.get(0).get("diskPoolId"));
		// user02 has disks of pools 1 and 2
		assertEquals(1, list(get("/user/user02/requestableDiskPools", token)).size());

		assertEquals(2, list(get("/user/user01/disk/applicationRequests", token)).size());
		assertEquals("more space", data(get("/user/user01/disk/applicationRequest/1", token)).get("requestCause"));
		// Unlike the desktop request, the disk request takes requestCause from the query string,
		// with no body.
		assertEquals("0", put("/user/user01/disk/applicationRequest/1?requestCause=bigger", null, token).get("resultCode"));
		assertEquals("bigger", data(get("/user/user01/disk/applicationRequest/1", token)).get("requestCause"));
		assertEquals("0", delete("/user/user01/disk/applicationRequest/1", map(), token).get("resultCode"));

		assertEquals("0", post("/user/user01/diskPool/3/request", node("requestUserId", "user01", "requestDiskPoolId", 3,
				"requestCause", "archive"), token).get("resultCode"));
		assertEquals(1, count("SELECT COUNT(*) FROM disk_application_request WHERE request_disk_pool_id = 3"));
	}

	@Test
	public void accessApplications() {
		String token = token();

		assertEquals(2, list(get("/user/user01/access/applicationRequests", token)).size());
		assertEquals("192.168.0.1", data(get("/user/user01/access/request/1", token)).get("requestStartIpAddress"));
		// An access request can have its MAC address changed.
		assertEquals("0", put("/user/user01/access/request/1", node("requestMacAddress", "aa:bb:cc:dd:ee:ff"), token).get("resultCode"));
		assertEquals("aa:bb:cc:dd:ee:ff", data(get("/user/user01/access/request/1", token)).get("requestMacAddress"));
		assertEquals("0", delete("/user/user01/access/request/1", map(), token).get("resultCode"));

		assertEquals("0", post("/user/user01/access/request", node("requestUserId", "user01", "requestDeviceType", "PC",
				"requestStartIpAddress", "172.16.0.1", "requestEndIpAddress", "172.16.0.9", "requestCause", "lab"), token).get("resultCode"));
		assertEquals(1, count("SELECT COUNT(*) FROM user_access_request WHERE request_start_ip_address = '172.16.0.1'"));
	}

	@Test
	public void desktopFlavorChanges() {
		String token = token();

		// Desktop 1 is not requestable while fixture request 1 for it exists. Deleting that row
		// makes it requestable.
		assertEquals(0, list(get("/user/user01/requestableDesktops", token)).size());
		jdbc.update("DELETE FROM desktop_resource_request WHERE request_id = 1");
		List<Map<String, Object>> requestable = list(get("/user/user01/requestableDesktops", token));
		assertEquals(1, requestable.size());
		assertEquals("1", requestable.get(0).get("desktopId"));
		assertEquals(2, list(get("/user/user01/requestableFlavors", token)).size());

		// a request is the path user's, for one of that user's desktops, whatever ids the body names
		assertEquals("broker.message.U0006002", post("/user/user01/desktop/3/resource/f001/request", node("requestUserId", "user02",
				"requestDesktopId", "3", "requestFlavorId", "f001", "requestCause", "x"), token).get("resultCode"));
		assertEquals("0", post("/user/user01/desktop/1/resource/f002/request", node("requestUserId", "user02",
				"requestDesktopId", "1", "requestFlavorId", "f002", "requestCause", "builds"), token).get("resultCode"));
		// Taking the largest id as the new request assumes ids grow with each insert.
		int requestId = jdbc.queryForObject("SELECT MAX(request_id) FROM desktop_resource_request", Integer.class);
		assertEquals("user01", jdbc.queryForObject("SELECT request_user_id FROM desktop_resource_request WHERE request_id = ?", String.class, requestId));
		List<Map<String, Object>> requests = list(get("/user/user01/desktop/resourceRequests", token));
		assertEquals(2, requests.size());
		// The new request is the second entry: current flavor m1.small, requested m1.medium.
		assertEquals("m1.small", requests.get(1).get("requestDesktopCurrentFlavorName"));
		assertEquals("m1.medium", requests.get(1).get("requestFlavorName"));
		assertEquals("builds", data(get("/user/user01/desktop/resourceRequests/" + requestId, token)).get("requestCause"));
		// Changing the flavor is checked in the table, not through the response.
		assertEquals("0", put("/user/user01/desktop/resourceRequests/" + requestId, node("requestFlavorId", "f001"), token).get("resultCode"));
		assertEquals("f001", jdbc.queryForObject("SELECT request_flavor_id FROM desktop_resource_request WHERE request_id = ?", String.class, requestId));

		// Applying moves the request to state "2". Applying again with unknown flavor f999 answers
		// U0004011.
		assertEquals("0", post("/user/user01/desktop/1/resource/f001/apply", node("requestId", requestId), token).get("resultCode"));
		assertEquals("2", state("desktop_resource_request", requestId));
		assertEquals("broker.message.U0004011", post("/user/user01/desktop/1/resource/f999/apply", node("requestId", requestId), token).get("resultCode"));

		// Cancelling request 2 sets its state to "1". Deleting it afterwards fails with U0005002.
		assertEquals("0", post("/user/user01/desktop/1/resource/f001/cancel", node("requestId", 2), token).get("resultCode"));
		assertEquals("1", state("desktop_resource_request", 2));
		assertEquals("broker.message.U0005002", delete("/user/user01/desktop/resourceRequests/2", map(), token).get("resultCode"));
	}

	@Test
	public void onlyReceivedRequestsAreUpdatedOrDeleted() {
		String token = token();

		assertEquals("broker.message.U0004009", put("/user/user01/desktop/applicationRequest/2", node("requestCause", "x"), token).get("resultCode"));
		assertEquals("broker.message.U0005001", delete("/user/user01/desktop/applicationRequest/2", map(), token).get("resultCode"));
		assertEquals("broker.message.U0004009", put("/user/user01/disk/applicationRequest/2?requestCause=x", null, token).get("resultCode"));
		assertEquals("broker.message.U0005003", delete("/user/user01/disk/applicationRequest/2", map(), token).get("resultCode"));
		assertEquals("broker.message.U0004009", put("/user/user01/access/request/2", node("requestCause", "x"), token).get("resultCode"));
		assertEquals("broker.message.U0005001", delete("/user/user01/access/request/2", map(), token).get("resultCode"));
		assertEquals("broker.message.U0004010", put("/user/user01/desktop/resourceRequests/2", node("requestCause", "x"), token).get("resultCode"));
		assertEquals("earlier project", jdbc.queryForObject("SELECT request_cause FROM desktop_application_request WHERE request_id = 2", String.class));
	}

	@Test
	public void unknownRequestIdIsNotFound() {
		String token = token();

		// Unknown ids share codes: desktop and access requests answer U0003007, disk and
		// flavor-change requests U0003008.
		assertEquals("broker.message.U0003007", get("/user/user01/desktop/applicationRequest/99", token).get("resultCode"));
		assertEquals("broker.message.U0003008", get("/user/user01/disk/applicationRequest/99", token).get("resultCode"));
		assertEquals("broker.message.U0003007", get("/user/user01/access/request/99", token).get("resultCode"));
		assertEquals("broker.message.U0003008", put("/user/user01/desktop/resourceRequests/99", node(), token).get("resultCode"));
		// another user's request
		assertEquals("broker.message.U0003007", put("/user/user02/desktop/applicationRequest/1", node("requestCause", "x"), token).get("resultCode"));
	}

	@Test
	public void returningRemovesTheAssignment() {
		String token = token();

		// user01 has one returnable access; user02 has two returnable desktops and two disks.
		assertEquals(1, list(get("/user/user01/returnableAccesses", token)).size());
		assertEquals(2, list(get("/user/user02/returnableDesktops", token)).size());
		assertEquals(2, list(get("/user/user02/returnableDisks", token)).size());

		// Returning access 1 leaves user01 with no user_access rows.
		assertEquals("0", delete("/user/user01/access/1/returning", node("userId", "user01", "accessId", 1), token).get("resultCode"));
		assertEquals(0, count("SELECT COUNT(*) FROM user_access WHERE user_id = 'user01'"));

		// Returning desktop 3 removes both user02's pool 3 assignment and the desktop's user row.
		assertEquals("0", delete("/user/user02/desktop/3/returning", node("userId", "user02", "desktopPoolId", 3,
				"requestDesktopId", "3"), token).get("resultCode"));
		assertEquals(0, count("SELECT COUNT(*) FROM user_pool WHERE user_id = 'user02' AND pool_id = 3"));
		assertEquals(0, count("SELECT COUNT(*) FROM desktop_user WHERE desktop_id = 3"));

		assertEquals("0", delete("/user/user02/disk/disk001/returning", node("userId", "user02", "diskId", "disk001"), token).get("resultCode"));
		assertEquals(0, count("SELECT COUNT(*) FROM user_disk WHERE user_disk_id = 'disk001'"));
	}

	@Test
	public void returningThatRemovesNothingFails() {
		String token = token();

		// Nothing matches for user01, so the access and desktop returnings answer U0007001 and the
		// disk returning answers U0007002.
		assertEquals("broker.message.U0007001", delete("/user/user01/access/9/returning", node("userId", "user01", "accessId", 9), token).get("resultCode"));
		assertEquals("broker.message.U0007001", delete("/user/user01/desktop/3/returning", node("userId", "user01", "desktopPoolId", 3), token).get("resultCode"));
		assertEquals("broker.message.U0007002", delete("/user/user01/disk/disk001/returning", node("userId", "user01", "diskId", "disk001"), token).get("resultCode"));
	}
}
