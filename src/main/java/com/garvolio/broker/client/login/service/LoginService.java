/*
 * Contract for client login and logout, each taking and returning a string-keyed map.
 */
package com.garvolio.broker.client.login.service;

import java.util.Map;

public interface LoginService {
	public Map<String, Object> login(Map<String, Object> param);
	public Map<String, Object> logout(Map<String, Object> param);
}
