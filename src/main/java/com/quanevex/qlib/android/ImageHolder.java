/*
 * Holds one Bitmap and builds new holders from assets, streams, scaling or clipping. load opens an
 * asset and hands the stream to decode, and loadScaled builds on load; failures surface as null
 * rather than exceptions. writeTo saves the bitmap as PNG into a StreamHandle's output.
 */
package com.quanevex.qlib.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanevex.qlib.MathUtils;
import com.quanevex.qlib.Rect2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageHolder {
	public Bitmap bitmap;

	public static ImageHolder load(GameContext context, String path) {
		ImageHolder result = null;
		try {
			InputStream is = context.activity.getAssets().open(path);
			result = decode(is);
		}
		catch (IOException e) {}
		return result;
	}

	public static ImageHolder loadScaled(GameContext context,
			String path, float coeff) {
		ImageHolder loadResult = load(context, path);
		if (loadResult != null) {
			// Each side is scaled and truncated but kept at least 1 pixel: a 100x3 image at 0.25
			// gives 25x0, which is clamped to 25x1.
			int width = MathUtils.max((int) (coeff * loadResult.getWidth()), 1);
			int height = MathUtils.max((int) (coeff * loadResult.getHeight()), 1);
			return loadResult.scale(width, height);
		}
		else {
			return loadResult;
		}
	}

	public static ImageHolder decode(InputStream ins) {
		try {
			ImageHolder result = new ImageHolder();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// inScaled false keeps the asset's own pixel size instead of scaling for screen
			// density; decode closes the stream itself.
			opts.inScaled = false;
			opts.inDither = true;
			result.bitmap = BitmapFactory.decodeStream(ins, null, opts);
			ins.close();
			if (result.bitmap == null) {
				return null;
			}
			return result;
		}
		catch (IOException ex) {
			return null;
		}
	}

	public final int getWidth() {
		if (bitmap != null) {
			return bitmap.getWidth();
		}
		return 0;
	}

	public final int getHeight() {
		if (bitmap != null) {
			return bitmap.getHeight();
		}
		return 0;
	}

	public final ImageHolder scale(int width, int height) {
		// The last argument turns on filtering while scaling; the source holder is left unchanged.
		Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
		ImageHolder result = new ImageHolder();
		result.bitmap = b;
		return result;
	}

	/**
	 * Returns a new holder with the region as a mutable ARGB_8888 bitmap, so it can be drawn on.
	 */
	public final ImageHolder clip(Rect2 region) {
		ImageHolder result = new ImageHolder();
		result.bitmap = Bitmap.createBitmap(bitmap, region.left, region.top, region.width,
				region.height).copy(Bitmap.Config.ARGB_8888, true);
		return result;
	}

	public final boolean writeTo(StreamHandle handle) {
		if (handle == null
				|| handle.output == null) {
			return false;
		}

		// The handle's stream is flushed but not closed, so its owner must close it; PNG is
		// lossless, so the quality argument is ignored.
		BufferedOutputStream output = new BufferedOutputStream(handle.output);
		bitmap.compress(Bitmap.CompressFormat.PNG, 95, output);
		try {
			output.flush();
			handle.output.flush();
		} catch (IOException e1) {
			return false;
		}
		return true;
	}
}
