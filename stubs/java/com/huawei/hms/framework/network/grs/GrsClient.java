package com.huawei.hms.framework.network.grs;

import android.content.Context;

/**
 * Stand-in for HMS GRS's GrsClient: looks routes up through the GrsApi stand-in.
 */
public class GrsClient {
    public GrsClient(Context context, GrsBaseInfo info) {
        GrsApi.grsSdkInit(context, info);
    }

    public String synGetGrsUrl(String serviceName, String key) {
        return GrsApi.synGetGrsUrl(serviceName, key);
    }
}
