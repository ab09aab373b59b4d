/*
 * Writes a channel audit record after a client controller's request-mapping method returns
 * normally. LoggingUtil supplies the logger and client IPs, job code, request body and headers,
 * and the broker is marked as logging server with the client as channel. The returned map, with
 * the status and error message LoggingUtil derives from it, completes the record, which goes to
 * the ChannelAudit logger. A controller that ends with an exception never reaches this advice.
 */
package com.garvolio.common.aspect.logging;

import com.google.gson.Gson;
import com.garvolio.common.custom.log.LogServerType;
import com.garvolio.common.custom.log.LogStatusCode;
import com.garvolio.common.log.util.LoggingUtil;
import com.garvolio.logger.ChannelAuditLogVO;

import java.time.LocalDateTime;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Aspect
@Component
public class ClientChannelLoggingAspect implements InitializingBean {
	/**
	 * Audit records use the logger named ChannelAudit, separate from this class's diagnostic
	 * logger.
	 */
	private static final Logger auditLog = LoggerFactory.getLogger("ChannelAudit");
	private static final Logger LOG = LoggerFactory.getLogger(ClientChannelLoggingAspect.class);

	@Autowired
	private LoggingUtil loggingUtil;

	@Autowired
	private Gson gson;

	@Autowired
	private RestTemplate logRestTemplate;
	

	public void afterPropertiesSet() throws Exception {
		LOG.debug( "-------------------------------------------------------------------------------------------------------------" );		
		LOG.debug( "[{}] is configurated now. ", this.getClass().getSimpleName() );		
		LOG.debug( "-------------------------------------------------------------------------------------------------------------\n" );

	}
	
	
	@AfterReturning(
            pointcut = "execution(* com.garvolio.broker.client.*.control..*.*(..)) && @annotation(org.springframework.web.bind.annotation.RequestMapping) && args(request, ..)",
            returning= "responseBody")
    public void hookClientControllerRequest(JoinPoint joinPoint, HttpServletRequest request, Map<String, Object> responseBody) throws Throwable{

		LOG.info( "=========================== [C-LOGGING-ASPECT] URI = {}, METHOD = {}", request.getRequestURI(), request.getMethod() );

		String loggerIp = loggingUtil.getLoggerIpAtRequest(request);
		LogServerType loggerServerType = LogServerType.BROKER;
		String jobObject = "";
        String jobCode = loggingUtil.getJobcode(joinPoint);
        Object requestBody = loggingUtil.getRequestBodyAnnotatedArgsAtMethod(joinPoint);
		String requestClientIp = loggingUtil.getRequestClientIpAtRequest(request);
        Map<String, Object> requestHeader = loggingUtil.getRequestHeaderAtRequest(request);
		LogServerType requestChannelType = LogServerType.CLIENT;
		
        
		ChannelAuditLogVO log 
		= new ChannelAuditLogVO()
				.logDt(LocalDateTime.now().toString())
				.loggerIp(loggerIp)
				.loggingServerType(loggerServerType.code())
				.jobCode(jobCode)
				.requestChannelType(requestChannelType.code())
				.requestClientIp(requestClientIp)
				.requestHeader(requestHeader.toString());
				
		
		// A serialization failure is swallowed, leaving the record without a request body rather
		// than aborting the audit.
		if (requestBody != null) {
			try {
				log.requestBody(gson.toJson(requestBody));
			} catch (Exception e) {}
		}
        
        LogStatusCode resultJobStatusCode = loggingUtil.getResultJobStatusCode(responseBody);
		String errorMessage = loggingUtil.getErrorMessageCode(responseBody);
  
		
		// responseBody must be non-null at this point, otherwise toString throws and the record is
		// lost.
		log.resultParam(responseBody.toString());
		log.jobStatus(resultJobStatusCode.code());
		
		if (!StringUtils.isEmpty(errorMessage)) {
			log.errorMessage(errorMessage);
		}
		
		// Logging happens only with a resolved job code; a null or empty code means no audit line
		// is emitted.
		if (!org.apache.commons.lang.StringUtils.isEmpty(jobCode)) {
			auditLog.info("{}{}", this.logRestTemplate, log);
		}
	}
}
