package com.huawei.hms.framework.network.grs;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for HMS GRS's GrsApi (route lookup). The SignPal service's ROOT and ROOTBACK routes lead
 * to the SignPal server set by the system property changting.signPalUrl (default the stand-in on
 * 127.0.0.1:18082); any other route is unknown and answered with "".
 */
public class GrsApi {
    public static void grsSdkInit(Context context, GrsBaseInfo info) {
        Log.i("GrsApi", "grsSdkInit country " + (info == null ? null : info.getSerCountry()));
    }

    /**
     * Routes ignore the service country, whereas real GRS chooses them by country.
     */
    public static String synGetGrsUrl(String serviceName, String key) {
        if ("com.huawei.cloud.signpalKit".equals(serviceName) && ("ROOT".equals(key) || "ROOTBACK".equals(key))) {
            return System.getProperty("changting.signPalUrl", "http://127.0.0.1:18082");
        }
        return "";
    }
}
