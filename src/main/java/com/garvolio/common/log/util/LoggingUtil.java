/*
 * Helpers that gather audit data around AspectJ join points and servlet requests. They provide the
 * caller IP from the remote address, all request headers as a map, the argument bound to the
 * @RequestBody parameter, and a job code looked up in injected Properties under
 * "ClassName.methodName". They also translate status codes: client-sent codes become LogStatusCode
 * strings, and a result map's resultCode becomes SUCCESS or FAIL, with the failing code returned
 * as the error message. The JoinPoint and ProceedingJoinPoint overloads share private
 * implementations, so before and around advice get identical results.
 */
package com.garvolio.common.log.util;

import com.garvolio.common.custom.log.LogStatusCode;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
public class LoggingUtil {
    /**
     * Empty string returned when no job code is configured and when a result did not fail, so
     * these callers get a non-null value.
     */
    private static final String DEFAULT_ERROR_MESSAGE = "";

    private static final Logger LOG = LoggerFactory.getLogger(LoggingUtil.class);

    /**
     * Injected Properties bean mapping "SimpleClassName.methodName" keys to job codes.
     */
    @Autowired
    private Properties propJobCode;

    /**
     * Request 로 들어온 요청의 요청자 IP 조회
     */
    public String getLoggerIpAtRequest(HttpServletRequest request) {
        // getRemoteAddr gives the immediate peer's address, so behind a proxy this is the proxy
        // rather than a forwarded client address.
        String loggerIp = request.getRemoteAddr();

        return loggerIp;
    }


    /**
     * joinPoint 활용해서 JobCode 조회
     */
    public String getJobcode(JoinPoint joinPoint) {
        // The key uses the target's simple class name (no package) and the method name only, so
        // overloaded methods of one class share a single job code.
        String targetClassName = joinPoint.getTarget().getClass().getSimpleName();
        String targetMethodName = joinPoint.getSignature().getName();

        return getJobCode(targetClassName, targetMethodName);
    }

    public String getJobcode(ProceedingJoinPoint joinPoint) {
        String targetClassName = joinPoint.getTarget().getClass().getSimpleName();
        String targetMethodName = joinPoint.getSignature().getName();

        return getJobCode(targetClassName, targetMethodName);
    }

    /**
     * e.g. class OrderController and method create produce the key OrderController.create.
     */
    private String getJobCode(String className, String methodName) {
        // .properties 에서의 key 는 다음과 같은 형식으로 구성
        // {className}.{methodName}=jobCode
        String keyFormat = "{className}.{methodName}"
                .replace("{className}", className)
                .replace("{methodName}", methodName);

        // An unlisted key falls back to the empty default instead of null.
        return propJobCode.getProperty(keyFormat, DEFAULT_ERROR_MESSAGE);
    }


    /**
     * Request 로 들어온 요청의 요청자 IP 조회
     */
    public String getRequestClientIpAtRequest(HttpServletRequest request) {
        // Same remote-address lookup as getLoggerIpAtRequest.
        String clientIp = request.getRemoteAddr();

        return clientIp;
    }

    /**
     * Request 로 들어온 요청의 헤더 정보 추출
     */
    public Map<String, Object> getRequestHeaderAtRequest(HttpServletRequest request) {
        Map<String, Object> requestHeader = new HashMap<>();

        Enumeration<String> headerNameIterator = request.getHeaderNames();
        // Each header name is stored once; for a header sent several times getHeader yields only
        // its first value, so later values are not kept.
        while (headerNameIterator.hasMoreElements()) {
            String headerName = headerNameIterator.nextElement();
            Object headerValue = request.getHeader(headerName);

            requestHeader.put(headerName, headerValue);
        }

        return requestHeader;
    }


    /**
     * Request 로 들어온 요청 데이터 추출
     *      - target method 내에서 parameter 로 RequestBody 값을 쓰고 있을 경우 해당 값을 추출
     */
    public Object getRequestBodyAnnotatedArgsAtMethod(JoinPoint joinPoint) {
        // 모든 method arguments 에 대해서 payload 를 추출할 수는 없으므로 @RequestBody 가 적용된 인수에 대해서만 추출 가능
        Method targetMethod = MethodSignature.class.cast(joinPoint.getSignature()).getMethod();
        // getArgs is aligned by index with the method's declared parameters, which the private
        // overload relies on.
        Object[] targetMethodArgsData = joinPoint.getArgs();

        return getRequestBodyAnnotatedArgsAtMethod(targetMethod, targetMethodArgsData);
    }

    public Object getRequestBodyAnnotatedArgsAtMethod(ProceedingJoinPoint joinPoint) {
        // The cast assumes a method-execution join point; any other signature type throws
        // ClassCastException.
        Method targetMethod = MethodSignature.class.cast(joinPoint.getSignature()).getMethod();
        Object[] targetMethodArgsData = joinPoint.getArgs();

        return getRequestBodyAnnotatedArgsAtMethod(targetMethod, targetMethodArgsData);
    }

    private Object getRequestBodyAnnotatedArgsAtMethod(Method method, Object[] realParams) {
        Parameter[] methodParameters = method.getParameters();

        // Returns the argument at the first parameter carrying @RequestBody, or null when none
        // does; e.g. for save(@PathVariable id, @RequestBody dto) the result is args[1].
        for(int index = 0; index < methodParameters.length; index++) {
            Parameter methodParameter = methodParameters[index];
            boolean isExistRequestBodyAnnotation = (methodParameter.getDeclaredAnnotation(RequestBody.class) != null);
            if(isExistRequestBodyAnnotation) {
                return realParams[index];
            }
        }

        return null;
    }


    public String getResultJobStatusCodeForClient(String clientResultStatusCode) {
        // Exact string match: "0" gives START, "1" gives SUCCESS, and anything else, such as "2"
        // or "", gives FAIL; a null argument throws NullPointerException.
        switch(clientResultStatusCode) {
            case "0":
                return LogStatusCode.START.code();
            case "1":
                return LogStatusCode.SUCCESS.code();
        }

        return LogStatusCode.FAIL.code();
    }

    public LogStatusCode getResultJobStatusCode(Map<String, Object> resultParamMap) {
        String resultCode = (String) resultParamMap.get("resultCode");
        // StringUtils.equals is null-safe, so a missing resultCode counts as FAIL; note that here
        // "0" means success, while client status codes use "1".
        return StringUtils.equals("0", resultCode) ? LogStatusCode.SUCCESS : LogStatusCode.FAIL;
    }

    public String getErrorMessageCode(Map<String, Object> resultParamMap) {
        LogStatusCode resultJobStatusCode = getResultJobStatusCode(resultParamMap);

        if(LogStatusCode.FAIL.equals(resultJobStatusCode)) {
            // On failure the raw resultCode itself becomes the error message, e.g. "E100" is
            // returned as-is; a missing resultCode returns null.
            return (String) resultParamMap.get("resultCode");
        }

        return DEFAULT_ERROR_MESSAGE;
    }

    public void writeChannelLog(long logDt, String loggerIp, String loggingServerType,
                                String loggerTenantId, String loggerTenantName,
                                String jobObject, String jobCode,
                                String requestChannelType, String requestClientIp, Map<String, Object> requestHeader, Object requestBody,
                                Map<String, Object> resultParam,
                                String jobStatus, String errorMessage) {
    }
}
