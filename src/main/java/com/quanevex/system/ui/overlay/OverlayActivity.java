package com.quanevex.system.ui.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public abstract class OverlayActivity extends Activity {
    @Override
    public void onBackPressed() {
    }

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A transparent format and a transparent background let the activity underneath show
		// through.
		getWindow().setFormat(PixelFormat.TRANSPARENT);
	      setTheme(android.R.style.Theme_Translucent_NoTitleBar);
	      getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
