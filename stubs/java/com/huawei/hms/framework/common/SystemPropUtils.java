package com.huawei.hms.framework.common;

/**
 * Stand-in for HMS framework's SystemPropUtils: calls the named static getter (e.g.
 * android.os.SystemProperties.get) and falls back to the default when it fails or gives "".
 */
public class SystemPropUtils {
    public static String getProperty(String method, String key, String className, String defValue) {
        try {
            Object value = Class.forName(className).getMethod(method, String.class).invoke(null, key);
            return value == null || "".equals(value) ? defValue : value.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return defValue;
        }
    }
}
