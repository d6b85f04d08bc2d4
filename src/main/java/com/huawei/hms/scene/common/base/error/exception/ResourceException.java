/*
 * Checked exception pairing an int error code with its message; LoadCallback.onFailed builds one
 * and hands it to the listener's onException.
 */
package com.huawei.hms.scene.common.base.error.exception;

/**
 * A model or texture could not be loaded; handed to the load listener.
 */
public class ResourceException extends Exception {
    private final int code;

    public ResourceException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The ErrorCode value of this failure. */
    public int getCode() {
        return code;
    }
}
