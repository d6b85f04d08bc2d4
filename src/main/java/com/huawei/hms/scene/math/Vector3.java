/*
 * Immutable float triple with public final components; ZERO is one shared instance at the origin.
 */
package com.huawei.hms.scene.math;

/**
 * A 3D vector.
 */
public class Vector3 {
    public static final Vector3 ZERO = new Vector3(0.0f, 0.0f, 0.0f);

    public final float x;
    public final float y;
    public final float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
