/*
 * Wraps android.util.Log with one fixed tag per instance, so withTag("Model") logs under
 * "SceneKit_Model"; info and error map to Log.i and Log.e.
 */
package com.huawei.hms.scene.common.base.utils;

import android.util.Log;

/**
 * Log lines under "SceneKit_" and the given tag.
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = "SceneKit_" + tag;
    }

    public static Logger withTag(String tag) {
        return new Logger(tag);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }
}
