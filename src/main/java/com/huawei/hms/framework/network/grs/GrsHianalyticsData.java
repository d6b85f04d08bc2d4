/*
 * Analytics record whose constructor always puts a fixed sdk_version entry into every new
 * instance.
 */
package com.huawei.hms.framework.network.grs;

import com.huawei.hms.framework.common.hianalytics.HianalyticsBaseData;

/**
 * Analytics data carrying the SDK version.
 */
public class GrsHianalyticsData extends HianalyticsBaseData {
    public GrsHianalyticsData() {
        put("sdk_version", "5.0.10.300");
    }
}
