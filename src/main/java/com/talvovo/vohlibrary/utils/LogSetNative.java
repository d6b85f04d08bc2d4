/*
 * Logs a message to logcat and, when a directory is configured, appends it with a timestamp to a
 * file. The static method is synchronized, so concurrent callers in this process write whole lines
 * one at a time.
 */
package com.talvovo.vohlibrary.utils;

import com.rentedex.changting.common.EsdLog;
import com.talvovo.vohlibrary.value.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志：写入 logcat，并在 VohSdk.init 设好 Global.filePath 后追加到该目录下的 voh_log.txt（每行带时间）。
 */
public class LogSetNative {
    private static final String TAG = "VohSdk";
    public static final String LOG_FILE_NAME = "voh_log.txt";

    public static synchronized void logInFile(String msg) {
        EsdLog.i(TAG, msg);
        // Global.filePath is read on every call, so file logging starts as soon as it is assigned.
        if (Global.filePath == null) {
            return;
        }
        File dir = new File(Global.filePath);
        // Runs on each call and does nothing when the directory already exists.
        dir.mkdirs();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date()) + " " + msg + "\n";
        // Append mode keeps earlier lines; a write failure is only reported to logcat, and the
        // line is not retried.
        try (FileOutputStream out = new FileOutputStream(new File(dir, LOG_FILE_NAME), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            EsdLog.e(TAG, "日志写入失败: " + e.getMessage());
        }
    }
}
