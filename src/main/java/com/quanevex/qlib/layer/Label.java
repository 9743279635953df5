package com.quanevex.qlib.layer;

public final class Label {
	public String text;
	public float width;
	public float height;
	
	public Label(String text) {
		this.text = text;
		this.width = 3.0F;
		this.height = 3.0F;
	}

}
