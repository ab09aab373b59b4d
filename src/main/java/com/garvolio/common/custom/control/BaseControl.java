/*
 * Writes one incoming request to the debug log: the client address, the URI, the calling method
 * and each parameter whose value type it recognises. It only reads the parameter map and the
 * request, and it must be called straight from the controller method so that the caller lookup
 * names that method.
 */
package com.garvolio.common.custom.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc BaseControl 클래스는 컨트롤러의 기본 구현 클래스로, GW에서 입력받은 요청 정보를 로그로 출력하는 기능을 제공합니다.
 */
public class BaseControl {
	private static final Logger LOG = LoggerFactory.getLogger(BaseControl.class);
	
	/**
	 * 
	 * @desc printRequestParam 메소드는 GW로부터 요청된 파라미터 정보를 확인하기 위해서 로그 처리를 위한 메소드 입니다.
	 * @param param
	 * @param request
	 */
	public void printRequestParam(Map<String, Object> param, HttpServletRequest request) {
		LOG.debug("=======================================================================");
		LOG.debug("========================== REQUEST NODE DATA ==========================");
		LOG.debug("IP ADDRESS = {}", request.getRemoteAddr());
		LOG.debug("URI = {}", request.getRequestURI());
		// Element 0 of the trace is getStackTrace and element 1 is this method, so element 2 is
		// the direct caller; calling through another helper would log that helper instead.
		LOG.debug("CONTROLLER METHOD = {}", Thread.currentThread().getStackTrace()[2]);
		
		Map.Entry<String, Object> entry;
		Iterator<Map.Entry<String, Object>> ir = param.entrySet().iterator();
		while(ir.hasNext()) {
			entry = ir.next();
			
			// Strings, boxed numbers, booleans and maps are logged whole; a null value or any
			// other type, such as an array or a Set, is skipped.
			if( (entry.getValue() instanceof String) || 
				(entry.getValue() instanceof Integer) ||
				(entry.getValue() instanceof Double) ||
				(entry.getValue() instanceof Float) ||
				(entry.getValue() instanceof Long) ||
				(entry.getValue() instanceof Boolean) ||
				(entry.getValue() instanceof Map) ||
				(entry.getValue() instanceof HashMap) ||
				(entry.getValue() instanceof LinkedHashMap) ) {
				LOG.debug("{} = {}", entry.getKey(), entry.getValue());
			} else if( (entry.getValue() instanceof List) ||
					   (entry.getValue() instanceof ArrayList) ||
					   (entry.getValue() instanceof LinkedList) ) {
				Iterator<?> ir1 = ((List<?>)entry.getValue()).iterator();
				while(ir1.hasNext()) {
					LOG.debug("{} = {}", entry.getKey(), ir1.next());
				}
			}
		}
		
		LOG.debug("=======================================================================");
	}
}
