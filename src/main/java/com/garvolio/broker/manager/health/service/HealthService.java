/*
 * Declares the health lookup that turns a request map into a response map.
 */
package com.garvolio.broker.manager.health.service;

import java.util.Map;

public interface HealthService {
	Map<String, Object> getServerHealth(Map<String, Object> param);

}
