/*
 * Exposes POST /integrity. Spring binds the JSON body to a map and writes the IntegrityService
 * result back as UTF-8 JSON. When several IntegrityService beans exist, Spring resolves the field
 * to the bean whose name matches the field name, brokerIntegrityService.
 */
package com.garvolio.broker.manager.integrity.control;

import com.garvolio.common.integrity.service.IntegrityService;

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
public class BrokerIntegrityControl {

	private static final Logger LOG = LoggerFactory.getLogger(BrokerIntegrityControl.class);

	@Autowired
	private IntegrityService brokerIntegrityService;
	
	@RequestMapping(value = "/integrity", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public Map<String, Object> checkIntegrityForBroker(HttpServletRequest request,
			@RequestBody Map<String, Object> param) {
		// The request param and the full result are both logged at info level around the service
		// call, so each check leaves its input and outcome in the log.
		LOG.info("=============================== START checkIntegrityForBroker param = {}", param);
		Map<String, Object> result = brokerIntegrityService.checkIntegrity(param);
		LOG.info("=============================== END checkIntegrityForBroker result = {}", result);
		return result;
	}
}
