/*
 * Runs a drawing toy in which two on-screen knobs move a pen over a bitmap, and each tick stamps
 * dot images along the path from the previous pen point to the new one. onPointer hit-tests the
 * buttons placed by getButtonBounds, ties knob drags to pointer ids and starts a long-press erase,
 * while ShakeListener erases through drawFadeBackground. onCommand paints the borders, drawing,
 * pen dot, rotated knobs and a sliding about panel. onFirstFrame reads the prefs and billing that
 * onGameReady creates, and it loads the borders, dot and drawing that ticks and renders use. The
 * drawing is written to SAVE_NAME on deactivation and reloaded on the first frame.
 */
package com.k3.etchpad;

import android.graphics.Bitmap;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.Interpolator;
import com.quanevex.qlib.MathUtils;
import com.quanevex.qlib.MultiLineText;
import com.quanevex.qlib.Point;
import com.quanevex.qlib.PointF;
import com.quanevex.qlib.Rect2;
import com.quanevex.qlib.Size;
import com.quanevex.qlib.TouchAction;
import com.quanevex.qlib.android.BillingHelper;
import com.quanevex.qlib.android.DisplayInfo;
import com.quanevex.qlib.android.GameContext;
import com.quanevex.qlib.android.ImageHolder;
import com.quanevex.qlib.android.Preferences;
import com.quanevex.qlib.android.QGameApp;
import com.quanevex.qlib.android.Sharer;
import com.quanevex.qlib.android.StreamHandle;
import com.quanevex.qlib.android.TiltSensor;
import com.quanevex.qlib.android.ads.BannerAd;
import com.quanevex.qlib.android.graphics.BitmapHolder;
import com.quanevex.qlib.android.graphics.CopyMatrix;
import com.quanevex.qlib.android.graphics.Painter;
import com.quanevex.qlib.android.graphics.TextStyle;
import com.quanevex.qlib.layer.Layer;

public class Etchpad extends QGameApp implements BillingHelper.PurchaseListener {
    /**
     * Preference keys for the pen position, saved on deactivation, and for the count of shared
     * images.
     */
    private static String PEN_X_KEY = "X";
    private static String PEN_Y_KEY = "Y";
    private static String SHARE_COUNT_KEY = "count";

    /**
     * Ticks per second assumed by onTick: deltaFrames divided by this gives seconds, and both the
     * erase hold and the menu slide are scaled by it.
     */
    private static int FRAME_RATE = 50;

    private static String PURCHASE_SKU = "full";

    /**
     * File the drawing is written to on deactivation, read back in onFirstFrame and deleted by
     * ShakeListener on a shake.
     */
    static String SAVE_NAME = "saved_image4";
    int shareCount;
    float widthScale;
    float density;
    /**
     * Indices: 0 is the top-right button that finishes, 1 about, 2 share, 3 and 4 the left and
     * right knobs, and 5 the buy button beside the banner ad; a null entry is not drawn.
     */
    BitmapHolder[] buttons = new BitmapHolder[6];
    /**
     * Per knob, the touch angle seen at touch-down or on the last move inside the knob radius, or
     * -1 before any touch; turnKnob measures each turn from it.
     */
    float[] lastKnobAngles = new float[2];
    /**
     * Accumulated turn of each knob in radians, used only to rotate the knob image.
     */
    float[] knobRotations = new float[2];
    /**
     * Pointer id holding each knob, or -1 when the knob is free; one pointer holds at most one
     * knob.
     */
    int[] knobPointers = new int[2];
    /**
     * Pen position in drawing pixels, not screen pixels; onCommand adds the left and top border
     * sizes when drawing the dot.
     */
    float penX;
    float penY;
    /**
     * Pen point reached by the last stroke; while it differs from penX and penY, onTick draws a
     * stroke.
     */
    float lastX;
    float lastY;
    /**
     * Screen point where pointer 0 went down away from the buttons; the erase hold is cancelled if
     * the pointer drifts from it.
     */
    PointF touchStart;
    /**
     * 0 when no erase is pending; otherwise the frames held since touch-down, plus one.
     */
    int eraseTimer = 0;
    /**
     * 0 is the top border, 1 the left, 2 the right and 3 the bottom; the side pieces are stretched
     * to the drawing's height.
     */
    BitmapHolder[] borders = new BitmapHolder[4];
    BitmapHolder drawing;
    /**
     * Blank board image, used both as the initial drawing and as the picture drawFadeBackground
     * paints over the drawing to erase it.
     */
    BitmapHolder displayImage;
    BitmapHolder dotImage;
    BitmapHolder aboutImage;
    int frameCount = 0;
    /**
     * The sign gives the direction and the magnitude gives the slide progress. Above 0 the about
     * panel is opening or open, with 1 meaning fully shown; below 0 it is closing; 0 means hidden.
     */
    float menuProgress;
    PointF lastTouch;
    MultiLineText titleFont;
    MultiLineText textFont;
    Preferences prefs;
    BillingHelper billing;
    BannerAd adHolder;
    TiltSensor shakeDetector;
    /**
     * Layer that receives labels through addLabel, is advanced in seconds by onTick and is drawn
     * last in onCommand.
     */
    Layer toaster;

