/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service cannot be had here): the callbacks
 * the game overrides.
 */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded exists here; the real AdListener also has onAdFailedToLoad and others.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
