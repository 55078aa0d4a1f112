/*
 * Unchecked exception carrying an integer error code, built from a code and message, from a
 * wrapped cause and code, or from an ErrorCode's own code and message.
 */
package com.aliyun.dashtext.common;

public class DashTextException extends RuntimeException {
    private final int code;

    public DashTextException(int code, String message){
        super(message);
        this.code = code;
    }

    public DashTextException(Exception e, int code) {
        super(e);
        this.code = code;
    }

    public DashTextException(ErrorCode code) {
        this(code.getCode(), code.getMessage());
    }

    public int getCode() {
        return this.code;
    }
}
