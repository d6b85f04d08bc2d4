/*
 * Null check that throws the caller's prepared RuntimeException unchanged when the value is null,
 * and otherwise returns silently.
 */
package com.huawei.hms.scene.common.base.utils.check;

/**
 * Argument checks that throw the exception the caller prepared.
 */
public final class Assertion {
    private Assertion() {
    }

    public static void assertNotNull(Object value, RuntimeException exception) {
        if (value == null) {
            throw exception;
        }
    }
}
