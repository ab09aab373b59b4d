/*
 * Audit logging contract: agent, client and gateway entries each take a request map and return a
 * result map.
 */
package com.garvolio.common.log.service;

import java.util.Map;

public interface LogService {
    Map<String, Object> loggingAuditLogForAgent(Map<String, Object> param);
    Map<String, Object> loggingAuditLogForClient(Map<String, Object> param);
    Map<String, Object> loggingAuditLogForGateway(Map<String, Object> param);

}
