/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): only the members
 * the app calls. It shows no ads; initialize does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