    public Etchpad() {
        knobRotations[1] = knobRotations[0] = 0;
        lastKnobAngles[1] = lastKnobAngles[0] = -1;
        knobPointers[1] = knobPointers[0] = -1;
    }

    /**
     * Angle of the touch around the centre of the knob's button (knob 0 uses button 3, knob 1 uses
     * button 4), passed to MathUtils.atan2 as the x offset, then the y offset.
     */
    private float knobAngle(PointF position, int knob) {
        Point knobCenter = this.getButtonBounds(knob + 3).getCenter();
        return MathUtils.atan2(position.x - knobCenter.x, position.y
                - knobCenter.y);
    }

    /**
     * Returns the first index whose rectangle contains the point, with the right and bottom edges
     * excluded, or -1. It relies on onFirstFrame having loaded the button images, because
     * getButtonBounds reads their sizes for buttons 1 to 4.
     */
    private int hitButton(PointF position) {
        for (int button = 0; button < buttons.length; button++) {
            Rect2 bounds = this.getButtonBounds(button);
            if (bounds != null) {
                int x = (int)position.x, y = (int)position.y;
                if (x >= bounds.left && y >= bounds.top && x < bounds.left + bounds.width
                        && y < bounds.top + bounds.height) return button;
            }
        }

        return -1;
    }

    /**
     * Turns a knob drag into pen movement at 0.2 pixel per degree, so a 10 degree turn moves the
     * pen 2 pixels. Knob 0 adds to penX and knob 1 subtracts from penY, each clamped to the
     * drawing.
     */
    private void turnKnob(int knob, PointF position) {
        Point knobCenter = this.getButtonBounds(knob + 3).getCenter();
        float maxRadius = 100 * density;

        // If the finger moves outside the knob, don't allow the last angle
        // to falsely grow by much to easily go the opposite direction.
        if ((position.x - knobCenter.x) * (position.x - knobCenter.x)
                + (position.y - knobCenter.y) * (position.y - knobCenter.y) > maxRadius
                * maxRadius) return;

        // Because the early return skips updating lastKnobAngles, a finger that comes back inside
        // the radius can show a large change, which the 45 degree check below then discards.
        float angle = this.knobAngle(position, knob);

        // Turns of 45 degrees or more in one sample are not applied, but the angle is still stored
        // below, so the next sample measures from here.
        float change = MathUtils.normalizeAngle(lastKnobAngles[knob] - angle);
        if (MathUtils.abs(change) < (float)Math.PI / 4) {
            if (knob == 0) {
                penX = MathUtils.max(0, MathUtils.min(penX + 0.2f * change * (180 / (float)Math.PI),
                        drawing.getWidth() - 1));
            } else {
                penY = MathUtils.max(0, MathUtils.min(penY - 0.2f * change * (180 / (float)Math.PI),
                        drawing.getHeight() - 1));
            }
            // Only applied turns rotate the knob image, so the drawn knob follows the pen
            // movement.
            knobRotations[knob] = MathUtils.normalizeAngle(knobRotations[knob]
                    + change);
        }

        lastKnobAngles[knob] = angle;
    }

    private void loadDrawing(ImageHolder image) {
        drawing = BitmapHolder.fromData(image);
    }

