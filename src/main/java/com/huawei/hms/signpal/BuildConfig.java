package com.huawei.hms.signpal;

public final class BuildConfig {
    public static final String BUILD_MODE = "AAR";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GRS_MODE = "com.huawei.cloud.signpalKit";
    public static final String LIBRARY_PACKAGE_NAME = "com.huawei.hms.signpal";
    public static final int VERSION_CODE = 10500300;
    public static final String VERSION_NAME = "1.5.0.300";
}
