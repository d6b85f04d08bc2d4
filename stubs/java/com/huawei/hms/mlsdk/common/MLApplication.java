// Stand-in for HMS ML Kit's com.huawei.hms.mlsdk.common.MLApplication (the ML Kit core library,
// not served): takes the API key the app sets; the ASR engine's stand-in server needs none.
package com.huawei.hms.mlsdk.common;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the key, which ML Kit keeps.
     */
    public void setApiKey(String apiKey) {
    }
}
