/*
 * Exposes POST /broker/health: Spring binds the JSON body to a map and writes the map returned by
 * HealthService back as UTF-8 JSON, so the response carries the node's state, type, IP and check
 * time.
 */
package com.garvolio.broker.manager.health.control;

import com.garvolio.broker.manager.health.service.HealthService;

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
public class HealthControl {

	private static final Logger LOG = LoggerFactory.getLogger(HealthControl.class);
	
	@Autowired
	private HealthService healthService;

	@RequestMapping(value = "/broker/health", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> getServerHealth(HttpServletRequest request, @RequestBody Map<String, Object> reqParam) {
		return healthService.getServerHealth(reqParam);
	}
}
