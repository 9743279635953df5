/*
 * Process-wide singleton that QGameApp fills with itself, its version name and display metrics;
 * createScreenSize needs those metrics set first, or it fails on null.
 */
package com.quanevex.qlib.android;

import android.util.DisplayMetrics;

import com.quanevex.qlib.Size;

public final class GameContext {
	private static GameContext instance = new GameContext();
	public QGameApp activity;
	public String versionName = "";
	DisplayMetrics metrics;

	public final Size createScreenSize() {
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}

	public final DisplayInfo createDisplayInfo() {
		return new DisplayInfo(this);
	}

	public static GameContext getInstance() {
		return instance;
	}
}
