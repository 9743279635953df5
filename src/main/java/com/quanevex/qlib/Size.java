/*
 * Mutable integer width and height pair, read by Rect2's constructor that takes a corner and a
 * size.
 */
package com.quanevex.qlib;

public final class Size {
    public int height;
    public int width;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
