/*
 * Receives the agent channel over HTTP. Each handler takes the JSON body as a map, passes it
 * unchanged to the matching AgentService method, and returns that method's map as the JSON answer.
 * Only the health report forwards anything more: the token header named by
 * VerifyingTokenInterceptor.AUTH_TOKEN_KEY. Apart from that header, the servlet request is never
 * read.
 */
package com.garvolio.broker.agent.control;

import com.garvolio.broker.agent.service.AgentService;
import com.garvolio.common.interceptor.VerifyingTokenInterceptor;

import java.util.Map;

import org.apache.catalina.servlet4preview.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AgentControl {
	private static final Logger LOG = LoggerFactory.getLogger(AgentControl.class);

	@Autowired
	private AgentService agentService;

	/**
	 * Per AgentChannelTest, this call needs no token, and its answer holds under requestNodeData
	 * the tokenInfo and nodeInfo pushed to the agent.
	 */
	@RequestMapping(value = "/agent/control/initialize", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> initializeJoinedAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		return agentService.initializeJoinedAgent(param);
	}

	@RequestMapping(value = "/agent/health", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> reportHealthForAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		// getHeader returns null when the header is absent; AgentChannelTest expects B0001004 for
		// such a report.
		return agentService.reportHealthForAgent(param, request.getHeader(VerifyingTokenInterceptor.AUTH_TOKEN_KEY));
	}

	@RequestMapping(value = "/agent/control/health", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> controlHealthForAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		// On /agent/health the agent reports; on this path the broker asks the agent, and the
		// tests find the stored health replaced by the agent's answer.
		return agentService.controlHealthForAgent(param);
	}

	@RequestMapping(value = "/agent/control/clearSession", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> clearSessionOfAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		// The tests expect the desktop to end READY, and an instance id that no desktop has to
		// give B0013001.
		return agentService.clearSessionOfAgent(param);
	}

	@RequestMapping(value = "/agent/control/domainJoin", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> joinDesktopToActiveDirectory(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		return agentService.joinDesktopToActiveDirectory(param);
	}

	@RequestMapping(value = "/agent/reregistration", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> reregistrateAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		// AgentChannelTest expects a fresh token under resultData.tokenInfo.
		return agentService.reregistrateAgent(param);
	}

	@RequestMapping(value = "/agent/integrity", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> checkIntegrityOfAgent(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		// The answer carries the agent's integrityData under resultData.
		return agentService.checkIntegrityOfAgent(param);
	}
}
