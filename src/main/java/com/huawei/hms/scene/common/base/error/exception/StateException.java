/*
 * Checked exception pairing an int error code with its message; the code is fixed at construction
 * and read back by getCode.
 */
package com.huawei.hms.scene.common.base.error.exception;

/**
 * The Scene Kit api creator could not be made.
 */
public class StateException extends Exception {
    private final int code;

    public StateException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The ErrorCode value of this failure. */
    public int getCode() {
        return code;
    }
}
