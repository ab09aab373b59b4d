/*
 * Authenticates a client login through a fixed chain of checks, each returning its own result code
 * on failure: credentials, allowed address, lockout, token issue, then a database reset of the
 * failure counter. The request map serves as shared scratch state. The credential step rewrites
 * userId and password and adds plainPassword and userInfo, and token issuing adds tokenInfo; later
 * steps read what earlier ones stored, so the order matters. Logout only answers success.
 */
package com.garvolio.broker.client.login.service;

import com.garvolio.broker.client.user.dao.UserDao;
import com.garvolio.broker.client.user.service.UserService;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.network.NetworkUtil;
import com.garvolio.common.token.service.TokenService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class LoginServiceImpl implements LoginService {
	private static final Logger LOG = LoggerFactory.getLogger(LoginServiceImpl.class);
	
	/**
	 * After five failed logins an account is locked until 60 seconds past the last failure,
	 * compared in seconds against lastInvalidLoginAt.
	 */
	private static final int MAX_LOGIN_PROHIBIT_COUNT = 5;
	private static final long LOGIN_PROHIBIT_TIME = 1 * 60;	//60sec
	
	@Autowired
	private UserDao clientUserDao;
	
	@Autowired
	private EncodingService encodingService;
	
	@Autowired
	private UserService userService;

	@Autowired
	private TokenService tokenService;
	
	@Override
	public Map<String, Object> login(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		if(!authBase64IdAndPassword(param)){
			// userInfo is null when the id-only lookup finds nothing, so that test must come
			// first; otherwise a locked account reports B0002003 whatever the password, and others
			// B0002001.
			result.put("resultCode", param.get("userInfo") != null && isProhibitState(param) ? "B0002003" : "B0002001");
			return result;
		}
		
		// Reached with userInfo set; a locked account at a disallowed address still reports the
		// lock code.
		if(!isAccessableClient(param)) {
			result.put("resultCode", isProhibitState(param) ? "B0002003" : "B0002002");
			return result;
		}
		
		// Correct credentials and address do not bypass an active lock.
		if(isProhibitState(param)) {
			result.put("resultCode", "B0002003");
			return result;
		}
			
		if(!issueUserToken(param)){
			result.put("resultCode", "B0002004");
			return result;
		}
		
		if(!updateLoginResultInDB(param)){
			result.put("resultCode", "B0002005");
			return result;
		}
		
		result.put("resultCode", "0");
		result.put("resultData", makeLoginSuccessResult(param));
		
		return result;
	}
	
	/**
	 * Access is granted if any allowed-address row matches, and an empty list denies; the loop
	 * keeps scanning after a match without changing the outcome.
	 */
	private boolean isAccessableClient(Map<String, Object> param) {
		boolean isAccessable = false;
		List<Map<String, Object>> clientAccessableAddressList = clientUserDao.getAccesableUserAddressList(param);
		for(Map<String, Object> addressInfo : clientAccessableAddressList) {
			String accessableMac = (String)addressInfo.get("mac");
			String accessableStartIp = (String)addressInfo.get("startIp");
			String accessableEndIp = (String)addressInfo.get("endIp");
			if(isAccessableClientAddress(param, accessableMac, accessableStartIp, accessableEndIp)) {
				isAccessable = true;
			}
		}
		LOG.debug("============================= [login] is aaccesable client? = {}", isAccessable);
		return isAccessable;
	}
	
	private boolean isAccessableClientAddress(Map<String, Object> param, String accessableMac, String accessableStartIp, String accessableEndIp) {
		// the address the call comes from, not the one the client claims
		String clientIp = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
		String clientMac = (String)param.get("clientMac");
		
		if(!isAccessableClientMac(clientMac, accessableMac)) {
			return false;
		}
		
		if(!isAccessableClientIp(clientIp, accessableStartIp, accessableEndIp)) {
			return false;
		}
		return true;
	}
	
	private boolean isAccessableClientIp(String clientIp, String accessableStartIp, String accessableEndIp) {
		// A missing start or end bound turns off the IP check for that row, so a row with a mac
		// and no range matches on MAC alone.
		return accessableStartIp == null || accessableEndIp == null || NetworkUtil.isRangeIpV4Address(accessableStartIp, accessableEndIp, clientIp);
	}
	
	private boolean isAccessableClientMac(String clientMac, String accessableMac) {
		// A null mac in the row accepts any client MAC, including a missing one.
		return accessableMac == null || accessableMac.equals(clientMac);
	}
	
	private boolean updateLoginResultInDB(Map<String, Object> param) {
		Map<String, Object> updateParam = new HashMap<>();
		updateParam.put("userId", param.get("userId"));
		updateParam.put("invalidLoginCount", 0);
		updateParam.put("invalidLoginFlag", false);
		
		LOG.debug("============================= [login] start login result update");
		// Success is judged only by a non-null return from the user service.
		return userService.updateUserLoginResult(updateParam) != null; 
	}
	
	private Map<String, Object> makeLoginSuccessResult(Map<String, Object> param) {
		LOG.debug("============================= [login] start to make login result");
		Map<String, Object> result = new HashMap<>();
		
		// This is the same map stored in param, so the removals strip it there too; the stored
		// password, failure data and disk and desktop lists never reach the response.
		Map<String, Object> userInfo = (Map<String, Object>) param.get("userInfo");
		userInfo.remove("invalidLoginCount");
		userInfo.remove("lastInvalidLoginAt");
		userInfo.remove("password");
		userInfo.remove("diskList");
		userInfo.remove("desktopList");
		
		result.put("tokenInfo", param.get("tokenInfo"));
		result.put("userInfo", param.get("userInfo"));
		
		return result;
	}
	
	private boolean issueUserToken(Map<String, Object> param) {
		boolean issueTokenResult = false;
		Map<String, Object> tokenGenerationResult = tokenService.generateToken(param);
		String resultCode = (String) tokenGenerationResult.get("resultCode");
		// Only resultCode "0" counts; any other code leaves tokenInfo unset and fails the login
		// with B0002004.
		if ("0".equals(resultCode)) {
			Map<String, Object> resultData = (Map<String, Object>) tokenGenerationResult.get("resultData");
			param.put("tokenInfo", resultData.get("tokenInfo"));
			issueTokenResult = true;
		}
		
		LOG.debug("============================= [login] is issue token? = {}", issueTokenResult);
		return issueTokenResult;
	}
	
	private boolean isProhibitState(Map<String, Object> param) {
		boolean isProhibitState = false;
		
		Map<String, Object> userInfo = (Map<String, Object>)param.get("userInfo");
		// Unboxes the stored count, so userInfo must be non-null and carry invalidLoginCount; a
		// missing lastInvalidLoginAt counts as time 0, which never falls inside the window.
		int invalidLoginCount = (int)userInfo.get("invalidLoginCount"); 
		long lastInvalidLoginTime = userInfo.get("lastInvalidLoginAt") == null ? 0 : Long.parseLong(userInfo.get("lastInvalidLoginAt").toString());
		
		long currentTime = System.currentTimeMillis() / 1000L;
		
		// Example: count 5, last failure at 1000 and now 1030 give 1060 > 1030, so locked; at 1060
		// the test is false and login proceeds; with count 4 there is never a lock.
		if((invalidLoginCount >= MAX_LOGIN_PROHIBIT_COUNT) && (lastInvalidLoginTime + LOGIN_PROHIBIT_TIME) > currentTime) {
			isProhibitState = true;
		}
		
		LOG.debug("============================= [login] is prohibit state? = {}", isProhibitState);
		return isProhibitState;
	}
	
	private boolean authBase64IdAndPassword(Map<String, Object> param) {
		String base64UserId = (String)param.get("userId");
		String base64Password = (String)param.get("password");
		
		// The password is base64-decoded, re-encoded with aes256 under the password key that the
		// later user lookup receives, and the plain form is kept beside it; userId is replaced by
		// its decoded value.
		String plainPassword = encodingService.decode("base64", base64Password);
		
		param.put("userId", encodingService.decode("base64", base64UserId));
		param.put("password", encodingService.encode("aes256", plainPassword));
		param.put("plainPassword", plainPassword);
		
		LOG.debug("============================= [login] start auth");
		return authIdAndPassword(param);
	}
	
	private boolean authIdAndPassword(Map<String, Object> param) {
		Map<String, Object> userInfo = clientUserDao.getUser(param);
		
		LOG.debug("============================= [login] retrieved userInfo = {}", userInfo);
		
		if(userInfo == null) {
			// the user's lock state, so that a locked account answers alike for any password
			Map<String, Object> userIdParam = new HashMap<>();
			userIdParam.put("userId", param.get("userId"));
			param.put("userInfo", clientUserDao.getUser(userIdParam));
			// The counter update receives the whole param, including the decoded userId and a
			// userInfo that may be null.
			doFailureProcess(param);
			return false;
		}
		
		param.put("userInfo", userInfo);
		return true;
	}
	
	private void doFailureProcess(Map<String, Object> param) {
		userService.increasePasswordIncorrectCount(param);
	}
	
	@Override
	public Map<String, Object> logout(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<>();
		try {
			// Logout keeps no state here and answers resultCode 0.
			result.put("resultCode", "0");
		} catch (Exception e) {
			e.printStackTrace();
			result.put("resultCode", "B0003001");
		}
		return result;
	}
}
