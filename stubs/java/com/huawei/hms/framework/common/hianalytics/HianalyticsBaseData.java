package com.huawei.hms.framework.common.hianalytics;

import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Stand-in for HMS framework's HianalyticsBaseData: holds the analytics fields put in and logs them.
 */
public class HianalyticsBaseData {
    private final LinkedHashMap<String, String> data = new LinkedHashMap<>();

    public HianalyticsBaseData put(String key, String value) {
        data.put(key, value);
        Log.d("HianalyticsBaseData", key + "=" + value);
        return this;
    }
}
