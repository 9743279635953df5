package com.quanevex.qlib.layer;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.MultiLineText;
import com.quanevex.qlib.android.ItemList;
import com.quanevex.qlib.android.graphics.Painter;

public final class Layer {
	public MultiLineText owner;
    public ItemList<Label> labels = new ItemList<Label>();
	public ArgbColor sensor;
	public ArgbColor offset;

	public Layer(MultiLineText owner, ArgbColor sensor) {
		this.owner = owner;
		this.sensor = sensor;
		offset = new ArgbColor(0, 0, 0, 0);
	}

	public final void addLabel(String text) {
		labels.add(new Label(text));
	}

	/**
	 * Each label lives for the seconds its width starts with, then is removed.
	 */
	public final void update(float seconds) {
		for (int i = labels.size() - 1; i >= 0; i--) {
			Label label = labels.get(i);
			label.width -= seconds;
			if (label.width <= 0) {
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
			owner.drawText(painter, sensor, x, y, labels.get(i).text, Painter.Align.CENTER);
			y -= owner.lineSpacing;
		}
	}
}
