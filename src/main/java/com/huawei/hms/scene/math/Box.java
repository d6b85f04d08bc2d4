/*
 * Immutable holder of two corner vectors, stored as given with no check that min lies below max on
 * any axis.
 */
package com.huawei.hms.scene.math;

/**
 * An axis-aligned bounding box from its minimum and maximum corners.
 */
public class Box {
    private final Vector3 min;
    private final Vector3 max;

    public Box(Vector3 min, Vector3 max) {
        this.min = min;
        this.max = max;
    }

    public Vector3 getMin() {
        return min;
    }

    public Vector3 getMax() {
        return max;
    }
}
