/*
 * Stores ints and floats in the app's private preferences file named "storage" and commits each
 * write at once. Reads fall back to a default when the key is missing or holds another type.
 */
package com.quanevex.qlib.android;

import android.app.Activity;
import android.content.SharedPreferences;

public final class Preferences {
	private GameContext context;
	SharedPreferences prefs;

	public Preferences(GameContext context) {
		this.context = context;
		prefs = context.activity.getSharedPreferences("storage", Activity.MODE_PRIVATE);
	}

	public final void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        // commit writes synchronously before returning, so the value is saved by the time the put
        // method ends.
        editor.commit();
    }

	public final void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

	public final float getFloat(String key, float defaultValue) {
		SharedPreferences prefs = context.activity.getSharedPreferences("storage", Activity.MODE_PRIVATE);
		float result;
		try {
			result = prefs.getFloat(key, defaultValue);
		}
		catch (ClassCastException e) {
			result = defaultValue;
		}
		return result;
	}

	public final int getInt(String key) {
		SharedPreferences prefs = context.activity.getSharedPreferences("storage", Activity.MODE_PRIVATE);
		int result;
		try {
			result = prefs.getInt(key, 0);
		}
		catch (ClassCastException e) {
			result = 0;
		}
		return result;
	}
}
