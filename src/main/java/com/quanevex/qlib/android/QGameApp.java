/*
 * Base activity for a game. It builds a full-window GameSurfaceView, publishes itself through the
 * GameContext singleton, and drives the game from a Timer that turns elapsed real time into onTick
 * calls and draws a frame whenever one was requested. Start-up waits until both attach and
 * onResume have happened, then calls onFirstFrame once; onActiveChanged fires only while the
 * activity is resumed and attached. Touch handling, timer ticks and start-up all synchronize on
 * the activity, so onPointer, onTick and onFirstFrame never run at the same time. The lifecycle
 * methods walk the lists of banner ads and activity-result listeners.
 */
package com.quanevex.qlib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quanevex.qlib.TouchAction;
import com.quanevex.qlib.android.ads.BannerAd;
import com.quanevex.qlib.android.graphics.GameSurfaceView;
import com.quanevex.qlib.android.graphics.Painter;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QGameApp extends Activity implements ResultRegistrar {
	protected boolean keepScreenOn;
	protected int frameRate;
	protected Timer timer;
	/**
	 * A value of -1 means there is no baseline yet; the first timer pass after onResume sets it to
	 * the current time.
	 */
	protected long lastTickTime;
	protected boolean started;
	/**
	 * requestRender sets this and drawFrame clears it; the timer draws only while it is true, so
	 * frames are drawn on demand rather than on every pass.
	 */
	protected boolean tickEnabled = true;
	protected GameContext context;
	protected DisplayMetrics displayMetrics = new DisplayMetrics();
	protected FrameLayout container;
	protected ItemList<BannerAd> adBanners = new ItemList<BannerAd>();
	protected Renderer renderer;
	public Handler handler;

	private List<ActivityResultListener> resultListeners = new ArrayList<ActivityResultListener>();
	/**
	 * active holds the last state passed to onActiveChanged; attached and resumed gate both
	 * start-up and that callback.
	 */
	private boolean active;
	private boolean attached;
	private boolean resumed;

    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        /**
         * Touch Handler
         */
        @Override
        public final boolean onTouch(View v, MotionEvent e) {
            // Every pointer in the event is reported with the event's single masked action, using
            // that pointer's id and coordinates; actions other than down, move and up are ignored.
            int pc = e.getPointerCount();
            for (int i = 0; i < pc; i++) {
                float x = e.getX(i);
                float y = e.getY(i);

                switch (e.getActionMasked()) {
                    default:
                        continue;
                    // Non-primary pointers fall through to the ACTION_DOWN case.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // the primary pointer is reported through ACTION_DOWN only
                        if (e.getPointerId(i) == 0) {
                            continue;
                        }
                    case MotionEvent.ACTION_DOWN:
                        synchronized (QGameApp.this) {
                            QGameApp.this.onPointer(e.getPointerId(i), TouchAction.DOWN, x, y);
                        }
                        continue;
                    case MotionEvent.ACTION_MOVE:
                        synchronized (QGameApp.this) {
                            QGameApp.this.onPointer(e.getPointerId(i), TouchAction.MOVE, x, y);
                        }
                        continue;
                    // Non-primary pointers fall through to the ACTION_UP case.
                    case MotionEvent.ACTION_POINTER_UP:
                        // the primary pointer is reported through ACTION_UP only
                        if (e.getPointerId(i) == 0) {
                            continue;
                        }
                    case MotionEvent.ACTION_UP:
                        synchronized (QGameApp.this) {
                            QGameApp.this.onPointer(e.getPointerId(i), TouchAction.UP, x, y);
                        }
                }
                
            }
            return true;
        }
    };

	public abstract void onGameReady();
	public abstract void onTick(int ticks);
	public abstract void onPointer(int pointerId, int evt, float x, float y);
	public abstract void onCommand(Painter p);
	public abstract void onFirstFrame();
	public abstract void onActiveChanged(boolean active);
	public abstract int getFrameRate();
	public abstract boolean handleBack();

	protected final void drawFrame() {
		// Draws, then clears the flag so that no further frames are drawn until requestRender is
		// called again.
		renderer.render();
		tickEnabled = false;
	}

	private void setActive(boolean active) {
		// Does nothing when the state is unchanged or before the activity is both resumed and
		// attached, so onActiveChanged sees each real change once.
		if (this.active == active || !resumed || !attached) {
			return;
		}
		this.active = active;
		onActiveChanged(active);
	}

	private void initDisplayInfo() {
		// Refreshes the shared singleton; if the package lookup fails, the previous version name
		// stays, which is empty at first.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		context = GameContext.getInstance();
		context.activity = this;
		try {
			context.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		context.metrics = displayMetrics;
	}

	private void startIfReady() {
		synchronized (this) {
			if (!attached || !resumed) {
				return;
			}
			// started guards onFirstFrame so it runs once per activity instance, even though this
			// method runs on every attach and every focus gain.
			if (!started) {
				onFirstFrame();
				started = true;
			}
			requestRender();
		}
	}

	/**
	 * Records attachment; if the activity is already resumed, this starts the game and makes it
	 * active.
	 */
	public final void attach() {
		attached = true;
		startIfReady();
		setActive(true);
	}

	public final void requestRender() {
		// Ignored once the activity is finishing, so no new frames are requested during shutdown.
		if (!isFinishing()) {
			tickEnabled = true;
		}
	}

	public final BannerAd createAd(String adUnitID, int align) {
		BannerAd ad;
		// MEDIUM_RECTANGLE and BANNER map to their own sizes, and any other align value gets
		// SMART_BANNER. Each ad is kept in the list so pause, resume and destroy reach it.
		if (align == BannerAd.BannerAlign.MEDIUM_RECTANGLE) {
			ad = new BannerAd(context, adUnitID, AdSize.MEDIUM_RECTANGLE);
		}
		else if (align == BannerAd.BannerAlign.BANNER) {
			ad = new BannerAd(context, adUnitID, AdSize.BANNER);
		}
		else {
			ad = new BannerAd(context, adUnitID, AdSize.SMART_BANNER);
		}
		adBanners.add(ad);
		return ad;
	}

	public final GameContext getContext() {
		return context;
	}

	@Override
	public final void addResultListener(ActivityResultListener listener) {
		resultListeners.add(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every listener sees every result, and their return values are ignored.
		for (ActivityResultListener listener : resultListeners) {
			listener.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// handleBack returns true to consume the key; otherwise the default back action runs.
		if (!handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// Metrics are re-read under the lock, so they are not rewritten while onTick or onPointer
		// runs.
		synchronized (this) {
			initDisplayInfo();
		}
	}

	@Override
	protected void onCreate(Bundle inState) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		super.onCreate(inState);
		handler = new Handler();
		// getFrameRate is read only once, here; the timer period and the tick maths use this
		// value, which must be positive.
		frameRate = getFrameRate();
		// Fills GameContext before the surface is built and before onGameReady runs.
		initDisplayInfo();
		container = new FrameLayout(this);
		GameSurfaceView surface = new GameSurfaceView(this);
		surface.setOnTouchListener(touchListener);
		container.addView(surface);
		renderer = surface;
		
		setContentView(container);

		onGameReady();
	}

	/**
	 * Applies the current keepScreenOn value to the container; because it touches a view, it
	 * belongs on the UI thread.
	 */
	Runnable keepScreenRunnable = new Runnable() {
		@Override
		public final void run() {
			container.setKeepScreenOn(keepScreenOn);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ad views are destroyed and nulled and the list is emptied, so later lifecycle loops skip
		// them.
		for (int i = 0; i < adBanners.size(); i++) {
			BannerAd ad = adBanners.get(i);
			if (ad.adView != null) {
				ad.adView.destroy();
				ad.adView = null;
			}
		}
		adBanners.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (int i = 0; i < adBanners.size(); i++) {
			BannerAd ad = adBanners.get(i);
			if (ad.adView != null) {
				ad.adView.pause();
			}
		}
		if (timer != null) {
			// A cancelled Timer cannot be reused, so onResume always creates a new one.
			timer.cancel();
			timer = null;
		}
		// Must run before resumed is cleared, because setActive ignores calls while not resumed.
		setActive(false);
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Resetting the baseline keeps time spent paused from turning into a burst of ticks.
		lastTickTime = -1;
		timer = new Timer();
		// Runs on the Timer's own thread every 1000/frameRate ms, which is 33 ms at 30, starting
		// at once.
		timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                if (!QGameApp.this.started) {
                    return;
                }
                long tickTime = SystemClock.elapsedRealtime();
                if (QGameApp.this.lastTickTime < 0) {
                    QGameApp.this.lastTickTime = tickTime;
                }
                // At frameRate 30, 70 ms elapsed gives 30*70/1000 = 2 ticks, and lastTickTime
                // advances by 2000/30 = 66 ms, so the remaining 4 ms carry over to the next pass
                // instead of being lost.
                int ticks = (int) (QGameApp.this.frameRate * (tickTime - QGameApp.this.lastTickTime) / 1000);
                if (ticks > 0) {
                    synchronized (QGameApp.this) {
                        QGameApp.this.onTick(ticks);
                    }
                    QGameApp.this.lastTickTime += (ticks * 1000) / QGameApp.this.frameRate;
                }
                if (QGameApp.this.tickEnabled) {
                    QGameApp.this.drawFrame();
                }
            }
        }, 0, 1000 / this.frameRate);

		for (int i = 0; i < adBanners.size(); i++) {
			BannerAd ad = adBanners.get(i);
			if (ad.adView != null) {
				ad.adView.resume();
			}
		}
		// Set last. startIfReady and setActive both depend on it, and window focus retries the
		// start.
		resumed = true;
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Losing focus changes nothing here; only onPause makes the game inactive.
		if (focus) {
			startIfReady();
			setActive(true);
		}
	}
}
