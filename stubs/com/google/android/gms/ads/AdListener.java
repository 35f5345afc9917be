/*
 * Stand-in for Google Mobile Ads' AdListener, which cannot be had here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
}
