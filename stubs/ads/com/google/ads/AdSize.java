// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: see README.
package com.google.ads;

/** An ad's size in dp, and the colour its placeholder is drawn in. */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50, 0xFFFF9800);
	public static final AdSize IAB_MRECT = new AdSize(300, 250, 0xFF00897B);

	final int width;
	final int height;
	final int color;

	private AdSize(int width, int height, int color) {
		this.width = width;
		this.height = height;
		this.color = color;
	}
}
