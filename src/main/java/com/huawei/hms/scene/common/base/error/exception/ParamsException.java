/*
 * Unchecked exception pairing an error code with its message, so callers can branch on the code.
 */
package com.huawei.hms.scene.common.base.error.exception;

/**
 * A bad argument, such as a null one.
 */
public class ParamsException extends RuntimeException {
    private final int code;

    public ParamsException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The ErrorCode value of this failure. */
    public int getCode() {
        return code;
    }
}
