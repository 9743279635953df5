/*
 * Unit tests fix the exact numbers that Interpolator, MathUtils.normalizeAngle and MultiLineText
 * must produce, each checked against a float tolerance or an exact list of drawn lines.
 */
package com.quanevex.qlib;

import static org.junit.Assert.assertEquals;

import com.quanevex.qlib.android.graphics.Painter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QlibTest {
    @Test
    public void quadEasesInAndOut() {
        Interpolator quad = new Interpolator(Interpolator.Mode.QUAD);
        // 0.25 and 0.75 must land mirrored about 0.5 (0.125 and 0.875), slower than linear in the
        // first half and faster in the second.
        assertEquals(0.125f, quad.interpolate(0.25f), 1e-6f);
        assertEquals(0.5f, quad.interpolate(0.5f), 1e-6f);
        assertEquals(0.875f, quad.interpolate(0.75f), 1e-6f);
        assertEquals(1f, quad.interpolate(1f), 1e-6f);
    }

    @Test
    public void backDipsOvershootsAndMeetsHalfwayAtTheMiddle() {
        Interpolator back = new Interpolator(Interpolator.Mode.BACK);
        // BACK must dip 0.0625 below 0 at 0.25 and rise the same 0.0625 above 1 at 0.75; the
        // looser 1e-3 check at 0.4999 asks for no jump just before the middle.
        assertEquals(-0.0625f, back.interpolate(0.25f), 1e-6f);
        assertEquals(0.5f, back.interpolate(0.4999f), 1e-3f);
        assertEquals(0.5f, back.interpolate(0.5f), 1e-6f);
        assertEquals(1.0625f, back.interpolate(0.75f), 1e-6f);
        assertEquals(1f, back.interpolate(1f), 1e-6f);
    }

    @Test
    public void normalizeAngleWrapsByWholeTurns() {
        // 4.0 is past π (about 3.14), so one whole turn comes off; 3.0 is already inside and must
        // come back exactly, hence tolerance 0.
        assertEquals(4.0f - 6.2831855f, MathUtils.normalizeAngle(4.0f), 1e-6f);
        assertEquals(-4.0f + 6.2831855f, MathUtils.normalizeAngle(-4.0f), 1e-6f);
        assertEquals(1.0f, MathUtils.normalizeAngle(1.0f + 3 * 6.2831855f), 1e-5f);
        assertEquals(3.0f, MathUtils.normalizeAngle(3.0f), 0f);
    }

    @Test
    public void multiLineTextDrawsEachLineOneSpacingLower() {
        final List<String> lines = new ArrayList<String>();
        MultiLineText text = new MultiLineText() {
            @Override
            public void drawLine(Painter painter, ArgbColor color, float x, float y, CharSequence line, int flags) {
                lines.add(line + "@" + (int) y);
            }
        };
        text.lineSpacing = 10;
        // The trailing newline gives a third, empty line at 5 + 2 * 10 = 25, and an empty string
        // must still draw one empty line at 5.
        text.drawText(null, new ArgbColor(), 0, 5, "one\ntwo\n", 0);
        assertEquals(Arrays.asList("one@5", "two@15", "@25"), lines);
        lines.clear();
        text.drawText(null, new ArgbColor(), 0, 5, "", 0);
        assertEquals(Arrays.asList("@5"), lines);
    }
}
