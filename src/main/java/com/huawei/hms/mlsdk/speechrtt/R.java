package com.huawei.hms.mlsdk.speechrtt;

/**
 * Resource ids of the real-time transcription module.
 */
public final class R {

    private R() {

    }

    public static final class string {

        public static final int app_name = 2131689582;

        private string() {
        }
    }
}
