/*
 * Three POST endpoints, one per log source. Each hands the body map straight to the LogService
 * method for that source and returns its map. No produces type is declared, so the answer's
 * content type is left to Spring's negotiation, and the servlet request is not read.
 */
package com.garvolio.common.log.control;

import com.garvolio.common.log.service.LogService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Takes the audit logs of agents, clients and the gateway.
 */
@RestController
public class LogControl {

    @Autowired
    private LogService logService;

    /**
     * The paths differ only in their last segment, and each maps to its own LogService method with
     * no shared dispatch.
     */
    @RequestMapping(value = "/logs/type/agent", method = RequestMethod.POST)
    public Map<String, Object> loggingAuditLogForAgent(HttpServletRequest request, @RequestBody Map<String, Object> requestParam) {
        return logService.loggingAuditLogForAgent(requestParam);
    }

    @RequestMapping(value = "/logs/type/client", method = RequestMethod.POST)
    public Map<String, Object> loggingAuditLogForClient(HttpServletRequest request, @RequestBody Map<String, Object> requestParam) {
        return logService.loggingAuditLogForClient(requestParam);
    }

    @RequestMapping(value = "/logs/type/gateway", method = RequestMethod.POST)
    public Map<String, Object> loggingAuditLogForGateway(HttpServletRequest request, @RequestBody Map<String, Object> requestParam) {
        return logService.loggingAuditLogForGateway(requestParam);
    }
}
