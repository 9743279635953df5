/*
 * Packs ARGB components into one int; the no-argument form sets every bit, which is opaque white.
 */
package com.quanevex.qlib;

public final class ArgbColor {
    public int argb;

    public ArgbColor() {
        this.argb = -1;
    }

    public ArgbColor(int red, int green, int blue, int alpha) {
        // For example, red 255, green 0, blue 0 and alpha 255 give 0xFFFF0000; a component above
        // 255 spills into the neighbouring byte.
        this.argb = (red << 16) + ((green << 8) + blue) + (alpha << 24);
    }
}
