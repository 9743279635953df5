/*
 * Callback contract for activity results; QGameApp passes each result to every registered
 * listener.
 */
package com.quanevex.qlib.android;

import android.content.Intent;

public interface ActivityResultListener {

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
