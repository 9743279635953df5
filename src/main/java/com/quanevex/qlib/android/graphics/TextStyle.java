package com.quanevex.qlib.android.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.MultiLineText;

public final class TextStyle extends MultiLineText {
    public String family;
    public boolean bold;
    public Typeface typeface;

    private TextStyle(String str, float spacing, boolean val) {
        this.family = str;
        this.lineSpacing = spacing;
        this.bold = val;
        this.typeface = Typeface.create(str, (val ? Typeface.BOLD : Typeface.NORMAL));
    }

    public static TextStyle create(String family, float lSpacing, boolean bold) {
        return new TextStyle(family, lSpacing, bold);
    }

    @Override
	public final void drawLine(Painter paramGraphics, ArgbColor color, float x, float y,
			CharSequence line, int align) {
        // A new Paint for each line leaves the painter's own paint untouched.
        Paint p = new Paint();
        p.setTypeface(this.typeface);
        // Line spacing doubles as the text size.
        p.setTextSize(this.lineSpacing);
        p.setColor(color.argb);
        // The colour's alpha is scaled by the painter's opacity; alpha 200 at opacity 0.5 gives
        // 100.
        p.setAlpha((int)(((color.argb >> 24) & 0xFF) * paramGraphics.getOpacity()));
        // Any unknown align code falls back to right alignment.
        p.setTextAlign((align == Painter.Align.CENTER ? Paint.Align.CENTER :
        	(align == Painter.Align.LEFT ? Paint.Align.LEFT : Paint.Align.RIGHT)));

        p.setAntiAlias(true);

        paramGraphics.canvas.drawText(line, 0, line.length(), x, y, p);
	}
}
