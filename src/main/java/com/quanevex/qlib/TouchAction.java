/*
 * Distinct integer codes, starting at 1, for pointer down, up and move.
 */
package com.quanevex.qlib;

/**
 * Pointer actions that QGameApp passes to onPointer.
 */
public final class TouchAction {
    public static final int DOWN = 1;
    public static final int UP = 2;
    public static final int MOVE = 3;
}
