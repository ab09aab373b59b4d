package com.garvolio.common.custom.encoding;

/**
 * @desc Encodeable 인터페이스는 인코딩 및 디코딩 기능을 정의합니다.
 */
public interface Encodeable {
	/**
	 * 
	 * @desc 입력값을 인코딩합니다. 실패 시 null 을 반환합니다.
	 * @param src
	 * @return
	 */
	public String encode(Object src);

	/**
	 * 
	 * @desc 입력값을 디코딩합니다. 실패 시 null 을 반환합니다.
	 * @param src
	 * @return
	 */
	public String decode(Object src);
}
