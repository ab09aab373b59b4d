/*
 * Issues, checks and reissues HS256-signed JSON web tokens, and wraps each outcome in a map whose
 * resultCode is "0" on success. At start-up, initialize reads a key from a keystore on the
 * classpath into encodedKey, which every sign and parse call shares, so no token method works
 * until it has run. Issuing goes through the private generateToken, which stamps issue and expiry
 * times, signs the token and enrolls it in the repository's white list before returning it.
 * refreshToken calls verifyToken first and only then reissues with the old header and claims.
 */
package com.garvolio.common.token.service;

import com.garvolio.common.token.repository.TokenRepository;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.impl.DefaultClaims;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class TokenServiceImpl implements TokenService {
	private static final Logger LOG = LoggerFactory.getLogger(TokenServiceImpl.class);
	private SecretKey encodedKey;
	
	@Autowired
	private TokenRepository tokenRepository;
	
	@PostConstruct
	public void initialize() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, URISyntaxException, IOException{
		Key key = this.getKeyAtKeystore();
		// The raw bytes of the stored key become the HMAC secret for HS256. If the alias names no
		// key entry, getKey returns null, this line throws, and the bean fails to start.
		this.encodedKey = new SecretKeySpec(key.getEncoded(), "AES");
	}

	@Override
	public Map<String, Object> generateToken(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> header = new HashMap<String, Object>();
		Map<String, Object> body = new HashMap<String, Object>();
		// Both maps are empty, so a new token carries only the issue and expiry claims added
		// below. A null reply means issuing failed and maps to B0001001; otherwise resultData
		// holds {tokenInfo: {token, expiration}}.
		Map<String, Object> tokenIssueResult = this.generateToken(header, body);

		if(tokenIssueResult == null) {
			result.put("resultCode", "B0001001");
		}else {
			result.put("resultCode", "0");
			result.put("resultData", tokenIssueResult);
		}
		return result;
	}
	
	private Map<String, Object> generateToken(Map<String, Object> header, Map<String, Object> body){
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Claims claimBody = new DefaultClaims(body);
			long now = System.currentTimeMillis();
			// With MAX_TOKEN_ALIVE at 360,000,000 ms, a token issued at time t expires at t plus
			// 100 hours. The same millisecond number is returned to the caller as expiration.
			long expired = now + MAX_TOKEN_ALIVE;
	    	claimBody.setIssuedAt(new Date(now));
	    	claimBody.setExpiration(new Date(expired));
	    	String issuedToken =  Jwts.builder().setHeaderParams(header).setClaims(claimBody)
	    			.signWith(SignatureAlgorithm.HS256, this.encodedKey).compact();
			
	    	// enroll to 'white list'
			tokenRepository.enrollTokenToWhiteList(issuedToken);
			
			// Enrollment has already run by this point, so a caller only receives a token once the
			// repository call returned. Any exception, including one from enrollment, makes the
			// method return null.
			Map<String, Object> tokenInfo = new HashMap<String, Object>();
			tokenInfo.put("token", issuedToken);
			tokenInfo.put("expiration", expired);
			result.put("tokenInfo", tokenInfo);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	@Override
	public Map<String, Object> verifyToken(String token) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Parsing checks the signature against encodedKey and also the exp claim. The two
			// specific catches must come before the catch of Exception, which turns any other
			// failure, such as a malformed token, into B0001004.
			Jwts.parser().setSigningKey(this.encodedKey).parseClaimsJws(token).getBody();
			result.put("resultCode", "0");
		}catch(SignatureException se) {
			LOG.debug("{}", se.getMessage());
			result.put("resultCode", "B0001002");
		}catch(ExpiredJwtException eje) {
			LOG.debug("{}", eje.getMessage());
			result.put("resultCode", "B0001003");
		}catch(Exception e) {
			LOG.debug("{}", e.getMessage());
			result.put("resultCode", "B0001004");
		};
		return result;
	}

	@Override
	public Map<String, Object> refreshToken(String token) {
		Map<String, Object> result = this.verifyToken(token);
		String verifyResult = (String)result.get("resultCode");
		if("0".equals(verifyResult)) {
			// The token is parsed twice more, once for each part. The reissued token keeps the old
			// header and claims, but generateToken replaces issue and expiry, so a refresh gives a
			// fresh 100 hours from now. The "0" from verifyToken stays beside resultData, and a
			// non-zero verify code is returned unchanged.
			JwsHeader header = Jwts.parser().setSigningKey(this.encodedKey).parseClaimsJws(token).getHeader();
			Claims body = Jwts.parser().setSigningKey(this.encodedKey).parseClaimsJws(token).getBody();
			Map<String, Object> refreshedToken = this.generateToken(header, body);
			if(refreshedToken == null) {
				result.put("resultCode", "B0001005");
			}else {
				result.put("resultData", refreshedToken);
			}
		}
		return result;
	}
	
	private Key getKeyAtKeystore() throws URISyntaxException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException
	{
		ClassPathResource classPathResource = new ClassPathResource(KEYSTORE_PATH);
		try (InputStream fis = classPathResource.getInputStream()) {
		    KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
		    keystore.load(fis, KEYSTORE_PASSWORD.toCharArray());
		    // The try block closes the stream on every path, including when load or getKey throws.
		    return keystore.getKey(KEY_ALIAS, KEY_PASSWORD.toCharArray());
		}
	}

}
