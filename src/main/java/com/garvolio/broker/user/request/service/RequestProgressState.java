/*
 * Maps each application progress state to its stored code, and lets a raw code string be matched
 * against a state through equals(String).
 */
package com.garvolio.broker.user.request.service;

/**
 * 신청 진행 상태 코드 ENUM
 */
public enum RequestProgressState {

    REQUEST_RECEIPT("0"),
    REQUEST_REJECTION("1"),
    REQUEST_COMPLETION("2"),
    REQUEST_PROCESSIONG("3");

    private final String progressStateCode;

    RequestProgressState(String code) {
        progressStateCode = code;
    }

    public boolean equals(String code) {
        return progressStateCode.equals(code);
    }
}
