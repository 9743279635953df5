// Stands in for the ad service's AdView: no ads are fetched. It is a plain View of its AdSize that
// shows a plain "Ad" box once loadAd has run, and then tells its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private final Paint paint = new Paint();
	private AdSize adSize;
	private AdListener adListener;
	private boolean requested;
	private boolean loaded;
	private boolean paused;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * The id is ignored in this stub; the real AdView keeps it and throws from loadAd unless both
	 * it and the ad size were set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The ad arrives later on the UI thread, as a fetched one would, unless the view is paused.
	 */
	public void loadAd(AdRequest request) {
		requested = true;
		post(new Runnable() {
			public void run() {
				deliver();
			}
		});
	}

	private void deliver() {
		if (!requested || paused) {
			return;
		}
		requested = false;
		loaded = true;
		invalidate();
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		deliver();
	}

	public void destroy() {
		requested = false;
		loaded = false;
		adListener = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded) {
			return;
		}
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getHeight() / 2f);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
	}
}
