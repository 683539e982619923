/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request and
 * its builder, whose a() builds it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
