package com.garvolio.common.custom.log;

/**
 * @desc LogStatusCode 클래스는 로그 처리 상태 코드를 정의한 enum 입니다.
 */
public enum LogStatusCode {
	START("START"), SUCCESS("SUCCESS"), FAIL("FAIL");
	
	private final String code;
	
	/**
	 * 생성자 메소드로 내부 데이터 적재를 위한 메소드 입니다.
	 * @param code 각 설정될 enum 데이터 정보입니다.
	 */
	LogStatusCode(String code) {
		this.code = code;
	}
	
	/**
	 * 
	 * @desc code 메소드는 현재 정의된 code 에 대한 정보를 반환 합니다.
	 * @return
	 */
	public String code() {
		return this.code;
	}
}
