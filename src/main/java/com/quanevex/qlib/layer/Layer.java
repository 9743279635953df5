package com.quanevex.qlib.layer;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.MultiLineText;
import com.quanevex.qlib.android.ItemList;
import com.quanevex.qlib.android.graphics.Painter;

public final class Layer {
	public MultiLineText font;
    public ItemList<Label> labels = new ItemList<Label>();
	public ArgbColor color;
	public ArgbColor offset;

	public Layer(MultiLineText font, ArgbColor color) {
		this.font = font;
		this.color = color;
		offset = new ArgbColor(0, 0, 0, 0);
	}

	public final void addLabel(String text) {
		labels.add(new Label(text));
	}

	/**
	 * Each label lives for the seconds its timeLeft starts with, then is removed.
	 */
	public final void update(float seconds) {
		for (int i = labels.size() - 1; i >= 0; i--) {
			Label label = labels.get(i);
			label.timeLeft -= seconds;
			if (label.timeLeft <= 0) {
				labels.remove(i);
			}
		}
	}

	/**
	 * Draws the live labels centred in the lower part of the canvas, the newest lowest, like
	 * toasts.
	 */
	public final void draw(Painter painter) {
		float x = painter.canvas.getWidth() / 2f, y = painter.canvas.getHeight() * 5 / 6f;
		for (int i = labels.size() - 1; i >= 0; i--) {
			font.drawText(painter, color, x, y, labels.get(i).text, Painter.Align.CENTER);
			y -= font.lineSpacing;
		}
	}
}
