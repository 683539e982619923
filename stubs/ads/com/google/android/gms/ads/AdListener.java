/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): ad events,
 * onAdClosed when an ad is closed, onAdLoaded when one is loaded, onAdFailedToLoad when none
 * could be.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
