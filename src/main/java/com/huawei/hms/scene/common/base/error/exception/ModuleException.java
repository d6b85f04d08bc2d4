/*
 * Checked exception carrying an error code beside its message, so callers must catch or declare
 * it.
 */
package com.huawei.hms.scene.common.base.error.exception;

/**
 * The Scene Kit module could not be loaded from HMS Core.
 */
public class ModuleException extends Exception {
    private final int code;

    public ModuleException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** The ErrorCode value of this failure. */
    public int getCode() {
        return code;
    }
}
