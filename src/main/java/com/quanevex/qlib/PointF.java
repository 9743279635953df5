/*
 * Mutable float x/y pair with public fields, set here only by the constructor.
 */
package com.quanevex.qlib;

public final class PointF {
    public float x;
    public float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
