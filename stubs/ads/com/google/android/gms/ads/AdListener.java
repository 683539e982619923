/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): ad events, a() when
 * an ad is closed, d() when one is loaded, onAdFailedToLoad when none could be.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
