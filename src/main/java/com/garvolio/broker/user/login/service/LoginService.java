/*
 * Declares the login and logout operations, each taking and returning a parameter map.
 */
package com.garvolio.broker.user.login.service;

import java.util.Map;

public interface LoginService {

	public Map<String, Object> login(Map<String, Object> _param);
	public Map<String, Object> logout(Map<String, Object> _param);
}
