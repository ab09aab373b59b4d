package com.garvolio.common.custom.encoding.encoder;

/**
 * @desc EncoderType 클래스는 인코더 컴포넌트 이름을 정의한 enum 입니다.
 */
public enum EncoderType {
	AES256("aes256"),
	BASE64("base64"),
	FILEHASH("fileHash"),
	SHA256("sha256"),
	SHA512("sha512"),
	DEFAULT("");
	
	private final String code;
	
	EncoderType(String code) {
		this.code = code;
	}

	public String code() {
		return this.code;
	}
}
