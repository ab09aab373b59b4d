/*
 * Declares the lookup that returns job log rows for a parameter map.
 */
package com.garvolio.broker.user.log.dao;

import java.util.List;
import java.util.Map;

public interface LogDao {
	public List<Map<String, Object>> getJobLogList(Map<String, Object> paramMap);
}
