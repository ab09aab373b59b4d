/*
 * Builds a new map on each call with the OK state code from NodeHealthServiceImpl, the node type
 * "BROKER", the local server IP from NetworkUtil, and the current epoch time in milliseconds as
 * lastCheckDt.
 */
package com.garvolio.broker.manager.health.service;

import com.garvolio.broker.health.service.NodeHealthServiceImpl;
import com.garvolio.common.network.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class HealthServiceImpl implements HealthService {

	public Map<String, Object> getServerHealth(Map<String, Object> param) {
		Map<String, Object> healthInfo = new HashMap<String, Object>();
		healthInfo.put("nodeState", NodeHealthServiceImpl.HEALTH_STATE_TYPE.OK.code());
		healthInfo.put("nodeType", "BROKER");
		healthInfo.put("nodeIp", NetworkUtil.getLocalServerIp());
		healthInfo.put("lastCheckDt", System.currentTimeMillis());
		return healthInfo;
	}
}
