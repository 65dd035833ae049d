package com.mad.ad;

/**
 * Width and height of a banner. getHeigth keeps the SDK's spelling.
 */
public class Dimension {

	private final int width;
	private final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeigth() {
		return height;
	}
}
