/*
 * Checked exception that carries a BadCountErrorCode, so a caller can tell a negative count from
 * one past a limit. The code is set once by either constructor and read back through getErrorCode.
 */
package com.ralnolin.exceptions;

/**
 * 抛出不合规的数字异常
 */
public class BadCountException extends Exception {

    public enum BadCountErrorCode {
        /** 负值 小于0 */
        NEGATIVE_COUNT,
        /** 超过特定值 */
        OVERFLOW;
    }

    private static final long serialVersionUID = -4900265549554026302L;

    /** 错误码 */
    private BadCountErrorCode errorCode;

    public BadCountException(BadCountErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public BadCountException(String detailMessage,
                             BadCountErrorCode errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public BadCountErrorCode getErrorCode() {
        return errorCode;
    }

}
