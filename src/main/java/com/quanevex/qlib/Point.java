/*
 * Mutable integer x/y pair, used by Rect2 for its corner and centre.
 */
package com.quanevex.qlib;

public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
