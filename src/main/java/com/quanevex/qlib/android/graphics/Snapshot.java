/*
 * Matrix and paint colour as saved by Painter.save() and read back by restore().
 */
package com.quanevex.qlib.android.graphics;

final class Snapshot {
    public int color;
    public CopyMatrix matrix;

    public Snapshot(CopyMatrix matrix, int color) {
        this.matrix = matrix;
        this.color = color;
    }
}
