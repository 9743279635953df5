/*
 * A text entry with 3 seconds to live, which Layer.update counts down before dropping the label.
 */
package com.quanevex.qlib.layer;

public final class Label {
	public String text;
	public float timeLeft;
	public float height;
	
	public Label(String text) {
		this.text = text;
		this.timeLeft = 3.0F;
		this.height = 3.0F;
	}

}
