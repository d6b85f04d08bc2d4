package com.huawei.hms.mlsdk.asr.sdk;

/**
 * Resource ids of the speech recognition module.
 */
public final class R {

    private R() {
    }

    /**
     * String resource ids.
     */
    public static final class string {
        public static final int app_name = 2131689582;

        private string() {
        }
    }
}
