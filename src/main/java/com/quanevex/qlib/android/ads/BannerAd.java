/*
 * Places a banner ad over the activity's content and drives its lifecycle. The constructor adds an
 * empty container and a hidden ad view straight to the root content layout. load() and freeze()
 * post their view changes to the activity's handler instead of touching the views directly. The
 * first load() requests an ad, and later calls only resume it. freeze() pauses or resumes the ad,
 * and its flag is also read by getBounds().
 */
package com.quanevex.qlib.android.ads;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quanevex.qlib.Rect2;
import com.quanevex.qlib.android.GameContext;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class BannerAd extends AdComponent {
    public AdView adView;
    FrameLayout container;
    /**
     * Set once the first ad request is sent, not when an ad arrives; it switches load() from
     * requesting to resuming.
     */
    boolean loaded;
    /**
     * freeze() writes this at once, before its posted view change runs, so getBounds() reports
     * width 0 straight away.
     */
    boolean frozen;

	public BannerAd(GameContext host, String adUnitId, AdSize adSize) {
		super(host, adUnitId);
		// The container and the ad view are both added to the window's content frame, on top of
		// whatever is already there.
		FrameLayout rootLayout = (FrameLayout) host.activity.getWindow().getDecorView().findViewById(android.R.id.content);
		this.container = new FrameLayout(host.activity);
		rootLayout.addView(this.container);
		AdView adView = new AdView(host.activity);
        this.adView = adView;
        adView.setAdSize(adSize);
        this.adView.setAdUnitId(adUnitId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centred horizontally at the top, or fully centred for medium rectangles.
        int verticalGravity = Gravity.TOP;
        if (adSize == AdSize.MEDIUM_RECTANGLE) {
            verticalGravity = Gravity.CENTER_VERTICAL;
        }
        layoutParams.gravity = verticalGravity | Gravity.CENTER_HORIZONTAL;
        // The ad stays hidden until load() runs.
        this.adView.setVisibility(View.GONE);

		rootLayout.addView(this.adView, layoutParams);
	}

	public final void load() {
		host.activity.handler.post(new Runnable()
        {
          public final void run()
          {
            if (adView == null) {
              return;
            }
            if (!loaded)
            {
              // Only the first call builds a request. It registers two test device ids and shows
              // the empty container until onAdLoaded hides it again.
              AdRequest.Builder requestBuilder = new AdRequest.Builder();
              requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
              requestBuilder.addTestDevice("540f449a36bdf541");
              adView.loadAd(requestBuilder.build());
              loaded = true;
              container.setVisibility(View.VISIBLE);
            }
            else
            {
            	adView.resume();
            }

            adView.setVisibility(View.VISIBLE);
            // The listener is replaced on every call, and it only hides the container once an ad
            // has loaded.
            adView.setAdListener(new AdListener()
            {
              public final void onAdLoaded()
              {
            	container.setVisibility(View.GONE);
              }
            });
          }
        });
	}

	/**
	 * The ad view's place on the screen; its width is 0 until it is laid out and while it is frozen.
	 */
	public final Rect2 getBounds() {
		int[] location = new int[2];
		adView.getLocationOnScreen(location);
		return new Rect2(location[0], location[1], frozen ? 0 : adView.getWidth(), adView.getHeight());
	}

	/**
	 * True pauses and hides the ad, false shows and resumes it. Posted like load().
	 */
	public final void freeze(final boolean frozen) {
		this.frozen = frozen;
		host.activity.handler.post(new Runnable() {
			public final void run() {
				if (adView == null) {
					return;
				}
				if (frozen) {
					adView.pause();
					adView.setVisibility(View.GONE);
				}
				else {
					adView.setVisibility(View.VISIBLE);
					adView.resume();
				}
			}
		});
	}

	public static final class BannerAlign {
		public static final int MEDIUM_RECTANGLE = 1,
				BANNER = 2,
				BOTTOM = 3;
		protected BannerAlign() {}
		private static final int[] VALUES = new int[]{MEDIUM_RECTANGLE, BANNER, BOTTOM};
	}

}
