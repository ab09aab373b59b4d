/*
 * Receives login and logout POSTs and merges the body's requestNodeData map with the path
 * variables into one request map for the login service. After a login whose result code is "0",
 * the user info that the service put back into that same map is stored in the HTTP session. Logout
 * clears that loginUserInfo session attribute before it calls the service, so the attribute is the
 * state both handlers share.
 */
package com.garvolio.broker.user.login.control;

import com.garvolio.broker.user.login.service.LoginService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController("userLoginControl")
public class UserLoginControl {

	private static final Logger LOG = LoggerFactory.getLogger(UserLoginControl.class);

	@Autowired
	private LoginService userLoginService;

	/**
	 * <pre>
	 * User Login Request 요청 받음
	 * - POST /user/login
	 * </pre>
	 *
	 * @Method Name : login
	 * @param _req
	 * @param _body
	 * @param _pathParam
	 * @return Map<String,Object>
	 */
	@RequestMapping(value = "/user/login", method = RequestMethod.POST)
	public Map<String, Object> login(HttpServletRequest _req, @RequestBody Map<String, Object> _body, @PathVariable Map<String, Object> _pathParam) {
		LOG.info("================ [login] request received");
		Map<String, Object> reqParam = new HashMap<String, Object>();
		// The body must carry a requestNodeData map, because HashMap.putAll throws a
		// NullPointerException when it is given null.
		reqParam.putAll((Map<String, Object>) _body.get("requestNodeData"));
		// Path variables are copied second, so on a key clash they overwrite body values;
		// /user/login declares none, so nothing is added there.
		reqParam.putAll(_pathParam);
		LOG.info("================= [login] start userId = {}", reqParam.get("inputedUserId"));
		Map<String, Object> result = userLoginService.login(reqParam);
		if ("0".equals(result.get("resultCode"))) {
			// userInfo is read from reqParam, not from the result, because the service stores the
			// looked-up user into the map it was passed.
			_req.getSession().setAttribute("loginUserInfo", reqParam.get("userInfo"));
		}
		return result;
	}

	/**
	 * <pre>
	 * User Logout Request 요청 받음.
	 * -POST /user/{userId}/logout
	 * </pre>
	 *
	 * @Method Name : logout
	 * @param _req
	 * @param _body
	 * @param _pathParam
	 * @return Map<String,Object>
	 */
	@RequestMapping(value = "/user/{userId}/logout", method = RequestMethod.POST)
	public Map<String, Object> logout(HttpServletRequest _req, @RequestBody Map<String, Object> _body, @PathVariable Map<String, Object> _pathParam) {
		LOG.debug("================================== logout = {}", _body);
		Map<String, Object> reqParam = new HashMap<String, Object>();
		reqParam.putAll((Map<String, Object>) _body.get("requestNodeData"));
		reqParam.putAll(_pathParam);
		LOG.info("================= [logout] start = {}", reqParam);
		// The attribute is removed before the service call, so it is cleared even if that call
		// throws.
		_req.getSession().removeAttribute("loginUserInfo");
		return userLoginService.logout(reqParam);
	}
}
