/*
 * Exposes POST /client/integrity, which reads a JSON body as a map, hands it to the integrity
 * service and returns that service's map as UTF-8 JSON, logging both at info level. The request
 * object is accepted but not read here, since the service finds the caller's address itself
 * through the request context.
 */
package com.garvolio.broker.client.integrity.control;

import com.garvolio.common.integrity.service.IntegrityService;

import java.util.Map;

import org.apache.catalina.servlet4preview.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ClientIntegrityControl {
	private static final Logger LOG = LoggerFactory.getLogger(ClientIntegrityControl.class);
	
	/**
	 * If more than one bean implements IntegrityService, Spring falls back to this field name,
	 * which matches the name ClientIntegrityServiceImpl registers under.
	 */
	@Autowired
	private IntegrityService clientIntegrityService;
	
	@RequestMapping(value = "/client/integrity", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
	public Map<String, Object> checkIntegrityForClient(HttpServletRequest request, @RequestBody Map<String, Object> param) {
		LOG.info("=============================== START checkIntegrityForClient param = {}", param);
		Map<String, Object> result = clientIntegrityService.checkIntegrity(param);
		LOG.info("=============================== END checkIntegrityForClient result = {}", result);
		return result;
	}
}
