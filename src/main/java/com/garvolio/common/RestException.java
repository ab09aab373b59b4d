/*
 * Checked exception for failed REST calls, carrying an optional numeric code alongside the message
 * and cause.
 */
package com.garvolio.common;

/**
 * rest 작업 관련 에러 생성
 */
public class RestException extends Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4804541894761611168L;

    /**
     * Stays 0 unless a constructor taking a code sets it; RestClient stores the HTTP status here.
     */
    private int code = 0;

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Exception e) {
        super(message, e);
    }

    public RestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RestException(int code, String message, Exception e) {
        super(message, e);
        this.code = code;
    }
}
