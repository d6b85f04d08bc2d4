/*
 * Mutable data holder with public fields. version starts as this library's
 * BuildConfig.VERSION_NAME under both constructors, and the no-argument constructor leaves the
 * other fields null or false.
 */
package com.huawei.hms.signpal.synthesis;

import com.huawei.hms.signpal.BuildConfig;

/**
 * The host app as the analytics events describe it.
 */
public class AppInfo {
    public String packageName;
    public String serviceTag;
    public String appName;
    public String version = BuildConfig.VERSION_NAME;
    public boolean openHa;
    public String countryCode;

    public AppInfo() {
    }

    public AppInfo(String packageName, String serviceTag, String appName, boolean openHa, String countryCode) {
        this.packageName = packageName;
        this.serviceTag = serviceTag;
        this.appName = appName;
        this.openHa = openHa;
        this.countryCode = countryCode;
    }
}
