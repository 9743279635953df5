/*
 * Wraps an Android Bitmap for the drawing code and converts to and from ImageHolder. Both
 * directions share the same Bitmap object instead of copying it. A missing bitmap gives null from
 * fromData and a size of 0 from the getters.
 */
package com.quanevex.qlib.android.graphics;

import android.graphics.Bitmap;

import com.quanevex.qlib.Size;
import com.quanevex.qlib.android.GameContext;
import com.quanevex.qlib.android.ImageHolder;

public final class BitmapHolder {
    public Bitmap bitmap;

    /**
     * Returns null when data or its bitmap is null, so callers of loadAsset must check for null.
     */
    public static BitmapHolder fromData(ImageHolder data) {
        BitmapHolder holder = null;
        if ((data != null) && (data.bitmap != null))
        {
            holder = new BitmapHolder();
            holder.bitmap = data.bitmap;
        }
        return holder;
    }

    public static BitmapHolder loadAsset(String asset, float scale) {
        return fromData(ImageHolder.loadScaled(GameContext.getInstance(), asset, scale));
    }

    public final Size getSize() {
        return new Size(getWidth(), getHeight());
    }

    public final int getWidth() {
        int i = 0;
        if (this.bitmap != null) {
            i = this.bitmap.getWidth();
        }
        return i;
    }

    public final int getHeight() {
        int i = 0;
        if (this.bitmap != null) {
            i = this.bitmap.getHeight();
        }
        return i;
    }

    public final ImageHolder toData() {
        ImageHolder image = new ImageHolder();
        image.bitmap = this.bitmap;
        return image;
    }
}
