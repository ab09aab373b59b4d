/*
 * Forwards an integrity check to the client node that made the current HTTP request. It builds an
 * HTTPS URL from the caller's remote address and a fixed port, POSTs a trimmed copy of the
 * incoming fields, and turns the reply's resultData into the broker's result map. Any exception on
 * the way, from a cast or the HTTP call, becomes an error result instead of propagating.
 */
package com.garvolio.broker.client.integrity.service;

import com.garvolio.common.custom.service.BaseService;
import com.garvolio.common.http.HttpClient;
import com.garvolio.common.integrity.service.IntegrityService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service(value = "clientIntegrityService")
public class ClientIntegrityServiceImpl extends BaseService implements IntegrityService {
	private static final Logger LOG = LoggerFactory.getLogger(ClientIntegrityServiceImpl.class);
	
	/**
	 * Nested and private, so only this service uses it; the two %s take the node address and then
	 * the port.
	 */
	private enum CLIENT_REST_URL_PATTERN {
		HCVK_B_C_INTEGRITY_01	("https://%s:%s/control/integrity");
		
		private final String urlPattern;
		
		private CLIENT_REST_URL_PATTERN(String urlPattern){
			this.urlPattern = urlPattern;
		}
		
		public String getUrlPattern(){
			return this.urlPattern;
		}
	}
	
	private static final String CLIENT_PORT = "4001";
	
	@Autowired
	private HttpClient httpClient;

	@Override
	public Map<String, Object> checkIntegrity(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// the client node asked is the one that calls, not an address the body names
			String clientIp = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
			
			String url = String.format(CLIENT_REST_URL_PATTERN.HCVK_B_C_INTEGRITY_01.getUrlPattern(), clientIp, CLIENT_PORT);
			
			Map<String, Object> requestParam = makeIntegrityCheckReqParam(param);
			
			LOG.debug("URL = {}", url);
			LOG.debug("REQUEST DATA = {}", requestParam);
			
			// The reply map replaces the empty result; only its resultData entry, which may be
			// absent, is mapped below.
			result  = httpClient.requestForEntity(url, requestParam, HttpMethod.POST);
			LOG.debug("integrity request result = {}", result);
			return getResultMap(result.get("resultData"),RESULT_CODE_MAPPING.Client_Integrity);
		} catch (Exception e) {
			LOG.debug("==================== fail to agent integrity check e => {}", e);
			return getResultMap(null,RESULT_CODE_MAPPING.Client_Integrity, e);
		}
	}
	
	private Map<String, Object> makeIntegrityCheckReqParam(Map<String, Object> param){
		Map<String, Object> restReqParam = new HashMap<String, Object>();
		
		restReqParam.put("requestNodeName", param.get("requestNodeName"));
		restReqParam.put("requestNodeVersion", param.get("requestNodeVersion"));
		// The node receives only name and version; other input fields are dropped and
		// requestNodeData is sent as an explicit null.
		restReqParam.put("requestNodeData", null);
		
		return restReqParam;
	}
}
