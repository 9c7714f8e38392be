package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's banner sizes: only the standard banner, in dp.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
