/*
 * Receives client login and logout POSTs, logs the body through the base controller, and passes
 * only the nested requestNodeData map to the login service, returning the service's map unchanged
 * as the response.
 */
package com.garvolio.broker.client.login.control;

import com.garvolio.broker.client.login.service.LoginService;
import com.garvolio.common.custom.control.BaseControl;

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
public class ClientLoginControl extends BaseControl {
	private static final Logger LOG = LoggerFactory.getLogger(ClientLoginControl.class);

	@Autowired
	private LoginService loginService;
	
	@RequestMapping(value="/client/login", method = RequestMethod.POST)
	public Map<String, Object> login(HttpServletRequest request, @RequestBody Map<String, Object> bodyParam) {
		super.printRequestParam(bodyParam, request);
		// The body is an envelope; its requestNodeData entry is cast unchecked to a map, so a
		// non-map value there fails with ClassCastException before the service runs.
		Map<String, Object> result = loginService.login((Map<String, Object>)bodyParam.get("requestNodeData"));
		return result;
	}

	@RequestMapping(value="/client/logout", method = RequestMethod.POST)
	public Map<String, Object> logout(HttpServletRequest request, @RequestBody Map<String, Object> bodyParam) {
		super.printRequestParam(bodyParam, request);
		// Same envelope rule as login.
		Map<String, Object> result = loginService.logout((Map<String, Object>)bodyParam.get("requestNodeData"));
		return result;
	}
}
