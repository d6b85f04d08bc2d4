/*
 * Immutable warning value built through Builder from an id, a message and an extension object. It
 * has no getters, so the fields are visible only through toString, which shows null fields as
 * "null".
 */
package com.huawei.hms.signpal;

/**
 * Warning reported through GeneratorCallback.onWarning, e.g. 100001 insufficient network bandwidth.
 */
public class SignPalWarning {
    private final int warningId;
    private final String warningMsg;
    private final Object extension;

    private SignPalWarning(Builder builder) {
        this.warningId = builder.warningId;
        this.warningMsg = builder.warningMsg;
        this.extension = builder.extension;
    }

    @Override
    public String toString() {
        return "SignPalWarning{warningId=" + warningId + ", warningMsg='" + warningMsg + "', extension=" + extension + "}";
    }

    public static class Builder {
        private int warningId;
        private String warningMsg;
        private Object extension;

        public Builder setWarningId(int warningId) {
            this.warningId = warningId;
            return this;
        }

        public Builder setWarningMsg(String warningMsg) {
            this.warningMsg = warningMsg;
            return this;
        }

        public Builder setExtension(Object extension) {
            this.extension = extension;
            return this;
        }

        public SignPalWarning build() {
            // Builds a new instance from the Builder's current values; the Builder can be reused,
            // and later changes do not reach warnings already built.
            return new SignPalWarning(this);
        }
    }
}
