/*
 * Static wrappers around android.util.Log that turn the message into a string first. outputLogcat
 * starts a separate logcat process that writes to a file in Util.recordTempFileSaveFilePath.
 */
package com.rentedex.changting.common;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * App log: Log with a null-safe message; outputLogcat copies logcat into a file under the temp
 * directory.
 */
public class EsdLog {

    /**
     * String.valueOf turns a null message into "null", so the underlying Log call is never given a
     * null string.
     */
    public static void i(String tag, Object msg) {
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

    //把logcat输出到本地文件
    public static void outputLogcat() {
        File dir = new File(Util.recordTempFileSaveFilePath);
        dir.mkdirs();
        try {
            // exec starts logcat and returns without waiting. The process keeps writing to
            // logcat.txt after this method returns, with "-v time" adding a timestamp to each
            // line.
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", new File(dir, "logcat.txt").getPath(), "-v", "time"});
        } catch (IOException e) {
            e("EsdLog", "logcat输出失败: " + e.getMessage());
        }
    }
}
