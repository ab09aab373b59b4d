/*
 * Exposes a PUT endpoint that lets a client change its password. The requestNodeData object from
 * the JSON body is passed to the user service as is, and the service's result map, holding a
 * resultCode and, on success, resultData, is returned as the response body.
 */
package com.garvolio.broker.client.user.control;

import com.garvolio.broker.client.user.service.UserService;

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
public class UserControl {
	
	private static final Logger LOG = LoggerFactory.getLogger(UserControl.class);

	@Autowired
	private UserService userService;
	
	@RequestMapping(value = "/client/password", method = RequestMethod.PUT)
    public Map<String, Object> updateUserPassword(HttpServletRequest request , @RequestBody Map<String, Object> bodyParam) {
		LOG.debug("\n----------------------------------- UPDATE PASSWORD");
		
		// A body without requestNodeData hands null to the service.
		Map<String, Object> result = userService.updateUserPassword((Map<String, Object>)bodyParam.get("requestNodeData"));
		
		LOG.debug("------------------------------------- UPDATE PASSWORD-RESULT = {} ", result);
		return result;
	}

}