    /**
     * Screen rectangle of a button, recomputed from the current screen size on every call. Button
     * 0 sits at the top right with a margin of 0.2 of its size, and 3 and 4 sit in the bottom
     * corners with 5% margins. Button 5 sits just left of the banner ad, centred on it vertically,
     * and is empty when there is no ad with a width. An unknown index gives null.
     */
    private Rect2 getButtonBounds(int button) {
        Size screenSize = getContext().createScreenSize();
        switch (button) {
            case 0:
                if (buttons[0] == null) return null;
                return new Rect2(new Point((int)(screenSize.width - buttons[0].getWidth()
                        * 1.2f), (int)(buttons[0].getHeight() * 0.2f)),
                        buttons[0].getSize());
            case 1:
            case 2:
                // The offsets are -1.5 and +0.5 image widths from the centre. On a 1080 pixel
                // screen with 100 pixel buttons, about lands at x 390 and share at x 590, leaving
                // one width between them.
                return new Rect2(new Point((int)(screenSize.width / 2 + buttons[1].getWidth()
                        * ((button - 1) * 2 - 1.5f)), (int)(screenSize.height
                        - buttons[1].getHeight() * 1.2f)), buttons[1].getSize());
            case 3:
                return new Rect2(new Point((int)(buttons[3].getWidth() * 0.05f),
                        (int)(screenSize.height - buttons[3].getHeight() * 1.05f)),
                        buttons[3].getSize());
            case 4:
                return new Rect2(new Point((int)(screenSize.width - buttons[4].getWidth()
                        * 1.05f),
                        (int)(screenSize.height - buttons[4].getHeight() * 1.05f)),
                        buttons[4].getSize());
            case 5:
                Rect2 adRect = (adHolder != null) ? adHolder.getBounds() : null;
                if (adRect == null || adRect.width == 0) return new Rect2(0, 0, 0, 0);
                return new Rect2(new Point(adRect.left - buttons[5].getSize().width,
                        adRect.top + (adRect.height - buttons[5].getSize().height) / 2),
                        buttons[5].getSize());
            default:
                return null;
        }
    }

    /**
     * Loads the about image before menuProgress can become nonzero, so onCommand has it when
     * drawing the panel. Flipping the sign reverses the slide from its current point, and adding
     * 0.001 makes an opening from 0 positive so onTick starts moving it.
     */
    private void toggleMenu(boolean open) {
        if (aboutImage == null) {
            aboutImage = BitmapHolder.loadAsset("about.png", density / 2);
        }
        menuProgress = (open) ? MathUtils.abs(menuProgress) : -MathUtils.abs(menuProgress);
        menuProgress += 0.001f;
    }

    private boolean isMenuOpen() {
        return menuProgress > 0;
    }

    @Override
    public final void onGameReady() {
        // billing stays null when ads are disabled; onFirstFrame touches it only when they are
        // enabled.
        billing = (FeatureFlags.adsEnabled) ? new BillingHelper(getContext(), this) : null;
        prefs = new Preferences(getContext());
        shareCount = prefs.getInt(SHARE_COUNT_KEY);
    }

    /**
     * Paints the blank display image over the whole drawing at an opacity of fade clamped to 0..1.
     * A fade of 1 erases completely, and smaller values fade the lines toward the blank board.
     * Nothing is painted while the top border has no width.
     */
    final void drawFadeBackground(float fade) {
        if (borders[0].getWidth() > 0) {
            fade = MathUtils.max(0, MathUtils.min(1, fade));
            Painter painter = new Painter(drawing);
            painter.setOpacity(fade);
            // Stretch the display image over the whole drawing.
            painter.dest.set(0, 0, drawing.getWidth(), drawing.getHeight());
            painter.canvas.drawBitmap(displayImage.bitmap, null, painter.dest, painter.paint);
        }
    }

