/*
 * Base class for drawing text that may contain newlines. drawText splits the text at each '\n' and
 * passes every line to the subclass's drawLine at the same x, moving y down by lineSpacing per
 * line.
 */
package com.quanevex.qlib;

import com.quanevex.qlib.android.graphics.Painter;

public abstract class MultiLineText {
    public float lineSpacing;

    public abstract void drawLine(Painter painter, ArgbColor color, float x, float y, CharSequence text, int flags);

    public final void drawText(Painter painter, ArgbColor color, float x, float y, CharSequence text, int flags) {
        CharSequence remaining = text;
        float lineY = y;
        while (true) {
            int newline = -1;
            int index = 0;
            // Only the first newline is searched for; the rest of the text is handled on the next
            // outer pass.
            while (newline < 0 && index < remaining.length()) {
                if (remaining.charAt(index) == '\n') {
                    newline = index;
                }
                index++;
            }
            // For example, "a\nb\n" draws "a" at y, "b" at y + lineSpacing and an empty line at y
            // + 2·lineSpacing; empty text still produces one drawLine call.
            CharSequence line = newline >= 0 ? remaining.subSequence(0, newline) : remaining;
            drawLine(painter, color, x, lineY, line, flags);
            if (newline < 0) {
                return;
            }
            CharSequence rest = remaining.subSequence(newline + 1, remaining.length());
            lineY += this.lineSpacing;
            remaining = rest;
        }
    }
}
