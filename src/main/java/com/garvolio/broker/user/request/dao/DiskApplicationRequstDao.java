/*
 * Adds to the shared request DAO a list query for requestable disk pools.
 */
package com.garvolio.broker.user.request.dao;

import java.util.List;
import java.util.Map;

public interface DiskApplicationRequstDao extends UserResourceRequestDao {

    List<Map<String,Object>> getRequestableDiskPoolList(Map<String,Object> map);

}
