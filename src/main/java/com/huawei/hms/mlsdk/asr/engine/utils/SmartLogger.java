/*
 * Static wrappers over android.util.Log at four levels. String.valueOf makes a null message print
 * as the text null; the private constructor prevents instances.
 */
package com.huawei.hms.mlsdk.asr.engine.utils;

import android.util.Log;

/**
 * Logging of the ASR engine.
 */
public final class SmartLogger {
    private SmartLogger() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
