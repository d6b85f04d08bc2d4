package com.huawei.hms.framework.network.grs;

import android.content.Context;

/**
 * Stand-in for HMS GRS's GrsApp: the app is issued for China.
 */
public class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    public String getIssueCountryCode(Context context) {
        return "CN";
    }
}
