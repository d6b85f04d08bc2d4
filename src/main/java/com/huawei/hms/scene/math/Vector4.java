/*
 * Immutable float quadruple with public final components x, y, z and w, each set once in the
 * constructor.
 */
package com.huawei.hms.scene.math;

/**
 * A 4-component vector (a colour as r, g, b, a in 0..1, or a transform).
 */
public class Vector4 {
    public final float x;
    public final float y;
    public final float z;
    public final float w;

    public Vector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
