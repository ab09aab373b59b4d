/*
 * Posts client, agent and gateway log records to the broker's log intake and checks which entries
 * reach the collector, and with what fields. Each test takes collectedSize() as a mark before its
 * calls and reads collectedSince(mark) afterwards, so only text added by that test is matched.
 * Other tests make audited calls on each channel and expect a job code, a channel type and a
 * SUCCESS or FAIL status for each. The last test uses reflection over the controllers in the
 * audited packages and fails for any request-mapped method that has no job code property.
 */
package com.garvolio.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvolio.BrokerTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Log intake and the channel audit log, read back from the log collector stand-in's file.
 */
public class AuditLogTest extends BrokerTestSupport {

	@Autowired
	private ApplicationContext context;

	/**
	 * Job code properties, looked up by "ControllerSimpleName.methodName" keys.
	 */
	@Autowired
	private Properties propJobCode;

	/**
	 * Builds an agent record in which only jobStatusCode varies, so the status mapping can be
	 * checked case by case.
	 */
	private Map<String, Object> agentLog(String jobStatusCode) {
		return post("/logs/type/agent", map("requestNodeName", "agent01", "requestNodeData", map("loggingDt", "1767225600000",
				"loggingAgentIp", "10.0.0.7", "requestTenantId", "t01", "requestTenantName", "Tenant One", "jobCode", "AJ01",
				"jobStatusCode", jobStatusCode)), null);
	}

	@Test
	public void clientLogIsShippedWithDecodedUserAndErrorMessage() throws Exception {
		long mark = collectedSize();

		// The user id is sent base64-encoded, but the shipped line must hold it decoded as
		// "user01"; status "0" must show as START.
		Map<String, Object> result = post("/logs/type/client", map("requestNodeName", "client01", "requestNodeData",
				map("loggingDt", "1767225600000", "loggingClientIp", "10.0.0.8", "requestTenantId", "t01", "jobCode", "CJ01",
						"requestUserId", b64("user01"), "jobStatusCode", "0", "errorMessage", "none")), null);

		assertEquals("0", result.get("resultCode"));
		String kept = collectedSince(mark);
		// A shipped entry is the log path, a space, then the JSON fields.
		assertTrue(kept, kept.startsWith("/logs/client {") && kept.contains("\"requestUserId\":\"user01\"")
				&& kept.contains("\"jobStatus\":\"START\"") && kept.contains("\"errorMessage\":\"none\""));
	}

	@Test
	public void agentLogIsShippedAsStartSuccessOrFail() throws Exception {
		// Each pair is {sent jobStatusCode, expected jobStatus}: 0 gives START, 1 gives SUCCESS
		// and 9 gives FAIL.
		String[][] cases = {{"0", "START"}, {"1", "SUCCESS"}, {"9", "FAIL"}};
		for (String[] c : cases) {
			// The mark is taken again for each case, so a case cannot match an earlier case's
			// entry.
			long mark = collectedSize();

			assertEquals("0", agentLog(c[0]).get("resultCode"));

			String kept = collectedSince(mark);
			// The agent IP arrives as loggingAgentIp but must appear under loggerIp.
			assertTrue(kept, kept.startsWith("/logs/agent {") && kept.contains("\"loggerIp\":\"10.0.0.7\"") && kept.contains("\"jobCode\":\"AJ01\"")
					&& kept.contains("\"jobStatus\":\"" + c[1] + "\""));
		}
	}

	@Test
	public void gatewayLogIsAnswered() throws Exception {
		long mark = collectedSize();

		Map<String, Object> result = post("/logs/type/gateway", node("message", "gateway started"), null);

		assertEquals("0", result.get("resultCode"));
		// The gateway call is answered with "0", yet nothing new may be collected.
		assertEquals("", collectedSince(mark));
	}

	@Test
	public void auditedCallsOfEveryChannelReachTheCollector() throws Exception {
		long mark = collectedSize();

		// One audited call per channel: manager, client, agent and user.
		post("/broker/health", map(), null);
		post("/client/integrity", map("requestData", map("clientInfo", map("ipAddress", "127.0.0.1"))), null);
		post("/agent/reregistration", map("requestNodeName", "agent01"), null);
		post("/user/login", node("inputedUserId", "user01", "inputedUserPassword", "Passw0rd!"), null);

		String kept = collectedSince(mark);
		for (String channelAndCode : new String[] {"MANAGER\",\"MLOG00100", "CLIENT\",\"CLOG00800", "AGENT\",\"ALOG00500",
				"USER\",\"ULOG00100"}) {
			String[] pair = channelAndCode.split("\",\"");
			assertTrue(channelAndCode + " in " + kept, kept.contains("\"jobCode\":\"" + pair[1] + "\",\"requestChannelType\":\"" + pair[0] + "\""));
		}
		// The login with the right password must be audited with a SUCCESS status.
		assertTrue(kept, kept.contains("\"jobCode\":\"ULOG00100\"") && kept.contains("\"jobStatus\":\"SUCCESS\""));
	}

	@Test
	public void failedCallIsAuditedAsFailWithItsResultCode() throws Exception {
		long mark = collectedSize();

		// Both credentials are base64-encoded. The wrong password must give a FAIL entry whose
		// errorMessage is the call's result code.
		post("/client/login", node("userId", b64("user01"), "password", b64("wrong"), "clientIp", "10.0.0.5"), null);

		String kept = collectedSince(mark);
		assertTrue(kept, kept.contains("\"jobCode\":\"CLOG00100\"") && kept.contains("\"jobStatus\":\"FAIL\"")
				&& kept.contains("\"errorMessage\":\"B0002001\""));
	}

	@Test
	public void everyAuditedControllerMethodHasAJobCode() {
		List<String> missing = new ArrayList<>();
		for (Object controller : context.getBeansWithAnnotation(RestController.class).values()) {
			// Unwraps any AOP proxy, so the simple name and declared methods are the controller's
			// own.
			Class<?> type = AopUtils.getTargetClass(controller);
			// Keeps only classes in com.garvolio.broker.client, .user or .manager sub-packages
			// ending in ".control", or in com.garvolio.broker.agent.control. The log intake and
			// other controllers are skipped.
			if (!type.getName().matches("com\\.garvolio\\.broker\\.(client|user|manager)\\.[^.]+\\.control\\..*|com\\.garvolio\\.broker\\.agent\\.control\\..*")) {
				continue;
			}
			for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
				String key = type.getSimpleName() + "." + method.getName();
				// findAnnotation also finds @GetMapping, @PostMapping and the like, because those
				// are meta-annotated with @RequestMapping.
				if (AnnotationUtils.findAnnotation(method, RequestMapping.class) != null && propJobCode.getProperty(key) == null) {
					missing.add(key);
				}
			}
		}
		// Comparing with an empty list makes a failure print every missing key at once.
		assertEquals(new ArrayList<String>(), missing);
	}
}
