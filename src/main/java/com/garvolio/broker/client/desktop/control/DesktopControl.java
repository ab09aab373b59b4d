/*
 * Exposes four JSON endpoints under /client. Each one logs the request body through the base
 * class's printRequestParam, passes the raw parameter map to the injected DesktopService, and
 * returns the service's map as the response. The desktop-instance endpoint chooses between two
 * service methods based on a nested infoType field, while the other endpoints forward directly.
 * Only the injected service and the static logger are held between requests.
 */
package com.garvolio.broker.client.desktop.control;

import com.garvolio.broker.client.desktop.service.DesktopService;
import com.garvolio.common.custom.control.BaseControl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlet4preview.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesktopControl extends BaseControl {
	
	private static final Logger LOG = LoggerFactory.getLogger(DesktopControl.class);

	@Autowired
	private DesktopService desktopService;
	
	@RequestMapping(value = "/client/pool", method = RequestMethod.POST, 
			consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> getAssignedPoolForUser(HttpServletRequest request, HttpServletResponse response, 
			@RequestBody Map<String,Object> param) {
		// Logging happens before the service call, so the body is recorded even when the service
		// later fails.
		super.printRequestParam(param, request);
		
		Map<String, Object> result = this.desktopService.getAssignedPoolForUser(param);
		LOG.debug("`c` output [getAssignedDesktopForUser] = {}", result);
		return result;
	}
	
	@RequestMapping(value = "/client/desktop/instance", method = RequestMethod.POST, 
			consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> getAssignedDesktopForUser(HttpServletRequest request, HttpServletResponse response, 
			@RequestBody Map<String,Object> param) {
		
		super.printRequestParam(param, request);
		
		Map<String, Object> result = new HashMap<>();
		// infoType is read from the nested requestNodeData object. If requestNodeData is absent,
		// get is called on null and a NullPointerException results; if infoType is absent,
		// toLowerCase below does the same.
		String infoType = (String)((Map)param.get("requestNodeData")).get("infoType");
		
		// infoType
		// 	(1) connection : 접속용 데스크탑 정보 조회
		//	(2) info		: 데스크탑 정보만 조회
		switch(infoType.toLowerCase()) {
			// Matching is case-insensitive, so "Connection" or "INFO" also match, but the service
			// receives infoType exactly as sent, not lowercased.
			case "connection":
				result = this.desktopService.getAssignedDesktopForUserToConnect(param, infoType);
				break;
				
			case "info":
				result = this.desktopService.getAssignedDesktopForUserOnlyInfo(param, infoType);
				break;
		}
		
		// Any infoType other than the two cases matches nothing, so the empty HashMap created
		// above is returned as the response.
		LOG.debug("`c` output [getAssignedDesktopForUser] = {}", result);
		return result;
	}
	
	@RequestMapping(value = "/client/desktop/powerControl", method = RequestMethod.POST, 
			consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> controlPowerOfDesktop(HttpServletRequest request, HttpServletResponse response, 
			@RequestBody Map<String,Object> param) {
		super.printRequestParam(param, request);
		
		Map<String, Object> result = this.desktopService.controlPowerOfDesktop(param);
		
		return result;
	}
	
	/**
	 * This is the only endpoint mapped to PUT; the other three are POST, and all four require a
	 * JSON body in UTF-8.
	 */
	@RequestMapping(value = "/client/clearSession", method = RequestMethod.PUT, 
			consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> clearSessionState(HttpServletRequest request, HttpServletResponse response, 
			@RequestBody Map<String,Object> param) {
		super.printRequestParam(param, request);
		
		Map<String, Object> result = this.desktopService.clearSessionState(param);
		
		return result;
	}
}
