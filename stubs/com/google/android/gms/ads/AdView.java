/*
 * Stand-in for Google Mobile Ads' banner AdView, which no registry here serves. It is an empty
 * View that layouts can hold; loading finishes with no ad, so it shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
