/*
 * Draws bitmaps and text onto a Canvas while keeping its own copy of the transform and the paint
 * colour. save() and restore() push and pop both alongside the canvas's save stack, so each
 * restore needs a matching earlier save. The draw methods share one Paint, so opacity set on it
 * carries over to later draws.
 */
package com.quanevex.qlib.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quanevex.qlib.Rect2;

public final class Painter {
    private final CopyMatrix matrix = new CopyMatrix();
    private final SnapshotStack stateStack = new SnapshotStack();
    private final Rect srcRect = new Rect();
    public final Paint paint = new Paint();
    public final RectF dest = new RectF();
    private PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(-1, PorterDuff.Mode.MULTIPLY);
    public Canvas canvas;
    private Rect clipRect = new Rect();

    public Painter(Canvas canvas) {
        setCanvas(canvas);
    }

    public Painter(BitmapHolder bitmapHolder) {
        Bitmap bitmap = bitmapHolder.bitmap;
        // A Canvas can only wrap a mutable bitmap, so an immutable one is copied. Drawing then
        // goes into the copy, and the holder's bitmap is left unchanged.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        this.canvas = new Canvas(bitmap);
        this.clipRect = new Rect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    public final void save() {
        SnapshotStack stack = this.stateStack;
        // The colour includes alpha, so opacity set by setOpacity is saved and later restored with
        // it.
        int color = this.paint.getColor();
        // reuse a pooled snapshot above the top when one exists
        if (stack.size() == stack.top) {
            stack.add(new Snapshot(new CopyMatrix(matrix), color));
        } else {
            // For example, save, save, restore leaves top 1 and size 2, so the next save
            // overwrites entry 1 instead of adding one.
            Snapshot snapshot = stack.get(stack.top);
            snapshot.matrix.set(matrix);
            snapshot.color = color;
        }
        stack.top++;
        this.canvas.save();
    }

    public final void setOpacity(float opacity) {
        // Opacity 0.5 gives 127 because 127.5 is truncated; this method does no clamping.
        this.paint.setAlpha((int)(opacity * 255.0F));
    }

    public final void drawBitmapAt(float x, float y, BitmapHolder image) {
        this.canvas.drawBitmap(image.bitmap, x, y, this.paint);
    }

    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        this.clipRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public final void concatMatrix(CopyMatrix transform) {
        if (this.matrix != null) {
            // setConcat(a, b) stores a times b, so points pass through the current matrix first
            // and then through transform. setMatrix then replaces the canvas matrix with the
            // result.
            this.matrix.setConcat(transform, this.matrix);
        }
        else {
            this.matrix.set(transform);
        }
        this.canvas.setMatrix(this.matrix);
    }

    public final void drawRegion(Rect2 destRect, BitmapHolder image, Rect2 sourceRect) {
        // Both rectangles hold an origin plus a size; left 10 with width 20 gives a right edge
        // of 30.
        this.srcRect.set(sourceRect.left, sourceRect.top, sourceRect.left + sourceRect.width, sourceRect.top + sourceRect.height);
        this.dest.set(destRect.left, destRect.top, destRect.left + destRect.width, destRect.top + destRect.height);
        this.canvas.drawBitmap(image.bitmap, this.srcRect, this.dest, this.paint);
    }

    public final void restore() {
        // Pops without removing, leaving the snapshot for reuse. A restore with no matching save
        // moves top below zero.
        Snapshot snapshot = this.stateStack.get(--this.stateStack.top);
        this.matrix.set(snapshot.matrix);
        this.paint.setColor(snapshot.color);
        this.canvas.restore();
    }

    public final float getOpacity() {
        return this.paint.getAlpha() / 255.0F;
    }

    public static final class Align {
        public static final int CENTER = 1;
        public static final int LEFT = 2;
        public static final int RIGHT = 3;
        private static final int[] VALUES = new int[] { CENTER, LEFT, RIGHT };

        protected Align() {
        }
    }
}
