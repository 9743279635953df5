/*
 * Shares an image by writing it to a "shared" folder in the app's private files, then starting a
 * send chooser with a content URI for that file and the message as subject.
 */
package com.quanevex.qlib.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class Sharer {
	static String tempDir = "/tmp";
	GameContext context;

	public Sharer(GameContext context) {
		this.context = context;
	}

	public final boolean shareImage(String message, ImageHolder image, String fileName) {
		// The file type follows the name: a .png ending in any case gives PNG, and anything else
		// gives JPEG at full quality. A null fileName throws here, before the other checks.
		boolean png = fileName.toUpperCase(Locale.US).endsWith(".PNG");

		if (context == null) {
			return false;
		}
		if (image == null){
			return false;
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/" + (png ? "png" : "jpg"));

		FileOutputStream fileOutputStream = null;
		try {
			File outFile = new File(context.activity.getFilesDir(), "/shared");
			// The result of mkdir is not checked; an existing folder is fine, and a failure shows
			// up as an IOException when the file is opened.
			outFile.mkdir();

			outFile = new File(outFile, fileName);
			fileOutputStream = new FileOutputStream(outFile);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
			if (png) {
				cf = Bitmap.CompressFormat.PNG;
			}
			image.bitmap.compress(cf, 100, bos);
			bos.flush();
			fileOutputStream.flush();
			fileOutputStream.close();

			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.quanevex.qlib.fileprovider/shared/" + fileName));
			share.putExtra(Intent.EXTRA_SUBJECT, message);

			context.activity.startActivity(Intent.createChooser(share, "Share image"));
			return true;
		}
		catch (IOException e) {
			// Closes the file on failure and reports false; any error from closing is ignored.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				}
				catch (IOException closeFailure) {}
			}
			return false;
		}
	}
}
