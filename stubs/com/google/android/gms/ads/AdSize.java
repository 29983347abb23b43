package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' banner sizes: ads are not rebuilt; f is the one size the app names.
 */
public final class AdSize {
	public static final AdSize f = new AdSize();
}
