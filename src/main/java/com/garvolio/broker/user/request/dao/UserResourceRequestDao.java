/*
 * Defines the map-in, map-out data operations shared by the request DAOs here. The int results are
 * affected-row counts from the MyBatis implementations, some of which return a fixed 0 for apply
 * and cancel.
 */
package com.garvolio.broker.user.request.dao;

import java.util.List;
import java.util.Map;

public interface UserResourceRequestDao {

    List<Map<String,Object>> getUserResourceRequestList(Map<String,Object> map);

    Map<String,Object> getUserResourceRequestOne(Map<String,Object> map);

    int updateUserResourceRequest(Map<String,Object> map);

    int applyUserResourceRequest(Map<String,Object> map);

    int cancelUserResourceRequest(Map<String,Object> map);

    int deleteUserResourceRequest(Map<String,Object> map);

    int registUserResourceRequest(Map<String,Object> map);

}
