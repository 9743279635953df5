/*
 * Gives the Etchpad tests one repeatable way to start the activity and drive it. start readies the
 * sensors and launch intent, attaches the surface, then pins the game timer's last tick to the
 * shadow clock; after that, tick advances the clock by whole frame periods and waits for
 * frameCount to move. frames and frame synchronise on the activity, the same lock the timer thread
 * holds, so no frame is read partway through a tick. touch and surface send events through the
 * real view tree, so the input goes through the same listener as on a device.
 */
package com.k3.etchpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quanevex.qlib.Rect2;
import com.quanevex.qlib.Size;
import com.quanevex.qlib.android.QGameApp;
import com.quanevex.qlib.android.graphics.Painter;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the host's part of starting Etchpad in Robolectric: a landscape phone screen, an
 * accelerometer, the surface's attach that Robolectric's SurfaceView never makes, clock ticks for
 * the game timer, and frames drawn through Etchpad's own onCommand. Its test is the README's start:
 * it writes what the screen shows to target/etchpad.png.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = EtchpadHost.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EtchpadHost {
    /**
     * 640 by 360 dp in landscape at xhdpi (2x) gives the 1280 by 720 pixel screen that the tests
     * assume.
     */
    static final String SCREEN = "w640dp-h360dp-land-xhdpi";

    /** Starts Etchpad from the launcher's intent, as the launcher does. */
    static ActivityController<Etchpad> start() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added only when missing, so a second start in the same test does not add another sensor.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<Etchpad> controller = Robolectric.buildActivity(Etchpad.class, launch).setup();
        // What GameSurfaceView.surfaceCreated does once the surface exists.
        controller.get().attach();
        idle();
        // The game timer takes its first clock reading on its own thread. Attaching and idling move
        // the clock, so that reading may be a little old: once the timer has caught up and stays
        // idle, ticks count from now instead.
        try {
            Field lastTickTime = QGameApp.class.getDeclaredField("lastTickTime");
            lastTickTime.setAccessible(true);
            // now is read from the shadow clock. end is a real-time limit of 10 seconds, so a
            // stalled timer thread cannot hang the test.
            long now = SystemClock.elapsedRealtime(), end = System.currentTimeMillis() + 10000;
            // Waits while the timer has no reading yet (negative) or its reading is a full frame
            // period or more behind now. At 50 frames a second the period is 20 ms.
            while ((lastTickTime.getLong(controller.get()) < 0 || now - lastTickTime.getLong(controller.get())
                    >= 1000 / controller.get().getFrameRate()) && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // Overwritten even after a timeout, so ticks always count from this moment.
            lastTickTime.setLong(controller.get(), now);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return controller;
    }

    static void idle() {
        // Runs every task that is due on the main looper now, including work posted by touches and
        // by the timer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock one tick at a time and waits for the game timer to run each. */
    static void tick(Etchpad etchpad, int ticks) {
        for (int i = 0; i < ticks; i++) {
            int before = frames(etchpad);
            // One frame period per step: 20 ms at 50 frames a second. Integer division gives 16 ms
            // at 60.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000 / etchpad.getFrameRate()));
            long end = System.currentTimeMillis() + 10000;
            // Waits in real time for the timer thread to count the new frame, up to 10 seconds per
            // tick.
            while (frames(etchpad) == before && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        // Runs once after all the ticks, so main-thread work posted during them is done before the
        // caller looks.
        idle();
    }

    /** The timer thread ticks while it holds the activity's lock, so this waits for a whole tick. */
    static int frames(Etchpad etchpad) {
        synchronized (etchpad) {
            return etchpad.frameCount;
        }
    }

    /** Draws one frame as the surface would, with the activity's ad view over it. */
    static Bitmap frame(Etchpad etchpad) {
        Size size = etchpad.getContext().createScreenSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        synchronized (etchpad) {
            etchpad.onCommand(new Painter(canvas));
        }
        // Drawn only when visible, and shifted to its bounds first because View.draw paints from
        // the canvas origin.
        if (etchpad.adHolder != null && etchpad.adHolder.adView.getVisibility() == View.VISIBLE) {
            Rect2 ad = etchpad.adHolder.getBounds();
            canvas.translate(ad.left, ad.top);
            etchpad.adHolder.adView.draw(canvas);
        }
        return bitmap;
    }

    /** Sends a touch to the game surface, where QGameApp's touch listener takes it. */
    static void touch(Etchpad etchpad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, with no meta keys pressed.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        surface(etchpad).dispatchTouchEvent(event);
        // Returned to the pool only after dispatchTouchEvent has handled it.
        event.recycle();
    }

    /** The game surface, which QGameApp puts first in its container. */
    static View surface(Etchpad etchpad) {
        ViewGroup content = etchpad.findViewById(android.R.id.content);
        // The first child of the content view is QGameApp's container, and that container's first
        // child is the surface.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void writeScreen() throws Exception {
        Etchpad etchpad = start().get();
        tick(etchpad, 5);
        Bitmap screen = frame(etchpad);
        // The path is relative to the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("target/etchpad.png")) {
            assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
