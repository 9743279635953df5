/*
 * Integer rectangle stored as a top-left corner plus width and height, built either from raw
 * values or from a Point and a Size.
 */
package com.quanevex.qlib;

public final class Rect2 {
    public int height;
    public int left;
    public int top;
    public int width;

    public Rect2(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Rect2(Point point, Size size) {
        this.left = point.x;
        this.top = point.y;
        this.width = size.width;
        this.height = size.height;
    }

    public final Point getCenter() {
        // Integer division truncates, so left 0 with width 5 gives a centre x of 2.
        return new Point(this.left + (this.width / 2), this.top + (this.height / 2));
    }
}
