package com.huawei.hms.framework.network.grs.g.k;

import com.huawei.hms.framework.common.hianalytics.HianalyticsBaseData;

/**
 * Analytics data carrying the SDK version.
 */
public class a extends HianalyticsBaseData {
    public a() {
        put("sdk_version", "5.0.10.300");
    }
}
