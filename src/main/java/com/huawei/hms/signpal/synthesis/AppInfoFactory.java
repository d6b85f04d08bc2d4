/*
 * Builds an AppInfo from the values in a Bundle, and returns a default AppInfo when the bundle is
 * null.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.os.Bundle;

public class AppInfoFactory {
    public static AppInfo createAppInfo(Context context, Bundle bundleData) {
        if (bundleData == null) {
            return new AppInfo();
        }
        String packageName = bundleData.getString("packageName");
        // A missing or empty package name falls back to the context's own package name. The other
        // values are copied as found, and openHa is false when the key is absent.
        if (packageName == null || packageName.equals("")) {
            LogUtil.logWarn("k", "packageName from bundle is null.");
            packageName = context.getPackageName();
        }
        String serviceTag = bundleData.getString("com.huawei.hms.client.service.name:signpal-signpalgeneration");
        String appName = bundleData.getString("appName");
        boolean openHa = bundleData.getBoolean("openHa");
        String countryCode = bundleData.getString("countryCode");
        return new AppInfo(packageName, serviceTag, appName, openHa, countryCode);
    }
}
