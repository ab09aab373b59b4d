package com.garvolio.common.custom.log;

/**
 * @desc LogServerType 클래스는 로그 등록 시 사용하는 서버 타입을 정의한 enum 입니다.
 */
public enum LogServerType {
	MANAGER("MANAGER"), BROKER("BROKER"), AGENT("AGENT"), USER("USER"), CLIENT("CLIENT");
	
	private final String code;
	
	/**
	 * 생성자 메소드로 내부 데이터 적재를 위한 메소드 입니다.
	 * @param code 각 설정될 enum 데이터 정보입니다.
	 */
	LogServerType(String code) {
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