    @Override
    public final void onTick(int deltaFrames) {
        // The menu slides 0.1 per frame, so a full slide takes 10 frames, a fifth of a second at
        // 50 frames per second.
        float push = 5f * deltaFrames / FRAME_RATE;

        // Opening climbs to 1. Closing climbs from below 0 up to 0, where the panel is hidden and
        // stays at rest.
        if (menuProgress > 0) menuProgress = MathUtils.min(1, menuProgress + push);
        else if (menuProgress < 0) menuProgress = MathUtils.min(0, menuProgress + push);

        frameCount += deltaFrames;

        // The erase fires once eraseTimer passes 100, which is two seconds at FRAME_RATE, counting
        // from the 1 it was started with.
        if (eraseTimer > 0) {
            eraseTimer += deltaFrames;
            if (eraseTimer > 2 * FRAME_RATE) {
                // Moves the pen to the press point in drawing coordinates, kept inside the drawing.
                // Setting lastX and lastY one pixel off forces a stroke, so a dot appears there on
                // the erased board.
                penX = (lastX = MathUtils.max(0, MathUtils.min(touchStart.x - borders[1].getWidth(),
                        drawing.getWidth() - 2))) + 1;
                penY = (lastY = MathUtils.max(0, MathUtils.min(touchStart.y - borders[0].getHeight(),
                        drawing.getHeight() - 2))) + 1;
                // Full opacity replaces the drawing with the blank board before the new dot is
                // stamped later in this tick.
                drawFadeBackground(1);
                toaster.addLabel("Drawing is erased");
                eraseTimer = 0;
            }
        }

        // The layer is advanced in seconds: 5 frames at 50 per second is 0.1.
        toaster.update((float)deltaFrames / FRAME_RATE);

        // A stroke is drawn only when the pen has moved since the last one, and lastX and lastY
        // then catch up so each stroke is drawn once.
        if (lastX != penX || lastY != penY) {
            float dx = lastX - penX, dy = lastY - penY;
            float dist = (float)Math.sqrt(dx * dx + dy * dy);
            Painter painter = new Painter(drawing);
            // Dots are centred like the pen dot and spaced at 0.3 of the dot width, running from
            // the pen back towards the last point. A 20 pixel dot and a 30 pixel move give dots at
            // 0, 6, 12, 18 and 24; the last point itself was drawn on the previous tick.
            for (float seg = 0.0f; seg < dist; seg += 0.3f * dotImage.getWidth()) {
                painter.drawBitmapAt(seg * dx / dist + penX - dotImage.getWidth() * 0.5f,
                        seg * dy / dist + penY - dotImage.getHeight() * 0.5f, dotImage);
            }

            lastX = penX;
            lastY = penY;
        }

        requestRender();
    }

