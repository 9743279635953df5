/*
 * Maps progress t to an eased value by mode. QUAD eases in and out, and BACK eases in and out with
 * an overshoot scaled by tension. Any other mode, LINEAR included, returns t unchanged.
 */
package com.quanevex.qlib;

public final class Interpolator {
    protected int mode;
    protected float tension;

    public static final class Mode {
        public static final int BACK = 3;
        public static final int LINEAR = 1;
        private static final int[] VALUES = {LINEAR, Mode.QUAD, BACK};
        public static final int QUAD = 2;

        protected Mode() {
        }
    }

    public Interpolator(int mode) {
        this.mode = mode;
        this.tension = 2.0f;
    }

    public final float interpolate(float t) {
        if (this.mode == Mode.QUAD) {
            if (t < 0.5f) {
                // This equals 2t² below the midpoint and 1 − 2(1 − t)² above it. For example, t
                // 0.25 gives 0.125 and t 0.75 gives 0.875.
                return t * (1.0f - ((0.5f - t) * 2.0f));
            }
            return 1.0f - ((1.0f - t) * (1.0f - ((t - 0.5f) * 2.0f)));
        } else if (this.mode != Mode.BACK) {
            return t;
        } else {
            // With the default tension of 2, scale is 1.5. At t 0.25, u is 0.5 and the result is
            // 1.5·0.125 − 0.25 = −0.0625, a dip below zero. Both halves meet at 0.5 when t is 0.5,
            // and t of 1 gives 1.
            float scale = 0.5f * (this.tension + 1.0f);
            if (t < 0.5f) {
                t *= 2.0f;
                return scale * t * t * t - 0.5f * this.tension * t * t;
            }
            t = (t * 2.0f) - 2.0f;
            return scale * t * t * t + 0.5f * this.tension * t * t + 1.0f;
        }
    }
}
