package com.huawei.hms.hatool;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Stand-in for HMS HiAnalytics (hatool): events are logged, not sent.
 */
public class HmsHiAnalyticsUtils {
    private static final String TAG = "HmsHiAnalyticsUtils";
    private static volatile boolean initFlag;

    public static boolean getInitFlag() {
        return initFlag;
    }

    public static void init(Context context, boolean a, boolean b, boolean c, String url, String appId) {
        Log.i(TAG, "init url " + url + " appId " + appId);
        initFlag = true;
    }

    public static void enableLog() {
        Log.i(TAG, "log enabled");
    }

    public static void onEvent(int type, String eventId, LinkedHashMap<String, String> data) {
        Log.i(TAG, "onEvent type " + type + " id " + eventId + " " + data);
    }

    public static void onReport() {
        Log.i(TAG, "onReport");
    }
}
