/*
 * Drives Etchpad through EtchpadHost and checks its behaviour in screen pixels, in the drawing's
 * own bitmap and in the activity's fields. setUp starts the activity and runs one tick, so every
 * test begins with a first frame drawn. tap, turn and shake build touches and accelerometer
 * events; tick moves the shadow clock frame by frame for timed behaviour such as the long press,
 * the label's lifetime and the About panel's slide. assertColor allows a small difference in each
 * channel, so minor rendering differences still pass.
 */
package com.k3.etchpad;

import static com.k3.etchpad.EtchpadHost.frame;
import static com.k3.etchpad.EtchpadHost.idle;
import static com.k3.etchpad.EtchpadHost.tick;
import static com.k3.etchpad.EtchpadHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Etchpad on a 1280 by 720 landscape screen: borders 120 wide and 100 high at the top, the
 * drawing at (120, 100), knobs centred at (77, 643) and (1203, 643), About and Share centred at
 * (540, 678) and (740, 678), the ad at (320, 0) with Buy at (160, 10).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EtchpadHost.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EtchpadTest {
    /**
     * ARGB colors of the red border, the grey display, the ink and the knob face.
     */
    static final int RED = 0xFFC62828, GREY = 0xFFD6D6D6, INK = 0xFF303030, KNOB = 0xFFF5F5F5;

    ActivityController<Etchpad> controller;
    Etchpad etchpad;

    @Before
    public void setUp() {
        controller = EtchpadHost.start();
        etchpad = controller.get();
        tick(etchpad, 1);
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Checks all four bytes, alpha included. For example, 0xFFC0302A against 0xFFC62828
            // passes with channel differences of 6, 8 and 2.
            int difference = ((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF);
            assertTrue(String.format("%08x is not %08x", actual, expected), Math.abs(difference) <= 12);
        }
    }

    void tap(float x, float y) {
        touch(etchpad, MotionEvent.ACTION_DOWN, x, y);
        touch(etchpad, MotionEvent.ACTION_UP, x, y);
    }

    /** Drags a finger a tenth of a radian at a time round a knob, starting straight below it. */
    void turn(float centerX, float centerY, int steps) {
        // Angle 0 of the sin and cos path below is the point 50 pixels under the centre. As the
        // angle grows, the finger moves right from there, which on a y-down screen is
        // counterclockwise.
        touch(etchpad, MotionEvent.ACTION_DOWN, centerX, centerY + 50);
        for (int step = 1; step <= steps; step++) {
            double angle = step * 0.1;
            touch(etchpad, MotionEvent.ACTION_MOVE, centerX + 50 * (float) Math.sin(angle),
                    centerY + 50 * (float) Math.cos(angle));
        }
        touch(etchpad, MotionEvent.ACTION_UP, centerX, centerY);
        // One tick so the moves are drawn before the caller checks pixels.
        tick(etchpad, 1);
    }

    int ink(float x, float y) {
        // Reads the drawing's own bitmap in drawing coordinates, not screen pixels. (634, 360)
        // lies 6 pixels left of the pen's start at (640, 360).
        return etchpad.drawing.bitmap.getPixel((int) x, (int) y);
    }

    boolean hasLabel(String text) {
        for (int i = 0; i < etchpad.toaster.labels.size(); i++) {
            if (etchpad.toaster.labels.get(i).text.equals(text)) return true;
        }
        return false;
    }

    @Test
    public void startShowsBordersDisplayKnobsButtonsAndAd() {
        Bitmap screen = frame(etchpad);
        // (5, 5) is the top border and (60, 300) the left border; (300, 300) is inside the
        // display.
        assertColor(RED, screen.getPixel(5, 5));
        assertColor(RED, screen.getPixel(60, 300));
        assertColor(GREY, screen.getPixel(300, 300));
        assertColor(KNOB, screen.getPixel(77, 640));
        assertColor(KNOB, screen.getPixel(1203, 640));
        // Sampled 26 pixels above the button centres at y 678.
        assertColor(0xFF1565C0, screen.getPixel(540, 652));
        assertColor(0xFF2E7D32, screen.getPixel(740, 652));
        // (330, 5) is inside the ad and (240, 14) inside the Buy button.
        assertColor(0xFFFFFFFF, screen.getPixel(330, 5));
        assertColor(0xFFFF9800, screen.getPixel(240, 14));
        assertEquals(View.VISIBLE, etchpad.adHolder.adView.getVisibility());
    }

    @Test
    public void startsWithoutAnAccelerometer() {
        SensorManager sensors = (SensorManager) etchpad.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        Intent launch = etchpad.getPackageManager().getLaunchIntentForPackage(etchpad.getPackageName());
        ActivityController<Etchpad> started = Robolectric.buildActivity(Etchpad.class, launch).setup();
        started.get().attach();
        assertNotNull(started.get().drawing);
        started.pause();
    }

    @Test
    public void knobsMoveThePenLayDotsAndTurn() {
        Bitmap before = frame(etchpad);
        turn(77, 643, 10);
        // A tenth of a radian is 5.73 degrees, which moves the pen 1.146 pixels.
        assertEquals(640 - 11.459f, etchpad.penX, 0.05f);
        assertEquals(360, etchpad.penY, 0.001f);
        assertColor(INK, ink(634, 360));
        assertEquals(-1.0f, etchpad.knobRotations[0], 0.001f);
        // (77, 600) is 43 pixels above the left knob's centre: it shows knob face before the turn
        // and red after it, because the knob is drawn turned.
        assertColor(KNOB, before.getPixel(77, 600));
        assertColor(RED, frame(etchpad).getPixel(77, 600));

        turn(1203, 643, 10);
        // The right knob moves the pen down by the same 11.459 pixels for the same turn.
        assertEquals(360 + 11.459f, etchpad.penY, 0.05f);
        assertColor(INK, ink(etchpad.penX, 370));
    }

    @Test
    public void knobIgnoresJumpsAndFarTouchesAndStaysInTheDrawing() {
        // Starts 50 pixels below the left knob's centre, as turn does.
        touch(etchpad, MotionEvent.ACTION_DOWN, 77, 693);
        // A step of 90 degrees is a jump: the pen stays, but the angle is taken.
        touch(etchpad, MotionEvent.ACTION_MOVE, 127, 643);
        assertEquals(640, etchpad.penX, 0.001f);
        // Over 200 pixels (100 density units) from the centre is ignored entirely.
        touch(etchpad, MotionEvent.ACTION_MOVE, 77, 343);
        assertEquals(640, etchpad.penX, 0.001f);
        // Steps of 0.5 radian, about 28.6 degrees, are not jumps. 120 steps make 60 radians, and
        // at 11.459 pixels per radian that is about 687 pixels, more than the 640 left of the
        // start, so the pen stops at 0.
        for (int step = 1; step <= 120; step++) {
            double angle = Math.PI / 2 + step * 0.5;
            touch(etchpad, MotionEvent.ACTION_MOVE, 77 + 50 * (float) Math.sin(angle),
                    643 + 50 * (float) Math.cos(angle));
        }
        assertEquals(0, etchpad.penX, 0.001f);
    }

    void awaitFrames(int expected) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, then asserts the exact count.
        for (int i = 0; i < 1000 && EtchpadHost.frames(etchpad) < expected; i++) Thread.sleep(10);
        assertEquals(expected, EtchpadHost.frames(etchpad));
    }

    @Test
    public void timerCarriesThePartOfATickLeftOver() throws Exception {
        int start = EtchpadHost.frames(etchpad);
        // 30 ms at 50 frames a second is one tick with 10 ms left, which the next 10 ms complete.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        awaitFrames(start + 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        awaitFrames(start + 2);
    }

    @Test
    public void twoFingersHoldOneKnobEach() {
        // The first finger, pointer id 0, goes down on the left knob.
        touch(etchpad, MotionEvent.ACTION_DOWN, 77, 693);
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        coords[0].x = 77;
        coords[0].y = 693;
        coords[1].x = 1203;
        coords[1].y = 693;
        View surface = EtchpadHost.surface(etchpad);
        // POINTER_DOWN with index 1 in the action bits: a second finger, id 1, goes down 50 pixels
        // below the right knob's centre while the first stays on the left knob.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0, etchpad.knobPointers[0]);
        assertEquals(1, etchpad.knobPointers[1]);
        // Lifting pointer 1 frees only the right knob; -1 marks a knob that no finger holds.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(0, etchpad.knobPointers[0]);
        assertEquals(-1, etchpad.knobPointers[1]);
    }

    @Test
    public void longPressErasesAfterTwoSeconds() {
        turn(77, 643, 10);
        // (300, 300) is inside the display and away from the knobs.
        touch(etchpad, MotionEvent.ACTION_DOWN, 300, 300);
        // At 50 frames a second, 99 ticks are 1.98 seconds and 101 ticks pass the two seconds.
        tick(etchpad, 99);
        assertFalse(hasLabel("Drawing is erased"));
        tick(etchpad, 2);
        assertTrue(hasLabel("Drawing is erased"));
        // The earlier stroke is gone.
        assertColor(GREY, ink(634, 360));
        // The pen moves to the press point, where a dot is laid.
        assertEquals(181, etchpad.penX, 0.001f);
        assertEquals(INK, ink(181, 201));
        // The label lives three seconds.
        tick(etchpad, 150);
        assertFalse(hasLabel("Drawing is erased"));
    }

    @Test
    public void liftingOrMovingCancelsTheLongPress() {
        touch(etchpad, MotionEvent.ACTION_DOWN, 300, 300);
        // One second held, then lifted. The next 60 ticks take the total past two seconds without
        // an erase.
        tick(etchpad, 50);
        touch(etchpad, MotionEvent.ACTION_UP, 300, 300);
        tick(etchpad, 60);
        assertFalse(hasLabel("Drawing is erased"));

        // 1% of 1280 is 12 pixels: 13 cancels, 12 does not.
        touch(etchpad, MotionEvent.ACTION_DOWN, 300, 300);
        touch(etchpad, MotionEvent.ACTION_MOVE, 313, 300);
        tick(etchpad, 101);
        assertFalse(hasLabel("Drawing is erased"));
        touch(etchpad, MotionEvent.ACTION_UP, 313, 300);
        touch(etchpad, MotionEvent.ACTION_DOWN, 300, 300);
        touch(etchpad, MotionEvent.ACTION_MOVE, 312, 300);
        tick(etchpad, 101);
        assertTrue(hasLabel("Drawing is erased"));
    }

    void shake(float z) {
        SensorManager sensors = (SensorManager) etchpad.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 0, z}).build());
    }

    @Test
    public void shakeFadesOrErasesAndDeletesTheSavedDrawing() throws Exception {
        turn(77, 643, 10);
        etchpad.openFileOutput(Etchpad.SAVE_NAME, Context.MODE_PRIVATE).close();
        // A z of 17.1 leaves both the ink and the saved file in place.
        shake(17.1f);
        assertColor(INK, ink(634, 360));
        assertTrue(etchpad.getFileStreamPath(Etchpad.SAVE_NAME).exists());
        // Half of the 4.275 margin over the limit fades by half.
        shake(17.1f + 2.1375f);
        // 0x83 is 131, halfway between ink 0x30 (48) and grey 0xD6 (214): (48 + 214) / 2 = 131.
        assertColor(0xFF838383, ink(634, 360));
        assertFalse(etchpad.getFileStreamPath(Etchpad.SAVE_NAME).exists());
        // A z of -30 erases the drawing back to grey.
        shake(-30);
        assertColor(GREY, ink(634, 360));
    }

    @Test
    public void aboutSlidesUpAndATapOrBackSlidesItDown() {
        assertEquals("1.0", etchpad.getContext().versionName);
        tap(540, 678);
        tick(etchpad, 10);
        // (390, 175) falls inside the pale panel after 10 ticks of slide.
        assertColor(0xFFFFF3C4, frame(etchpad).getPixel(390, 175));
        tap(300, 300);
        // The tap that closes the panel does not start the erase timer.
        assertEquals(0, etchpad.eraseTimer);
        tick(etchpad, 10);
        assertColor(GREY, frame(etchpad).getPixel(390, 175));

        tap(540, 678);
        tick(etchpad, 10);
        etchpad.onBackPressed();
        // With the panel open, back closes the panel instead of finishing the activity.
        assertFalse(etchpad.isFinishing());
        tick(etchpad, 10);
        assertColor(GREY, frame(etchpad).getPixel(390, 175));
    }

    @Test
    public void backWithThePanelClosedLeaves() {
        etchpad.onBackPressed();
        assertTrue(etchpad.isFinishing());
    }

    @Test
    public void shareWritesTheDrawingAndOpensTheChooser() throws Exception {
        tap(740, 678);
        Intent chooser = shadowOf(etchpad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name carries shareCount padded to five digits, and the file provider serves it
        // from the shared directory.
        assertEquals("content://com.quanevex.qlib.fileprovider/shared/Etchpad00000.jpg", uri.toString());
        try (InputStream in = etchpad.getContentResolver().openInputStream(uri)) {
            // 1040 is 1280 minus two 120-pixel borders, the width of the drawing.
            assertEquals(1040, BitmapFactory.decodeStream(in).getWidth());
        }

        etchpad.shareCount = 123;
        tap(740, 678);
        assertTrue(new File(etchpad.getFilesDir(), "shared/Etchpad00123.jpg").exists());
    }

    @Test
    public void failedShareSaysSo() throws Exception {
        // A plain file named shared takes the directory's place, so writing the share fails.
        new File(etchpad.getFilesDir(), "shared").createNewFile();
        tap(740, 678);
        assertTrue(hasLabel("Drawing share failed."));
        // No chooser is started after the failure.
        assertNull(shadowOf(etchpad).getNextStartedActivity());
    }

    @Test
    public void goingInactiveKeepsTheDrawingAndPenForTheNextStart() {
        turn(77, 643, 10);
        float penX = etchpad.penX;
        // Pausing writes the save file.
        controller.pause();
        assertTrue(etchpad.getFileStreamPath(Etchpad.SAVE_NAME).exists());

        // A fresh activity started this way reads the save file back.
        etchpad = EtchpadHost.start().get();
        tick(etchpad, 1);
        assertEquals(penX, etchpad.penX, 0.001f);
        assertColor(INK, ink(634, 360));
        // The restored drawing still takes strokes.
        turn(1203, 643, 10);
        assertColor(INK, ink(penX, 370));
    }

    @Test
    public void buyWithoutAStoreBuysNothingAndAPurchaseRemovesTheAd() {
        // A tap on the Buy button; with no store, no activity is started.
        tap(240, 50);
        assertNull(shadowOf(etchpad).getNextStartedActivity());
        assertFalse(etchpad.billing.isPurchased("full"));
        assertNotNull(etchpad.buttons[5]);

        // Reports a successful purchase as the billing callback would.
        etchpad.onResult(true);
        // Runs the posted UI change that hides the ad.
        idle();
        assertEquals(View.GONE, etchpad.adHolder.adView.getVisibility());
        assertNull(etchpad.buttons[5]);
        // Where Buy was drawn, the screen now shows the red border.
        assertColor(RED, frame(etchpad).getPixel(240, 14));
    }
}
