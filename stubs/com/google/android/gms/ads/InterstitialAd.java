/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which is not served here. It loads no ad, so
 * isLoaded() stays false and show() is never reached; its listener is never called.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
