/*
 * Stand-in for com.github.fafaldo:fab-toolbar's FABToolbarLayout, which no registry here serves.
 * A FrameLayout that swaps its FAB child (id fabtoolbar_fab) for its toolbar child (id
 * fabtoolbar_toolbar) on show(), and back on hide(), without the library's animation.
 */
package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FABToolbarLayout extends FrameLayout {

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View child(String idName) {
        return findViewById(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
    }

    public void show() {
        child("fabtoolbar_fab").setVisibility(GONE);
        child("fabtoolbar_toolbar").setVisibility(VISIBLE);
    }

    public void hide() {
        child("fabtoolbar_toolbar").setVisibility(GONE);
        child("fabtoolbar_fab").setVisibility(VISIBLE);
    }
}
