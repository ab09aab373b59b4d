package com.garvolio.common.token.service;

import java.util.Map;

/**
 * Holds the keystore settings TokenServiceImpl uses to load the HS256 signing key at startup.
 */
public interface TokenService {
	final static String KEYSTORE_PATH = "keystore/hcvk.jks";
	final static String KEYSTORE_TYPE = "JKS";
	final static String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
	final static String KEY_ALIAS = "hcvksign";
	final static String KEY_PASSWORD = "<KEY_PASSWORD>";

	/**
	 * [issue token]
	 * ______________________________
	 * @param param
	 * @return
	 * 		- Map object with resultCode[error code string] / token value string
	 * 
	 */
	Map<String, Object> generateToken(Map<String, Object> param);
	
	/**
	 * [verifying token/jwt/json-token]
	 * ______________________________
	 * @param
	 * 		-token(json web token) string
	 * @return
	 * 		- Map object with resultCode[error code string]
	 * 
	 */
	Map<String, Object> verifyToken(String token);
	
	/**
	 * [refresh expiration date that included token/jwt/json-token]
	 * ______________________________
	 * @param
	 * 		-token(json web token) string
	 * @return
	 * 		- Map object with resultCode[error code string] / token value string
	 * 
	 */
	Map<String, Object> refreshToken(String token);

	/**
	 * 1000 ms × 60 s × 60 min × 100 = 360,000,000 ms, i.e. 100 hours. The int product stays below
	 * 2^31 before it widens to long.
	 */
	final static long MAX_TOKEN_ALIVE = 1000 * 60 * 100 * 60;	// 100 hours
	
}
