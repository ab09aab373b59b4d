/*
 * Adds to the shared request DAO a list query for requestable desktop pools.
 */
package com.garvolio.broker.user.request.dao;

import java.util.List;
import java.util.Map;

public interface DesktopApplicationRequestDao extends UserResourceRequestDao {

    List<Map<String,Object>> getRequestableDesktopPoolList(Map<String,Object> map);

}
