/*
 * No-op static helper; doNothing has an empty body and the class cannot be instantiated.
 */
package com.huawei.hms.scene.common.base.utils;

/**
 * Marks a deliberately ignored branch (a remote call whose failure leaves the fallback value).
 */
public final class Placeholder {
    private Placeholder() {
    }

    public static void doNothing() {
    }
}
