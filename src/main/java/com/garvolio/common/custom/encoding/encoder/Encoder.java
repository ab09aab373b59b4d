package com.garvolio.common.custom.encoding.encoder;

import com.garvolio.common.custom.encoding.Encodeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc Encoder 클래스는 Encodeable interface 에 따른 Base64, AES256, SHA256, SHA512, 파일 CRC32 해시
 *       인코딩 및 디코딩에 필요한 로그객체, Keystore 설정의 기본정보등을 가지고 있는 추상클래스.
 */
public abstract class Encoder implements Encodeable {
	protected static final Logger LOG = LoggerFactory.getLogger(Encoder.class);
	
	protected static final String KeyStorePath = "keystore/hcvk256.keystore";
	protected static final String KeyStoreType = "JCEKS";
	protected static final String KeyStorePassword = "<KEYSTORE_PASSWORD>";
	protected static final String KeyAlias = "hcvk-secret";
	protected static final String KeyPassword = "<KEYSTORE_PASSWORD>";
}
