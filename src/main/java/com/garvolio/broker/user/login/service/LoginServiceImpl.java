package com.garvolio.broker.user.login.service;

import com.garvolio.broker.user.user.dao.UserInfoDao;
import com.garvolio.common.custom.encoding.encoder.EncoderType;
import com.garvolio.common.custom.service.BaseUserService;
import com.garvolio.common.encoding.service.EncodingService;
import com.garvolio.common.token.service.TokenService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("userLoginService")
public class LoginServiceImpl extends BaseUserService implements LoginService {

	private static final Logger LOG = LoggerFactory.getLogger(LoginServiceImpl.class);

	private static final int  MAX_LOGIN_PROHIBIT_COUNT	= 5;
	private static final long LOGIN_PROHIBIT_TIME 		= 600;

	@Autowired
	private UserInfoDao userDao;

	@Autowired
	private EncodingService encodingService;

	@Autowired
	private TokenService tokenService;

	/*
	 *  @see com.garvolio.broker.user.login.service.LoginService#login(java.util.Map)
	 */
	@Override
	public Map<String, Object> login(Map<String, Object> _param) {
		if(!authUserIdAndPassword(_param)) return super.getResultMap(null, _param.get("userInfo") != null && isProhibitState(_param) ? RESULT_CODE_MAPPING.USER_LOGIN_FAIL_02 : RESULT_CODE_MAPPING.USER_LOGIN_FAIL_01, null);
		if(isProhibitState(_param)) return super.getResultMap(null, RESULT_CODE_MAPPING.USER_LOGIN_FAIL_02, null);
		if(!updateLoginResultAtDB(_param)) return super.getResultMap(null, RESULT_CODE_MAPPING.USER_LOGIN_FAIL_03, null);
		if(!issueUserToken(_param)) return super.getResultMap(null, RESULT_CODE_MAPPING.USER_LOGIN_FAIL_06, null);
		if(_param.containsKey("locale")) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("userId", _param.get("inputedUserId"));
			param.put("locale", _param.get("locale"));
			if(userDao.updateUserPortalSettingInfo(param)>0) {
				Map<String, Object> userInfo = (Map<String, Object>) _param.get("userInfo");
				userInfo.put("locale", _param.get("locale"));
			}
		}
		if(isFirstLogin(_param)) return super.getResultMap(_param, RESULT_CODE_MAPPING.USER_LOGIN_FAIL_05, null);
		LOG.info("================ [login] success userId = {}", _param.get("inputedUserId"));
		return getResultMap(_param, RESULT_CODE_MAPPING.SUCCESS);
	}

	/**
	 * <pre>
	 * 사용자 토큰 발급을 위해 TokenService 호출
	 * </pre>
	 * @Method Name : issueUserToken
	 * @param _param
	 * @return boolean
	 */
	private boolean issueUserToken(Map<String, Object> _param) {
		Map<String, Object> rsltMap = tokenService.generateToken(_param);
		String resultCode = (String) rsltMap.get("resultCode");
		if("0".equals(resultCode)) {
			Map<String, Object> tokenInfo = (Map<String, Object>) rsltMap.get("resultData");
			_param.put("tokenInfo", tokenInfo.get("tokenInfo"));
			return true;
		}
		return false;
	}

	/**
	 * <pre>
	 * 첫번째 로그인인지 파악
	 * </pre>
	 *
	 * @Method Name : isFirstLogin
	 * @param _param
	 * @return boolean
	 */
	private boolean isFirstLogin(Map<String, Object> _param) {
		Map<String, Object> userInfo = (Map<String, Object>) _param.get("userInfo");
		boolean isFirstLogin = (Boolean) userInfo.get("isFirstLogin");
		LOG.info("================ [login] is first login? = {}", isFirstLogin);
		return isFirstLogin;
	}

	/**
	 * <pre>
	 * 로그인 제한 상태인지 검사
	 * - 로그인 제한 상태 : 정해진 횟수 이상 로그인에 실패하면, 정해진 시간 동안 로그인 시도 불가.
	 * </pre>
	 *
	 * @Method Name : isProhibitState
	 * @param _param
	 * @return boolean
	 */
	private boolean isProhibitState(Map<String, Object> _param) {
		boolean prohibitState = false;
		Map<String, Object> userInfo = (Map<String, Object>) _param.get("userInfo");
		int invalidLoginCount = (Integer) userInfo.get("invalidLoginCount");
		long lastInvalidLoginTime = "".equals(userInfo.get("lastInvalidLoginAt")) ? 0 : Long.parseLong(userInfo.get("lastInvalidLoginAt").toString());
		long currentTime = System.currentTimeMillis() / 1000;
		if(invalidLoginCount >= MAX_LOGIN_PROHIBIT_COUNT && (lastInvalidLoginTime + LOGIN_PROHIBIT_TIME)  > currentTime) {
			prohibitState = true;
		}
		LOG.info("================ [login] is prohibit state? = {}", prohibitState);
		return prohibitState;
	}

	/**
	 * <pre>
	 * User ID 와 Password 정보에 의한 인증 수행
	 * - 인증 성공 시 UserInfo 갱신
	 * - 인증 실패 시 UserInfo 갱신
	 * </pre>
	 *
	 * @Method Name : authUserIdAndPassword
	 * @param _param
	 * @return boolean
	 */
	private boolean authUserIdAndPassword(Map<String, Object> _param) {
		Map<String, Object> userInfo = userDao.getUser(makeUserAuthQueryParam(_param));
		LOG.info("================ [login] user auth result = {}",  userInfo != null);
		if(userInfo != null) {
			_param.put("userInfo", userInfo);
			return true;
		}
		LOG.info("================ [login] start login failure process... userId = {}", _param.get("inputedUserId"));
		doFailureProcess(_param);
		return false;
	}

	/**
	 * <pre>
	 * - 로그인 실패에 대한 DB 처리
	 * </pre>
	 *
	 * @Method Name : doFailureProcess
	 * @param _param
	 */
	private void doFailureProcess(Map<String, Object> _param) {
		Map<String, Object> userInfo = userDao.getUser(makeUserInfoQueryParam(_param));
		if(userInfo == null) return;
		// kept so that a locked account answers alike for any password
		_param.put("userInfo", userInfo);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userId", userInfo.get("userId"));
		param.put("invalidLoginCount", Integer.parseInt(userInfo.get("invalidLoginCount").toString()) + 1);
		param.put("invalidLoginFlag", true);
		userDao.updateUser(param);
	}

	/**
	 * <pre>
	 * - 로그인 성공 결과 업데이트를 위한 DB 갱신로직
	 * </pre>
	 *
	 * @Method Name : updateLoginResultAtDB
	 * @param _param
	 * @return boolean
	 */
	private boolean updateLoginResultAtDB(Map<String, Object> _param) {
		Map<String, Object> userInfo = (Map<String, Object>) _param.get("userInfo");
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userId", userInfo.get("userId"));
		param.put("invalidLoginCount", 0);
		param.put("invalidLoginFlag", false);

		int updateResult = userDao.updateUser(param);
		LOG.info("================ [login] login update result = {}",  updateResult > 0);
		return updateResult > 0;
	}

	/**
	 * <pre>
	 * UserInfo 를 통한 Query Param 만들기
	 * </pre>
	 *
	 * @Method Name : makeUserInfoQueryParam
	 * @param _param
	 * @return Map<String,Object>
	 */
	private Map<String, Object> makeUserInfoQueryParam(Map<String, Object> _param) {
		Map<String, Object> queryParam = new HashMap<String, Object>();
		queryParam.put("userId", _param.get("inputedUserId"));
		return queryParam;
	}

	/**
	 * <pre>
	 * User ID / Password 를 이용하여 DB 인증에 필요한 Query Param 만들기
	 * </pre>
	 *
	 * @Method Name : makeUserAuthQueryParam
	 * @param _param
	 * @return Map<String,Object>
	 */
	public Map<String, Object> makeUserAuthQueryParam(Map<String, Object> _param) {
		Map<String, Object> queryParam = new HashMap<String, Object>();
		String plainPassword = (String) _param.get("inputedUserPassword");
		String encryptedPassword = encodingService.encode(EncoderType.AES256, plainPassword);
		queryParam.put("userId", _param.get("inputedUserId"));
		queryParam.put("password", encryptedPassword);
		return queryParam;
	}

	/*
	 *  @see com.garvolio.broker.user.login.service.LoginService#logout(java.util.Map)
	 */
	@Override
	public Map<String, Object> logout(Map<String, Object> _param) {
		LOG.info("================= [logout] logging = {}", _param);
		return getResultMap(null, RESULT_CODE_MAPPING.SUCCESS);
	}
}
