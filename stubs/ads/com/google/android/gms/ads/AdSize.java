/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): the banner size
 * constant the app passes to AdView.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize e = new AdSize();
}
