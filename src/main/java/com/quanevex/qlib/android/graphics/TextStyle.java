/*
 * Text style that draws one line of text onto a Painter's canvas, using a typeface built from a
 * family name and a bold flag.
 */
package com.quanevex.qlib.android.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.MultiLineText;

public final class TextStyle extends MultiLineText {
    public String family;
    public boolean bold;
    public Typeface typeface;

    private TextStyle(String family, float lineSpacing, boolean bold) {
        this.family = family;
        this.lineSpacing = lineSpacing;
        this.bold = bold;
        this.typeface = Typeface.create(family, (bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    public static TextStyle create(String family, float lineSpacing, boolean bold) {
        return new TextStyle(family, lineSpacing, bold);
    }

    @Override
	public final void drawLine(Painter painter, ArgbColor color, float x, float y,
			CharSequence line, int align) {
        // A fresh Paint for each line leaves the Painter's own paint untouched; the text size
        // equals lineSpacing.
        Paint p = new Paint();
        p.setTypeface(this.typeface);
        p.setTextSize(this.lineSpacing);
        p.setColor(color.argb);
        // setColor also sets alpha, so alpha is overwritten afterwards: a colour alpha of 200 at
        // opacity 0.5 gives 100.
        p.setAlpha((int)(((color.argb >> 24) & 0xFF) * painter.getOpacity()));
        // Any align other than CENTER or LEFT, unknown values included, draws right-aligned.
        p.setTextAlign((align == Painter.Align.CENTER ? Paint.Align.CENTER :
        	(align == Painter.Align.LEFT ? Paint.Align.LEFT : Paint.Align.RIGHT)));

        p.setAntiAlias(true);

        painter.canvas.drawText(line, 0, line.length(), x, y, p);
	}
}
