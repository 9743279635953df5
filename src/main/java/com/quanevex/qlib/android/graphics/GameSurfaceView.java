/*
 * Surface view that draws the game. surfaceCreated builds a Painter and calls app.attach(). Each
 * render() locks the surface canvas, points the painter at it and lets the app draw through
 * onCommand.
 */
package com.quanevex.qlib.android.graphics;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanevex.qlib.android.QGameApp;
import com.quanevex.qlib.android.Renderer;

public final class GameSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Renderer {
	private Painter painter;
	private SurfaceHolder holder;
	private QGameApp app;

	public GameSurfaceView(QGameApp app) {
		super(app.getContext().activity);
		this.app = app;
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(this);
	}

	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The canvas is locked here only to size the Painter, and it is posted back unchanged.
		Canvas canvas = this.holder.lockCanvas();
		this.painter = new Painter(canvas);
		this.holder.unlockCanvasAndPost(canvas);
		this.app.attach();
	}

	public final void surfaceChanged(SurfaceHolder surfaceHolder,
			int format, int width, int height) {
	}

	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	/**
	 * Skips drawing when the surface gives no canvas or surfaceCreated has not run yet. The
	 * finally block posts any locked canvas, even if onCommand throws.
	 */
	public final void render() {
		Canvas canvas = null;
		try {
			canvas = this.holder.lockCanvas();
			if ((canvas != null) && (this.painter != null)) {
				synchronized (this.app) {
					this.painter.setCanvas(canvas);
					this.app.onCommand(this.painter);
				}
			}
		} finally {
			if (canvas != null) {
				this.holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
