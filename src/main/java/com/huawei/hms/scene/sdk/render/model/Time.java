/*
 * Immutable nanosecond value with a shared ZERO instance; no unit conversion or arithmetic is
 * offered here.
 */
package com.huawei.hms.scene.sdk.render.model;

/**
 * A point in time or a duration in nanoseconds (the frame delta handed to scene updates).
 */
public class Time {
    public static final Time ZERO = new Time(0L);

    private final long timeNanos;

    public Time(long timeNanos) {
        this.timeNanos = timeNanos;
    }

    public long getTimeNanos() {
        return timeNanos;
    }
}
