/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): the interstitial ad.
 * a(AdRequest) loads it, b() tells whether it is loaded, c() shows it, which here shows nothing
 * and reports it closed at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class i {
    private AdListener listener;
    private boolean loaded;

    public i(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(AdListener adListener) {
        listener = adListener;
    }

    public void a(AdRequest request) {
        loaded = true;
        if (listener != null) listener.d();
    }

    public boolean b() {
        return loaded;
    }

    public void c() {
        loaded = false;
        if (listener != null) listener.a();
    }
}
