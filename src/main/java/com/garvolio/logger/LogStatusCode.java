/*
 * Fixed job status values. Each constant's code() returns the same text as the constant's name.
 */
package com.garvolio.logger;

public enum LogStatusCode {
	START("START"),
	SUCCESS("SUCCESS"),
	FAIL("FAIL");
	
	private final String code;
	
	private LogStatusCode(String code) {
		this.code = code;
	}
	
	public String code() {
		return code;
	}
}
