/*
 * Declares the operations DesktopControl calls. Each one takes the raw request body as a map and
 * returns the response map, and the desktop lookups also receive infoType.
 */
package com.garvolio.broker.client.desktop.service;

import java.util.Map;

public interface DesktopService {
	
	Map<String, Object> getAssignedPoolForUser(Map<String, Object> param);
	
	Map<String, Object> getAssignedDesktopForUserToConnect(Map<String, Object> param, String infoType);
	
	Map<String, Object> getAssignedDesktopForUserOnlyInfo(Map<String, Object> param, String infoType);
	
	Map<String, Object> controlPowerOfDesktop(Map<String, Object> param);
	
	Map<String, Object> clearSessionState(Map<String, Object> param);
}
