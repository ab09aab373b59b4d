/*
 * Read access to user records, each returned as a map from column names to values.
 */
package com.garvolio.broker.client.user.dao;

import java.util.List;
import java.util.Map;

public interface UserDao {
	Map<String,Object> getUser(Map<String, Object> param);
	
	List<Map<String,Object>> getAccesableUserAddressList(Map<String, Object> param);
}
