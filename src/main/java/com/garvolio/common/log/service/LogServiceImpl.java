/*
 * Turns audit payloads sent by agents and clients into audit log value objects and writes them to
 * dedicated named SLF4J loggers; gateway payloads are only written at debug level. The agent and
 * client methods read their fields from the nested requestNodeData map. They convert the
 * epoch-millisecond loggingDt into a local date-time in the server's default zone and map the raw
 * status code through LoggingUtil. The client path also Base64-decodes the user id through
 * EncodingService. All three methods finish by passing param and a per-kind RESULT_CODE_MAPPING
 * constant to the inherited getResultMap.
 */
package com.garvolio.common.log.service;

import com.google.gson.Gson;
import com.garvolio.common.custom.encoding.encoder.EncoderType;
import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.log.util.LoggingUtil;
import com.garvolio.logger.AgentAuditLogVO;
import com.garvolio.logger.ClientAuditLogVO;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service("logService")
public class LogServiceImpl extends BaseService implements LogService {
    /**
     * Loggers looked up by name rather than by class, so logging configuration keyed on these
     * names decides where agent and client audit entries go.
     */
    private static final Logger agentLog = LoggerFactory.getLogger("AgnetAudit");
    private static final Logger clientLog = LoggerFactory.getLogger("ClientAudit");
    private static final Logger LOG = LoggerFactory.getLogger(LogServiceImpl.class);

    @Autowired
    private LoggingUtil loggingUtil;

    @Autowired
    private Gson gson;

    @Autowired
    private RestTemplate logRestTemplate;

    @Autowired
    private EncodingService encodingService;

    /**
     * AGENT 기동 간 로그 적재 처리
     */
    @Override
    public Map<String, Object> loggingAuditLogForAgent(Map<String, Object> param) {
        // requestNodeData must be present: if the key is missing this is null, and the get calls
        // below throw NullPointerException.
        Map<String, Object> requestNodeData = (Map<String, Object>) param.get("requestNodeData");

        String strLogDt = null;
        long lLogDt = 0L;
        LocalDateTime logDt = null;

        String loggerIp = null;
        String loggerTenantId = null;
        String loggerTenantName = null;

        String jobObject = null;
        String jobCode = null;
        String inputParam = null;
        String outputParam = null;
        String agentJobStatus = null;
        String jobStatus = null;
        String errorMessage = null;

        strLogDt = (String) requestNodeData.get("loggingDt");
        // loggingDt arrives as a decimal string of epoch milliseconds; Long.parseLong throws
        // NumberFormatException on null or non-numeric text, ending the call before anything is
        // logged.
        lLogDt = Long.parseLong(strLogDt);
        // Converted in the JVM's default time zone, e.g. 0 becomes 1970-01-01T09:00 on a UTC+9
        // host, which is the ISO text that toString puts into the log entry.
        logDt = LocalDateTime.ofInstant(Instant.ofEpochMilli(lLogDt), ZoneId.systemDefault());

        loggerIp = (String) requestNodeData.get("loggingAgentIp");
        loggerTenantId = (String) requestNodeData.get("requestTenantId");
        loggerTenantName = (String) requestNodeData.get("requestTenantName");

        jobObject = (String) requestNodeData.get("jobObject");
        jobCode = (String) requestNodeData.get("jobCode");

        inputParam = (String) requestNodeData.get("requestParam");
        outputParam = (String) requestNodeData.get("resultParam");
        agentJobStatus = (String) requestNodeData.get("jobStatusCode");
        // Maps "0" to the START code, "1" to SUCCESS and any other value to FAIL; a null
        // jobStatusCode throws NullPointerException inside the switch.
        jobStatus = loggingUtil.getResultJobStatusCodeForClient(agentJobStatus);
        errorMessage = (String) requestNodeData.get("errorMessage");

        AgentAuditLogVO log = new AgentAuditLogVO()
                .logDt(logDt.toString())
                .loggerIp(loggerIp)
                .loggerTenantId(loggerTenantId)
                .loggerTenantName(loggerTenantName)
                .jobCode(jobCode)
                .inputParam(inputParam)
                .outputParam(outputParam)
                .jobStatus(jobStatus);

        // StringUtils.isEmpty rejects both null and "", so the value object's errorMessage is only
        // set when the sender supplied real text.
        if(!StringUtils.isEmpty(errorMessage)) {
            log.errorMessage(errorMessage);
        }

        // Written at INFO level, so the entry appears only when the AgnetAudit logger is enabled
        // at INFO or finer.
        agentLog.info("{}{}", logRestTemplate, log);

        // The response is built from the original param by the inherited getResultMap, selected by
        // the agent mapping constant.
        return super.getResultMap(param, RESULT_CODE_MAPPING.Agent_Log);
    }

