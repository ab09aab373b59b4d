/*
 * Declares reading stored broker file-hash rows and inserting one such row per call.
 */
package com.garvolio.broker.manager.integrity.dao;

import java.util.List;
import java.util.Map;

public interface BrokerIntegrityDao {
	List<Map<String, Object>> getFileHashForBroker(Map<String, Object> param);
	
	int registFileHashForBroker(Map<String, Object> fileInfo);
}
