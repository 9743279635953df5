/*
 * Float and int helpers for absolute value, minimum, maximum, single-precision atan2 and angle
 * wrapping.
 */
package com.quanevex.qlib;

public final class MathUtils {
    public static float abs(float value) {
        return value < 0.0f ? -value : value;
    }

    public static float min(float a, float b) {
        return a < b ? a : b;
    }

    public static float max(float a, float b) {
        return a > b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static float atan2(float y, float x) {
        return (float) Math.atan2((double) y, (double) x);
    }

    /**
     * Adds or subtracts 2π until the angle lies within [−π, π]; for example, 7 becomes about
     * 0.717. Each pass moves one full turn, so large inputs take many passes.
     */
    public static float normalizeAngle(float angle) {
        while (angle < -Math.PI) {
            angle += 6.2831855f;
        }
        while (angle > Math.PI) {
            angle -= 6.2831855f;
        }
        return angle;
    }
}
