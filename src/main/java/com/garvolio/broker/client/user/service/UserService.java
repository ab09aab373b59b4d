/*
 * Operations on a user account, each taking and returning a key-value map; the implementation
 * shown forwards changes to a remote manager over REST.
 */
package com.garvolio.broker.client.user.service;

import java.util.Map;

public interface UserService {
	
	Map<String, Object> increasePasswordIncorrectCount(Map<String, Object> param);
	
	Map<String, Object> updateUserPassword (Map<String, Object> param);
	
	Map<String, Object> updateUser(Map<String, Object> param);
	
	Map<String, Object> updateUserLoginResult(Map<String,Object> userInfoMap);
}
