/*
 * Converts text to and from Base64 without a key, using the platform default charset both to read
 * the input and to build the result. A null input is treated as the empty string, and a non-String
 * input or any decoding error is logged and yields null.
 */
package com.garvolio.common.custom.encoding.encoder;

import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;

/**
 * @desc Base64Encoder 클래스는 Base64 인코딩 및 디코딩을 처리합니다.
 */
@Component("base64")
public class Base64Encoder extends Encoder {
	
	@Override
	public String encode(Object src) {
		try {
			String strSrc = (src==null)?"":(String)src;
			return new String(Base64.encode(strSrc.getBytes()));
		} catch (Exception e) {
			LOG.debug("==================== file to base64 encode.... e => {}", e);
			return null;
		} // try - catch
	}

	@Override
	public String decode(Object src) {
		try {
			String strSrc = (src==null)?"":(String)src;
			return new String(Base64.decode(strSrc.getBytes()));
		} catch (Exception e) {
			LOG.debug("==================== file to base64 decode.... e => {}", e);
			return null;
		} // try - catch
	}
}
