/*
 * Loads a font from the app's assets once per path and keeps it in a static map, so later calls
 * with the same path return the same Typeface object.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {
    private static HashMap<String, Typeface> typefaceCache =
            new HashMap<String, Typeface>();

    public static Typeface getTypeface(String fontFilePath, Context context) {
        // The context is used only on the first call for a given path.
        if (!typefaceCache.containsKey(fontFilePath)) {
            Typeface typeface =
                    Typeface.createFromAsset(context.getAssets(), fontFilePath);
            typefaceCache.put(fontFilePath, typeface);
        }

        return typefaceCache.get(fontFilePath);
    }
}
