/*
 * Static helpers: two digest functions that hash the UTF-8 bytes of a string and render them
 * through hex, plus readers of build and package information.
 */
package com.talvovo.vohlibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名与设备信息：md5 与 checkSum（SHA-1）都是小写十六进制。
 */
public class ComUtils {

    /**
     * The checked NoSuchAlgorithmException goes to the caller, and a null text throws
     * NullPointerException from getBytes; the result is 32 hex characters.
     */
    public static String md5(String text) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Same flow with SHA-1, giving 40 hex characters; the checked exception is rethrown as
     * IllegalStateException, so callers need no catch.
     */
    public static String getCheckSum(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for a failed lookup of the app's own package.
            return 0;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from widening to negative ints: -1 becomes
            // 255 and prints ff, and 10 prints 0a because of the zero-padded width of 2.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
