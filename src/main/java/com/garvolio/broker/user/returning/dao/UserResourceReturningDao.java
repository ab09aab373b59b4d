/*
 * Contract for returning one user resource from a parameter map; it yields the number of rows
 * affected.
 */
package com.garvolio.broker.user.returning.dao;

import java.util.Map;

public interface UserResourceReturningDao {
    int returnResource(Map<String, Object> param);
}
