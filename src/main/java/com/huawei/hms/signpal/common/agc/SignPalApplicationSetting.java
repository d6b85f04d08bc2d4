/*
 * fromResource fills a fresh setting from the given context. A lookup failure leaves the affected
 * fields at their "" defaults instead of throwing, and the getters only return the stored strings.
 */
package com.huawei.hms.signpal.common.agc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's identity sent with each request: package name, HMS app id (meta-data
 * com.huawei.hms.client.appid, "appid=" prefix dropped) and the SHA-256 fingerprint of its signing
 * certificate. Missing values are "".
 */
public class SignPalApplicationSetting {
    private String appId = "";
    private String packageName = "";
    private String certFingerprint = "";

    public static SignPalApplicationSetting fromResource(Context context) {
        SignPalApplicationSetting setting = new SignPalApplicationSetting();
        setting.packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(setting.packageName, PackageManager.GET_META_DATA);
            Object appId = info.metaData == null ? null : info.metaData.get("com.huawei.hms.client.appid");
            // Any meta-data type is accepted through toString, and every occurrence of "appid=" is
            // removed, not only a leading one: "appid=123" gives "123".
            setting.appId = appId == null ? "" : appId.toString().replace("appid=", "");
            PackageInfo pkg = pm.getPackageInfo(setting.packageName, PackageManager.GET_SIGNATURES);
            if (pkg.signatures != null && pkg.signatures.length > 0) {
                StringBuilder hex = new StringBuilder();
                // Only the first signature is hashed. Each digest byte becomes two uppercase hex
                // digits joined by colons, so bytes 0x0A and 0xFF give "0A:FF", and 32 bytes give
                // 95 characters.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(pkg.signatures[0].toByteArray())) {
                    hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                setting.certFingerprint = hex.toString();
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // If the failure comes after appId was set, that appId is kept; only the fingerprint
            // is reset.
            setting.certFingerprint = "";
        }
        return setting;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCertFingerprint() {
        return certFingerprint;
    }
}