    @Override
    public final void onPointer(int id, int type, float xPos, float yPos) {
        PointF position = new PointF(xPos, yPos);
        switch(type) {
            // Lifting releases any knob this pointer held; lifting pointer 0 also cancels a
            // pending long-press erase.
            case TouchAction.UP:
                if (knobPointers[0] == id) knobPointers[0] = -1;
                if (knobPointers[1] == id) knobPointers[1] = -1;
                if (id == 0) eraseTimer = 0;
                break;
            case TouchAction.DOWN:
                // While the about panel is open, any touch only closes it, and no button or knob
                // reacts.
                if (isMenuOpen()) {
                    toggleMenu(false);
                } else {
                    final int ABOUT_BUTTON = 1;
                    int button = hitButton(position);

                    if (button >= 0) {
                        if (isMenuOpen()) toggleMenu(false);
                        else switch(button) {
                            case 0:
                                // finish is called while holding this object's monitor.
                                synchronized(this) {
                                    finish();
                                }
                                break;
                            case ABOUT_BUTTON:
                                if (!isMenuOpen()) toggleMenu(true);
                                break;
                            case 2:
                                // The name comes from the last five decimal digits of shareCount,
                                // zero-padded: 42 gives Etchpad00042.jpg, and 100000 wraps to
                                // Etchpad00000.jpg.
                                String filename = "Etchpad" + shareCount / 10000 % 10
                                        + shareCount / 1000 % 10 + shareCount / 100 % 10
                                        + shareCount / 10 % 10 + shareCount % 10 + ".jpg";
                                // The count is bumped and stored before sharing, so every attempt,
                                // including a failed one, gets a new name.
                                shareCount++;
                                prefs.putInt(SHARE_COUNT_KEY, shareCount);

                                if (!new Sharer(getContext()).shareImage("Etchpad image", drawing.toData(),
                                        filename)) {
                                    toaster.addLabel("Drawing share failed.");
                                } else {
                                    // The platform name is fixed for this build.
                                    String platform = "Android";
                                    if (platform.equals("WindowsPhone")) {
                                        toaster.addLabel("Drawing saved in pictures.");
                                    }
                                }
                                break;
                            case 5:
                                // Reachable only while the ad rectangle has a width, because
                                // otherwise button 5's bounds are empty.
                                billing.purchase(PURCHASE_SKU);
                                break;
                        }
                    }

                    // A knob is grabbed only if no pointer holds it and this pointer holds neither
                    // knob. Seeding lastKnobAngles with the touch angle makes the first move
                    // measure from here rather than from -1.
                    if (button >= 3 && button <= 4) {
                        int knob = button - 3;
                        if (knobPointers[knob] < 0 && knobPointers[0] != id && knobPointers[1] != id) {
                            knobPointers[knob] = id;
                            lastKnobAngles[knob] = knobAngle(position, knob);
                        }
                    }

                    // Only pointer 0 pressing outside every button starts the erase hold, at 1.
                    if (button < 0 && id == 0) {
                        touchStart = position;
                        eraseTimer = 1;
                    }

                }
                lastTouch = position;
                requestRender();
                break;
            case TouchAction.MOVE:
                hitButton(position);
                // A pointer holds at most one knob, so only one knob turns per move.
                if (knobPointers[0] == id) turnKnob(0, position);
                else if (knobPointers[1] == id) turnKnob(1, position);
                // Moving pointer 0 more than a hundredth of the screen width from its press point
                // cancels the erase. With integer division, a 1080 pixel wide screen gives 10
                // pixels.
                if (id == 0 && touchStart != null) {
                    float dx = touchStart.x - position.x, dy = touchStart.y - position.y;
                    float diff = (float)Math.sqrt(dx * dx + dy * dy);
                    if (diff > getContext().createScreenSize().width / 100) {
                        eraseTimer = 0;
                    }
                }
                break;
        }
    }

