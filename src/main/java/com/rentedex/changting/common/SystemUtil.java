/*
 * Static readers for device facts: the serial number read from the getprop command, and model,
 * brand and OS release from android.os.Build.
 */
package com.rentedex.changting.common;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Device facts sent with a login.
 */
public class SystemUtil {

    //系统序列号（getprop ro.serialno）
    public static String readKey() throws IOException {
        Process p = Runtime.getRuntime().exec(new String[]{"getprop", "ro.serialno"});
        // Only the first line of the command output is read; try-with-resources closes the reader
        // even when the method throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String key = reader.readLine();
            // No output at all is reported as an IOException, so callers never receive null.
            if (key == null) throw new IOException("no serial number");
            return key.trim();
        }
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
