/*
 * Hashes text with SHA-512 over its UTF-8 bytes and returns the 64-byte digest as 88 Base64
 * characters. Null is hashed as the empty string, and a non-String input is logged and yields
 * null. Decode never recovers the input and always returns null.
 */
package com.garvolio.common.custom.encoding.encoder;

import java.security.MessageDigest;

import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;

/**
 * @desc SHA512Encoder 클래스는 SHA-512 해시를 Base64 문자열로 반환합니다. 디코딩은 지원하지 않습니다.
 */
@Component("sha512")
public class SHA512Encoder extends Encoder {

	@Override
	public String encode(Object src) {
		MessageDigest sha512Encoder;
		try {
			String strSrc = (src==null)?"":(String)src;
			sha512Encoder = MessageDigest.getInstance("SHA-512");
			byte[] digest = sha512Encoder.digest(strSrc.getBytes("UTF-8"));
			return new String(Base64.encode(digest));
		} catch (Exception e) {
			LOG.debug("============= fail to sha512 encode... e => {}", e);
			return null;
		} // try - catch
	}

	@Override
	public String decode(Object src) {
		LOG.debug("=============== can not decode sha512 hash => {}", src);
		return null;
	}

}
