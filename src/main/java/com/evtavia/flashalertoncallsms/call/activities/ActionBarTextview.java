/*
 * A TextView that, from each of its three constructors, sets its typeface to the one TypefaceCache
 * returns for euphemia.ttf, so inflated and code-built views show the same font.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ActionBarTextview extends TextView {

	public ActionBarTextview(Context context) {
		super(context);
		applyFont(context);
	}

	public ActionBarTextview(Context context, AttributeSet attrs){
		super(context, attrs);
		applyFont(context);
	}

	public ActionBarTextview(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context){
		setTypeface(TypefaceCache.getTypeface("euphemia.ttf", context));
	}
}