    /**
     * CLIENT 기동 간 로그 적재 처리
     */
    @Override
    public Map<String, Object> loggingAuditLogForClient(Map<String, Object> param) {
        String requestNodeName = (String) param.get("requestNodeName");
        String reuqestNodeVersion = (String) param.get("requestNodeVersion");
        // Same precondition as the agent path: requestNodeData must be a map, or the reads below
        // fail with NullPointerException.
        Map<String, Object> requestNodeData = (Map<String, Object>) param.get("requestNodeData");

        String strLogDt = null;
        long lLogDt = 0L;
        LocalDateTime logDt = null;

        String loggerIp = null;
        String loggerTenantId = null;
        String loggerTenantName = null;
        String jobObject = null;
        String jobCode = null;
        String encodedRequestUserId = null;
        String requestUserId = null;
        String inputParam = null;
        String outputParam = null;
        String clientJobStatus = null;
        String jobStatus = null;
        String errorMessage = null;

        strLogDt = (String) requestNodeData.get("loggingDt");
        lLogDt = Long.parseLong(strLogDt);
        logDt = LocalDateTime.ofInstant(Instant.ofEpochMilli(lLogDt), ZoneId.systemDefault());

        // The IP is read from loggingClientIp, whereas the agent path reads loggingAgentIp.
        loggerIp = (String) requestNodeData.get("loggingClientIp");
        loggerTenantId = (String) requestNodeData.get("requestTenantId");
        loggerTenantName = (String) requestNodeData.get("requestTenantName");

        jobObject = (String) requestNodeData.get("jobObject");
        jobCode = (String) requestNodeData.get("jobCode");
        encodedRequestUserId = (String) requestNodeData.get("requestUserId");
        // The user id is sent Base64-encoded and is decoded before logging; all other fields are
        // logged exactly as received.
        requestUserId = encodingService.decode(EncoderType.BASE64, encodedRequestUserId);

        inputParam = (String) requestNodeData.get("requestParam");
        outputParam = (String) requestNodeData.get("resultParam");
        clientJobStatus = (String) requestNodeData.get("jobStatusCode");
        // Uses the same status mapping as the agent path, so "1" means SUCCESS here too.
        jobStatus = loggingUtil.getResultJobStatusCodeForClient(clientJobStatus);
        errorMessage = (String) requestNodeData.get("errorMessage");

        ClientAuditLogVO log = new ClientAuditLogVO()
                .logDt(logDt.toString())
                .loggerIp(loggerIp)
                .requestUserId(requestUserId)
                .loggerTenantId(loggerTenantId)
                .loggerTenantName(loggerTenantName)
                .jobCode(jobCode)
                .inputParam(inputParam)
                .outputParam(outputParam)
                .jobStatus(jobStatus);

        if(!StringUtils.isEmpty(errorMessage)) {
            log.errorMessage(errorMessage);
        }

        // INFO entry on the ClientAudit logger, whose routing is configured separately from the
        // agent logger.
        clientLog.info("{}{}", logRestTemplate, log);

        return super.getResultMap(param, RESULT_CODE_MAPPING.Client_Log);
    }

    /**
     * Gateway 에서 기동 간 로그 적재 처리
     */
    @Override
    public Map<String, Object> loggingAuditLogForGateway(Map<String, Object> param) {
        // Gateway payloads are not turned into a value object; the whole param map is printed at
        // DEBUG through the class logger only.
        LOG.debug("{}", param);

        return super.getResultMap(param, RESULT_CODE_MAPPING.Gateway_Log);
    }
}
