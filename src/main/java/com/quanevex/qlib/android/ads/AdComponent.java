/*
 * Base for ad wrappers, holding the game context and ad unit id that subclasses use.
 */
package com.quanevex.qlib.android.ads;

import com.quanevex.qlib.android.GameContext;

public abstract class AdComponent {
	protected GameContext host;
	protected String adUnitId;

	protected AdComponent(GameContext host, String adUnitId) {
		this.host = host;
		this.adUnitId = adUnitId;
	}
}
