/*
 * Snapshots the default display's metrics once, at construction; later display changes are not
 * picked up.
 */
package com.quanevex.qlib.android;

import android.util.DisplayMetrics;

public final class DisplayInfo {
    public DisplayMetrics metrics;

    public DisplayInfo(GameContext context) {
        this.metrics = new DisplayMetrics();
        context.activity.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
    }
}
