/*
 * Stand-in for Google Mobile Ads' AdListener, which no registry here serves. The stand-in never
 * shows an ad, so nothing calls it back.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
