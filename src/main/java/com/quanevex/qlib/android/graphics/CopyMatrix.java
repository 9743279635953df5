/*
 * A Matrix that can start as a copy of another one.
 */
package com.quanevex.qlib.android.graphics;

import android.graphics.Matrix;

public final class CopyMatrix extends Matrix {
    public CopyMatrix() {
    }

    public CopyMatrix(Matrix matrix) {
        set(matrix);
    }
}
