/*
 * Stand-in for Google Mobile Ads' banner AdView, which no registry here serves. It is an empty
 * view group that layouts can hold; loading finishes with no ad, so it takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The request is ignored, unlike the real AdView, which fetches a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
