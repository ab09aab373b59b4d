/*
 * Declares the data access the desktop client layer relies on: pool and desktop lookups, status
 * updates keyed by desktop id, and paired allocate and release calls for shared desktops.
 */
package com.garvolio.broker.client.desktop.dao;

import com.garvolio.broker.common.entity.DesktopPool;
import com.garvolio.broker.common.entity.DesktopPoolSearchOption;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DesktopDao {
	
	List<Map<String, Object>> getAssignedPoolListForUser(String userId) throws SQLException;
	
	List<Map<String, Object>> getEnableDesktopList(int poolId) throws SQLException;
	
	Map<String, Object> getDesktop(String tenantId, int poolId, String instanceId, String userId) throws SQLException;
	
	Map<String, Object> getDesktopByDesktopId(Map<String, Object> param);
	
	/**
	 * In the implementation, both status updates return true only when the statement changed at
	 * least one row.
	 */
	boolean updateDesktopToConnected(int desktopId) throws SQLException;
	
	boolean updateDesktopToReady(int desktopId) throws SQLException;
	
	String getProtocolFromPool(int poolId) throws SQLException;
	
	List<DesktopPool> getDesktopPoolList(DesktopPoolSearchOption option);
	
	/**
	 * These return false instead of throwing when the two-step change fails, so callers must check
	 * the result.
	 */
	boolean allocateSharedDesktop(String userId, Integer poolId, Integer desktopId, String instanceId);
	
	boolean releaseSharedDesktop(String userId, Integer poolId, Integer desktopId, String instanceId);
}