    /**
     * Draws from back to front: borders, drawing, pen dot, buttons, about panel, and finally the
     * label layer on top.
     */
    @Override
    public final void onCommand(Painter painter) {
        final Size screenSize = getContext().createScreenSize();
        // centerWidth is half the width of the top border image.
        final int drawWidth = drawing.getWidth(),
                topHeight = borders[0].getHeight(),
                bottomHeight = borders[3].getHeight(),
                rightWidth = borders[2].getWidth(),
                leftWidth = borders[1].getWidth(),
                centerWidth = borders[0].getWidth() / 2;

        // Top border.
        painter.drawRegion(new Rect2(0, 0, leftWidth, topHeight),
                borders[0], new Rect2(0, 0, leftWidth, topHeight));
        // The middle of the top border image, between its left and right corner widths, is
        // stretched across the drawing's width.
        painter.drawRegion(new Rect2(leftWidth, 0, drawWidth, topHeight),
                borders[0], new Rect2(leftWidth, 0, borders[0].getWidth() - leftWidth * 2, topHeight));
        // The middle half of the top image, from a quarter to three quarters of its width, is
        // drawn unstretched at the screen centre over the stretched span.
        painter.drawRegion(new Rect2(screenSize.width / 2 - centerWidth / 2, 0,
                centerWidth, topHeight), borders[0], new Rect2(centerWidth / 2, 0,
                centerWidth, topHeight));
        // The right corner is taken from the right edge of the source image.
        painter.drawRegion(new Rect2(screenSize.width - rightWidth, 0,
                rightWidth, topHeight),
                borders[0], new Rect2(borders[0].getWidth() - rightWidth, 0,
                rightWidth, topHeight));

        // Side borders.
        painter.drawBitmapAt(0, topHeight, borders[1]);
        painter.drawBitmapAt(screenSize.width - rightWidth, topHeight, borders[2]);

        // Bottom border.
        painter.drawRegion(new Rect2(0, screenSize.height - bottomHeight,
                leftWidth, bottomHeight),
                borders[3], new Rect2(0, 0, leftWidth, bottomHeight));
        painter.drawRegion(new Rect2(leftWidth, screenSize.height - bottomHeight,
                drawWidth, bottomHeight),
                borders[3], new Rect2(leftWidth, 0, borders[0].getWidth() - leftWidth * 2, bottomHeight));
        painter.drawRegion(new Rect2(screenSize.width - rightWidth, screenSize.height
                - bottomHeight, rightWidth, bottomHeight),
                borders[3], new Rect2(borders[0].getWidth() - rightWidth, 0, rightWidth,
                bottomHeight));

        // Drawing
        painter.drawBitmapAt(leftWidth, topHeight, drawing);
        // The pen dot is centred on the pen and shifted from drawing to screen coordinates by the
        // border sizes.
        painter.drawBitmapAt(leftWidth + penX - dotImage.getWidth() * 0.5f,
                topHeight + penY - dotImage.getHeight() * 0.5f, dotImage);

        // Screen buttons
        for (int button = 0; button < buttons.length; button++) {
            Rect2 bounds = this.getButtonBounds(button);
            if (bounds == null || buttons[button] == null) continue;

            // save and restore keep each knob's rotation from affecting the next button.
            painter.save();
            if (button >= 3 && button <= 4) {
                // Rotates about the knob centre: the centre is moved to the origin, rotated by the
                // knob angle in degrees, then moved back.
                CopyMatrix transform = new CopyMatrix();
                transform.postTranslate(-bounds.getCenter().x, -bounds.getCenter().y);
                transform.postRotate(knobRotations[button - 3] * 180 / (float)Math.PI);
                transform.postTranslate(bounds.getCenter().x, bounds.getCenter().y);
                painter.concatMatrix(transform);
            }
            // The image is scaled into the bounds rectangle.
            painter.dest.set(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
            painter.canvas.drawBitmap(buttons[button].bitmap, null, painter.dest, painter.paint);
            painter.restore();
        }

        // About screen.
        if (menuProgress != 0) {
            painter.save();
            CopyMatrix transform = new CopyMatrix();
            // Shifts the panel down by the screen height times the interpolated value of 1 -
            // |menuProgress|, so the offset depends only on slide progress, not on direction.
            transform.postTranslate(0, new Interpolator(Interpolator.Mode.QUAD).interpolate
                    (1.0f - MathUtils.abs(menuProgress)) * screenSize.height);
            painter.concatMatrix(transform);

            // The panel is 40% by 30% of the larger screen side, centred: on a 1920 by 1080 screen
            // it is 768 by 576 at (576, 252).
            int maxDimension = MathUtils.max(screenSize.width, screenSize.height);
            Size aboutSize = new Size(maxDimension * 4 / 10, maxDimension * 3 / 10);
            Rect2 aboutRect = new Rect2(new Point((screenSize.width - aboutSize.width) / 2,
                    (screenSize.height - aboutSize.height) / 2), aboutSize);
            BitmapHolder aboutTexture = aboutImage;
            // Each quarter of the about texture supplies one corner, drawn at its own size.
            int texWidth = aboutTexture.getWidth() / 2, texHeight = aboutTexture.getHeight() / 2;

            painter.drawRegion(new Rect2(aboutRect.left, aboutRect.top, texWidth, texHeight),
                    aboutTexture, new Rect2(0, 0, texWidth, texHeight));
            painter.drawRegion(new Rect2(aboutRect.left, aboutRect.top + aboutRect.height
                    - texHeight, texWidth, texHeight),
                    aboutTexture, new Rect2(0, texHeight, texWidth, texHeight));
            painter.drawRegion(new Rect2(aboutRect.left + aboutRect.width - texWidth,
                    aboutRect.top, texWidth, texHeight),  aboutTexture, new Rect2(texWidth, 0,
                    texWidth, texHeight));
            painter.drawRegion(new Rect2(aboutRect.left + aboutRect.width - texWidth,
                            aboutRect.top + aboutRect.height - texHeight, texWidth, texHeight),
                    aboutTexture, new Rect2(texWidth, texHeight, texWidth, texHeight));

            // Each edge stretches a single-pixel row or column taken at the texture's centre
            // lines, and the panel centre is filled from the single pixel at (texWidth,
            // texHeight).
            painter.drawRegion(new Rect2(aboutRect.left + texWidth, aboutRect.top,
                            aboutRect.width - texWidth * 2, texHeight),
                    aboutTexture, new Rect2(texWidth, 0, 1, texHeight));
            painter.drawRegion(new Rect2(aboutRect.left + texWidth, aboutRect.top +
                            aboutRect.height - texHeight,
                            aboutRect.width - texWidth * 2, texHeight),
                    aboutTexture, new Rect2(texWidth, texHeight, 1, texHeight));
            painter.drawRegion(new Rect2(aboutRect.left, aboutRect.top +  texHeight,
                    texWidth, aboutRect.height - texHeight * 2),
                    aboutTexture, new Rect2(0, texHeight, texWidth, 1));
            painter.drawRegion(new Rect2(aboutRect.left + aboutRect.width - texWidth,
                    aboutRect.top + texHeight, texWidth, aboutRect.height - texHeight * 2),
                    aboutTexture, new Rect2(texWidth, texHeight, texWidth, 1));
            painter.drawRegion(new Rect2(aboutRect.left + texWidth, aboutRect.top +
                            texHeight, aboutRect.width - texWidth * 2,
                            aboutRect.height - texHeight * 2),
                    aboutTexture, new Rect2(texWidth, texHeight, 1, 1));

            // Text lines are placed at fractions of the panel height above or below the screen
            // centre.
            titleFont.drawText(painter, new ArgbColor(0, 0, 0, 255), screenSize.width / 2,
                    screenSize.height / 2 - aboutRect.height * 0.25f, "Etchpad",
                    Painter.Align.CENTER);
            textFont.drawText(painter, new ArgbColor(120, 120, 120, 255), screenSize.width / 2,
                    screenSize.height / 2 - aboutRect.height * 0.15f,
                    "Version " + getContext().versionName, Painter.Align.CENTER);
            textFont.drawText(painter, new ArgbColor(0, 0, 0, 255), getContext().createScreenSize().width / 2,
                    screenSize.height / 2 - aboutRect.height * 0.02f, "Turn left knob for " +
                    "left and right lines.\nTurn right know for up and down lines.\n" +
                    "Shake or long press to erase the board.\nShare the drawing by " +
                    "pressing the share icon.", Painter.Align.CENTER);
            textFont.drawText(painter, new ArgbColor(0, 0, 0, 255), getContext().createScreenSize().width / 2,
                    screenSize.height / 2 + aboutRect.height * 0.35f,
                    "Copyright \u00a9 Bluefield Studio", Painter.Align.CENTER);

            painter.restore();
        }

        toaster.draw(painter);
    }

    @Override
    public final void onResult(boolean success) {
        // On a successful purchase the ad is frozen and the buy image is dropped, so the buttons
        // loop stops drawing it; a failed purchase changes nothing.
        if (success) {
            if (adHolder != null) {
                adHolder.freeze(true);
            }
            buttons[5] = null;
        }
    }

    @Override
    public final void onFirstFrame() {
        final int width = getContext().createScreenSize().width;
        final int height = getContext().createScreenSize().height;
        // widthScale is 1 on a 640 pixel wide screen.
        this.widthScale = width / 640.0f;
        final DisplayInfo displayInfo = getContext().createDisplayInfo();
        // scaling shrinks assets on physically wide screens: the divisor is 1 up to 4 inches and
        // grows by 1 for every 8 inches beyond that. A 1280 pixel, 8 inch wide screen gives a
        // widthScale of 2, a divisor of 1.5 and a scaling of about 1.33.
        final float widthInches = displayInfo.metrics.widthPixels / displayInfo.metrics.xdpi,
                scaling = this.widthScale / MathUtils.max((widthInches - 4) / 8 + 1, 1);
        density = scaling;
        this.dotImage = BitmapHolder.loadAsset("dot.png", scaling / 2);

        borders[0] = BitmapHolder.loadAsset("bg_top.jpg", scaling);
        borders[3] = BitmapHolder.loadAsset("bg_bottom.jpg", scaling);
        this.displayImage = BitmapHolder.fromData(ImageHolder.load(GameContext.getInstance(),
                "display.jpg"));

        // The drawing area is the height left by the top and bottom borders; the side borders are
        // stretched to it, and their height then sets the drawing's height.
        final int drawingHeight = height - borders[0].getHeight() - borders[3].getHeight();
        ImageHolder buffer = ImageHolder.loadScaled(getContext(), "bg_left.jpg", scaling);
        this.borders[1] = BitmapHolder.fromData(buffer.scale(buffer.getWidth(), drawingHeight));
        buffer = ImageHolder.loadScaled(getContext(), "bg_right.jpg", scaling);
        this.borders[2] = BitmapHolder.fromData(buffer.scale(buffer.getWidth(), drawingHeight));

        this.titleFont = TextStyle.create("Arial", 26 * scaling, true);
        this.textFont = TextStyle.create("Arial", 12 * scaling, false);
        this.toaster = new Layer(this.textFont, new ArgbColor());

        this.buttons[1] = BitmapHolder.loadAsset("m2.png", scaling / 2);
        this.buttons[2] = BitmapHolder.loadAsset("m3.png", scaling / 2);

        final int displayWidth = width - borders[1].getWidth() - borders[2].getWidth();
        final int displayHeight = borders[1].getHeight();
        // The board starts as the blank display image scaled to the area between the side borders.
        // A saved drawing that decodes then replaces it at the saved image's own size.
        loadDrawing(displayImage.toData().scale(displayWidth, displayHeight));
        StreamHandle file = StreamHandle.open(getContext(), SAVE_NAME, true);
        ImageHolder drawingImage = (file != null && file.input != null)
                ? ImageHolder.decode(file.input) : null;
        if (drawingImage != null) {
            Rect2 crop = new Rect2(0, 0, drawingImage.getWidth(), drawingImage.getHeight());
            loadDrawing(drawingImage.clip(crop));
        }

        // The shake listener is attached only if a tilt sensor was created; onActiveChanged starts
        // and stops that sensor.
        this.shakeDetector = TiltSensor.create(getContext());
        ShakeListener listener = new ShakeListener(this);
        if (shakeDetector != null) this.shakeDetector.updateListener = listener;
        // The pen and the last point start out equal, so no stroke is drawn at startup; the
        // defaults are half the screen size.
        this.lastX = this.penX = prefs.getFloat(PEN_X_KEY, width *0.5f);
        this.lastY = this.penY = prefs.getFloat(PEN_Y_KEY, height * 0.5f);
        buttons[3] = BitmapHolder.loadAsset("button.png", scaling);
        // Both knobs share one bitmap and differ only in position and rotation.
        buttons[4] = buttons[3];
        // billing exists here because onGameReady creates it under the same flag.
        if (FeatureFlags.adsEnabled && !billing.isPurchased(PURCHASE_SKU)) {
            GameContext context = getContext();
            // The ad unit id comes from a string resource named AD_ID, or is null when that
            // resource is absent.
            int id = context.activity.getResources().getIdentifier("AD_ID", "string",
                    context.activity.getPackageName());
            String unitId = (id > 0) ? context.activity.getResources().getString(id) : null;
            this.adHolder = this.createAd(unitId, BannerAd.BannerAlign.BOTTOM);
            adHolder.load();
            // The buy button is loaded only alongside an ad.
            buttons[5] = BitmapHolder.loadAsset("buy.png", scaling * 0.4f);
        }
    }

    @Override
    public final void onActiveChanged(boolean active) {
        if (active) {
            if (shakeDetector != null) shakeDetector.start();
        }
        else {
            // The drawing saved here is what onFirstFrame reads back.
            StreamHandle file = StreamHandle.open(getContext(), SAVE_NAME, false);
            drawing.toData().writeTo(file);

            if (shakeDetector != null) {
                shakeDetector.stop();

                prefs.putFloat(PEN_X_KEY, penX);
                prefs.putFloat(PEN_Y_KEY, penY);
            }
        }
    }

    @Override
    public final int getFrameRate() {

        return FRAME_RATE;
    }

    @Override
    public final boolean handleBack() {
        // Back closes an open about panel and reports it handled; otherwise the method returns
        // false.
        if (isMenuOpen()) {
            toggleMenu(false);
            return true;
        }
        return false;
    }
}
