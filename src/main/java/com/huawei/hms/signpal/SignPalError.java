/*
 * Immutable error value built through Builder from an int id, a message and an untyped extension
 * object. Unset Builder fields stay 0 or null, and toString prints all three, showing null as
 * "null".
 */
package com.huawei.hms.signpal;

/**
 * Error reported through GeneratorCallback.onError: a public error id (1000x), its message and the
 * engine or server code behind it as extension.
 */
public class SignPalError {
    private final int errorId;
    private final String errorMsg;
    private final Object extension;

    private SignPalError(Builder builder) {
        this.errorId = builder.errorId;
        this.errorMsg = builder.errorMsg;
        this.extension = builder.extension;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Typed as Object, so callers must check the runtime type before casting.
     */
    public Object getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return "SignPalError{errorId=" + errorId + ", errorMsg='" + errorMsg + "', extension=" + extension + "}";
    }

    public static class Builder {
        private int errorId;
        private String errorMsg;
        private Object extension;

        public Builder setErrorId(int errorId) {
            this.errorId = errorId;
            return this;
        }

        public Builder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public Builder setExtension(Object extension) {
            this.extension = extension;
            return this;
        }

        public SignPalError build() {
            // Each build makes a new instance from the Builder's current values; later setter
            // calls do not change errors already built.
            return new SignPalError(this);
        }
    }
}
