/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry here serves. Ads are not rebuilt:
 * a request carries nothing and loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
