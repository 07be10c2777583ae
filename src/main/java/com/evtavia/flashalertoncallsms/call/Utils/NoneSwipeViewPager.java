/*
 * Declines every touch at both hooks, so pages change only through calls made in code.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes, so only its tabs change the page.
 */
public class NoneSwipeViewPager extends ViewPager {

    public NoneSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing is consumed, so no drag or fling ever moves the pager.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting lets the page's own views receive every touch.
        return false;
    }
}
