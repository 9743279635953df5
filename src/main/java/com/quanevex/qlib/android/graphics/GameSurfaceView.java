package com.quanevex.qlib.android.graphics;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanevex.qlib.android.QGameApp;
import com.quanevex.qlib.android.Renderer;

/**
 * Surface renderer that draws each frame by handing the app a Painter over the locked canvas.
 */
public final class GameSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Renderer {
	private Painter scene;
	private SurfaceHolder holder;
	private QGameApp app;

	public GameSurfaceView(QGameApp _app) {
		super(_app.getContext().activity);
		this.app = _app;
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(this);
	}

	/**
	 * The Painter is built before app.attach(), and render() skips frames while it is still null.
	 */
	public final void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
		Canvas bitmap = this.holder.lockCanvas();
		this.app.getContext();
		this.scene = new Painter(bitmap);
		this.holder.unlockCanvasAndPost(bitmap);
		this.app.attach();
	}

	public final void surfaceChanged(SurfaceHolder paramSurfaceHolder,
			int paramInt1, int paramInt2, int paramInt3) {
	}

	public final void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
	}

	public final void render() {
		Canvas canvas = null;
		try {
			canvas = this.holder.lockCanvas();
			if ((canvas != null) && (this.scene != null)) {
				// Locking on the app serialises drawing with other code that synchronises on it.
				synchronized (this.app) {
					this.scene.setCanvas(canvas);
					this.app.onCommand(this.scene);
				}
			}
		} finally {
			// lockCanvas may return null; only a locked canvas is posted, and that also happens
			// when drawing throws.
			if (canvas != null) {
				this.holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
