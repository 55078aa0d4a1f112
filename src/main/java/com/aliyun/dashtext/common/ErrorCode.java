/*
 * Error kinds that DashTextException carries as a numeric code plus a default message. Tests
 * compare only getCode(), so these numbers must stay fixed.
 */
package com.aliyun.dashtext.common;

public enum ErrorCode {
    INVALID_ARGUMENT(1, "Invalid argument."),
    OPEN_FILE_FAILED(2, "Failed to open file."),
    JSON_PARSE_FAILED(3, "Failed to parse JSON."),
    DUMP_FAILED(4, "Failed to dump BM25 statistics."),
    EMPTY_ENCODER(5, "Encoder is empty, please train or load it first.");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
