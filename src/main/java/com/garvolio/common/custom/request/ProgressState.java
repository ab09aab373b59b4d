/*
 * Names four request progress states, each mapped to a one-digit code string that code() returns.
 */
package com.garvolio.common.custom.request;

public enum ProgressState {

	RECEIPT("0"), REJECTION("1"), APPROVAL("2"), PROCESSIONG("3");
	
	private String progressStateCode;
	
	public String code() {
		return progressStateCode;
	}
	
	ProgressState(String progressStateCode) {
		this.progressStateCode = progressStateCode;
	}
}
