/*
 * Minimal immutable optional: of rejects null with NullPointerException, ofNullable accepts it,
 * and get throws NoSuchElementException when the held value is null.
 */
package com.huawei.hms.scene.common.base.utils.lang;

import java.util.NoSuchElementException;

/**
 * A value that may be absent (the SDK's own, as java.util.Optional needs API 24).
 */
public final class Optional<T> {
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value can not be null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        // Each call allocates a new instance, even for null; there is no shared empty instance.
        return new Optional<>(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("no value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }
}
