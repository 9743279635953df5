package com.quanevex.qlib.layer;

import com.quanevex.qlib.ArgbColor;
import com.quanevex.qlib.MultiLineText;
import com.quanevex.qlib.android.ItemList;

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
}
