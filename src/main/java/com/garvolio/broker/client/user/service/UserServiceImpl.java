/*
 * Carries out user account changes by reading the user from the local database and sending the
 * change to the manager's REST API, using per-tenant, per-user URLs built from an address read
 * once after injection. A password change decodes and re-encodes the submitted credentials,
 * authenticates them against the database, then PUTs the update and issues a token. A failed
 * authentication instead raises the user's invalid login count on the manager. Methods add and
 * replace keys in the caller's map, and later steps read them.
 */
package com.garvolio.broker.client.user.service;

import com.garvolio.broker.client.user.dao.UserDao;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.http.HttpClient;
import com.garvolio.common.token.service.TokenService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {
	
	private static final Logger LOG = LoggerFactory.getLogger(UserServiceImpl.class);
	
	
	private String hcvkmAddress;
	
	@Autowired
	private UserDao clientUserDao;
	
	@Autowired
	private HttpClient httpClient;
	
	@Autowired
	private EncodingService encodingService;
	
	@Autowired
	private TokenService tokenService;
	
	@Autowired
	private Properties managerProp;
	
	@PostConstruct
	public void init() {
		// Read only here, so a property changed later is not seen by this bean.
		this.hcvkmAddress = this.managerProp.getProperty("hcvkm.address");
	}
	
	/**
	 *  Broker -> Manager URL(For User)
	 */
	private enum USER_REST_URL_PATTERN {
		/**
		 * The placeholders take, in order, the manager address, the tenant id and the user id.
		 */
		HCVK_B_M_USER_01("https://%s/broker/tenant/%s/user/%s") 
		, HCVK_B_M_USER_02("https://%s/broker/tenant/%s/user/%s/login-result") ;

		private USER_REST_URL_PATTERN (String urlPattern) {
			this.urlPattern = urlPattern;
		}

		private final String urlPattern;
		
		public String getUrlPattern() {
			return urlPattern;
		}
	}
	
	private Map<String, Object> getUserbyUserId(Map<String, Object> param) {
		// Only userId is copied, so other keys in the caller's map never reach the query.
		Map<String, Object> queryParam = new HashMap<>();
		queryParam.put("userId", param.get("userId"));
		return clientUserDao.getUser(queryParam);
	}

	@Override
	public Map<String, Object> increasePasswordIncorrectCount(Map<String, Object> param) {
		
		Map<String, Object> userInfo = getUserbyUserId(param);
		if(userInfo == null)
			return null;
		
		Map<String, Object> requestParam =  new HashMap<>();
		
		requestParam.put("ouName", userInfo.get("ouName"));
		requestParam.put("userId", userInfo.get("userId"));
		requestParam.put("domainUserId", userInfo.get("domainUserId"));
		requestParam.put("tenantId", userInfo.get("tenantId"));
		// The stored count may be a number or a string; a stored 2 is sent as 3.
		requestParam.put("invalidLoginCount", Integer.parseInt(userInfo.get("invalidLoginCount").toString()) + 1);
		requestParam.put("invalidLoginFlag", true);
		
		String requestUrl = String.format(USER_REST_URL_PATTERN.HCVK_B_M_USER_01.getUrlPattern() 
										  ,this.hcvkmAddress 
										  ,userInfo.get("tenantId")
										  ,userInfo.get("userId")
										  );
        
		return httpClient.requestForEntity(requestUrl, requestParam, HttpMethod.PUT);
	}
	
	@Override
	public Map<String, Object> updateUser(Map<String, Object> param) {
		
		Map<String, Object> result = null;
		
		try {
			// An unknown userId leaves userInfo null; the exception this causes below is caught
			// and logged, and null is returned.
			Map<String, Object> userInfo = getUserbyUserId(param);
			
			Map<String, Object> requestParam =  new HashMap<>();
			
			// All caller keys are sent, with tenantId, tenantName, domainUserId and ouName then
			// taken from the database row.
			requestParam.putAll(param);
			requestParam.put("tenantId", userInfo.get("tenantId"));
			requestParam.put("tenantName", userInfo.get("tenantName"));
			requestParam.put("domainUserId", userInfo.get("domainUserId"));
			requestParam.put("ouName", userInfo.get("ouName"));
			
			if(param.containsKey("newPassword")) requestParam.put("newPassword", param.get("newPassword"));
			if(param.containsKey("isFirstLogin")) requestParam.put("isFirstLogin", param.get("isFirstLogin"));
			
			String requestUrl = String.format(USER_REST_URL_PATTERN.HCVK_B_M_USER_01.getUrlPattern() 
											  ,this.hcvkmAddress 
											  ,userInfo.get("tenantId")
											  ,userInfo.get("userId")
											  );
			LOG.debug("`e` url = {}", requestUrl);
			
			result = httpClient.requestForEntity(requestUrl, requestParam, HttpMethod.PUT);
		} catch(Exception e) {
			LOG.error("`e` fail to update user... e => {}", e.getMessage(), e);
		}
		
		// A null response and a resultCode equal to the Integer 1 both yield null, which callers
		// treat as failure.
		if(result == null || result.get("resultCode").equals(1))
			result = null;
		return result;
	}
	
	@Override
	public Map<String, Object> updateUserPassword(Map<String, Object> param){
		Map<String, Object> result = new HashMap<String, Object>();
		
		// Authentication runs first and rewrites param in place, so the update and the success
		// result below read the decoded userId, the encrypted password and the userInfo it adds.
		if(!authBase64IdAndPassword(param)) {
			// Returned when no user matches the decoded id and encrypted password.
			result.put("resultCode", "B0004001");
			return result;
		}
	
		if(updateUserInDB(param) == null) {
			// Returned when the manager update fails or answers with resultCode 1.
			result.put("resultCode", "B0004002");
			return result;
		}
		result.put("resultCode", "0");
		result.put("resultData", makeUpdateSuccessResult(param));
		return result; 
	}
	
	private Map<String, Object> updateUserInDB(Map<String, Object> param) {
		// Marks the first login as done; the PUT also carries every other key of param, such as
		// newPassword.
		param.put("isFirstLogin", false);
		return updateUser(param);
	}
	
	
	private Map<String, Object> makeUpdateSuccessResult(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// This is the same map that authIdAndEncPassword stored, so the removals also strip these
		// fields from the userInfo returned to the client, and the token is generated from the
		// stripped map.
		Map<String, Object> userInfo = (Map<String, Object>) param.get("userInfo");
		
		userInfo.remove("invalidLoginCount");
		userInfo.remove("isFirstLogin");
		userInfo.remove("lastInvalidLoginAt");
		userInfo.remove("password");
		userInfo.remove("isEnabled");
		userInfo.remove("desktopList");
		userInfo.remove("diskList");
		
		result.put("userInfo", param.get("userInfo"));
		// Expects the token service result to hold resultData with a tokenInfo entry.
		result.put("tokenInfo",((Map<String, Object>)tokenService.generateToken(userInfo).get("resultData")).get("tokenInfo"));
		return result;
	}
	
	private boolean authBase64IdAndPassword(Map<String, Object> param) {
		String base64Password = (String)param.get("password");
		
		// Both userId and password arrive base64 encoded; the password is then replaced by its
		// aes256 encoding, and the plain text is kept under plainPassword.
		String plainPassword =  encodingService.decode("base64", base64Password);
		param.put("userId", encodingService.decode("base64", (String)param.get("userId")));
		param.put("plainPassword", plainPassword);
		param.put("password", encodingService.encode("aes256", plainPassword));
		return authIdAndEncPassword(param);
	}
	
	private boolean authIdAndEncPassword(Map<String, Object> param) {
		// The whole param map, including the encoded password, serves as the query parameter.
		Map<String, Object> userInfo = clientUserDao.getUser(param);
		if(userInfo == null) {
			doFailureProcess(param);
			return false;
		}
		
		param.put("userInfo",  userInfo);
		return true;
	}
	
	private void doFailureProcess(Map<String, Object> param) {
		// Looks the user up by the decoded userId; for an unknown user this returns null without a
		// request, and the manager's response is discarded.
		increasePasswordIncorrectCount(param);
	}
	
	/**
	 * Same flow as updateUser, but sent to the login-result URL.
	 */
	@Override
	public Map<String, Object> updateUserLoginResult(Map<String, Object> param) {
		
		Map<String, Object> result = null;
		
		try {
			Map<String, Object> userInfo = getUserbyUserId(param);
			
			Map<String, Object> requestParam =  new HashMap<>();
			
			requestParam.putAll(param);
			requestParam.put("tenantId", userInfo.get("tenantId"));
			requestParam.put("tenantName", userInfo.get("tenantName"));
			requestParam.put("domainUserId", userInfo.get("domainUserId"));
			requestParam.put("ouName", userInfo.get("ouName"));
						
			String requestUrl = String.format(USER_REST_URL_PATTERN.HCVK_B_M_USER_02.getUrlPattern() 
											  ,this.hcvkmAddress 
											  ,userInfo.get("tenantId")
											  ,userInfo.get("userId")
											  );
			
			LOG.debug("`e` url = {}", requestUrl);
			
			result = httpClient.requestForEntity(requestUrl, requestParam, HttpMethod.PUT);
		} catch(Exception e) {
			LOG.error("`e` fail to update user... e => {}", e.getMessage(), e);
		}
		
		if(result == null || result.get("resultCode").equals(1))
			result = null;
		return result;
	}

}
