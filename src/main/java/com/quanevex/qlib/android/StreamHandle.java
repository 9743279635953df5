/*
 * Opens one file in the app's private storage, filling only input or only output, and returns null
 * when the file cannot be opened.
 */
package com.quanevex.qlib.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHandle {
	public InputStream input;
	public OutputStream output;

	public static StreamHandle open(GameContext context, String path, boolean isInput) {
		StreamHandle result = new StreamHandle();
		try {
			if (isInput) {
				result.input = context.activity.openFileInput(path);
			}
			else {
				// MODE_PRIVATE replaces any existing file.
				result.output = context.activity.openFileOutput(path, Context.MODE_PRIVATE);
			}
		}
		catch (FileNotFoundException e) {
			result = null;
		}
		return result;
	}
}
