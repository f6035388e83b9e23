package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's ErrorCode: result codes of speech calls.
 */
public class ErrorCode {

    /** The call succeeded. */
    public static final int SUCCESS = 0;

    private ErrorCode() {
    }
}
