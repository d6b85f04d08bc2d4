/*
 * Unchecked exception that keeps an error code beside its message; it needs no throws declaration
 * anywhere.
 */
package com.huawei.hms.scene.common.base.error.exception;

/**
 * An API used where it is not supported (thread, API level, manufacturer, backend).
 */
public class OperationException extends RuntimeException {
    private final int code;

    public OperationException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The ErrorCode value of this failure. */
    public int getCode() {
        return code;
    }
}
