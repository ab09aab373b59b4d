/*
 * Declares storing one reported NodeHealth and returning a result map, and listing all stored
 * entries.
 */
package com.garvolio.broker.health.service;

import com.garvolio.broker.health.vo.NodeHealth;

import java.util.List;
import java.util.Map;

public interface NodeHealthService {
	public Map<String, Object> setNodeHealth(NodeHealth nodeHealth);
	
	public List<NodeHealth> getNodeHealthList();
}
