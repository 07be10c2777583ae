/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves. Ads are not
 * rebuilt: loading finishes at once with nothing loaded, so isLoaded() stays false and the app
 * takes its "no ad" branches.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** With no ad ever shown, the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing here, unlike the real InterstitialAd, which displays a loaded ad full screen.
     */
    public void show() {
    }
}
