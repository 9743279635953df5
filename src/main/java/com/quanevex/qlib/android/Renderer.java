/*
 * One-method drawing hook; QGameApp calls it from drawFrame on its timer thread.
 */
package com.quanevex.qlib.android;

public abstract interface Renderer {
	public void render();
}
