/*
 * Static app-wide text values, a font asset file name and a shared Typeface slot; every field is
 * public, static and non-final, so any class can read or replace it at run time.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.graphics.Typeface;

public class AppConstants {

    public static String appName = "Automatic Flash on Call & SMS";

    public static String fontFileName = "euphemia.ttf";

    public static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.flashalert";

    public static String appTitle = "Automatic Flash on Call & SMS";

    public static String shareMessage =
            "Hey! Check Out Automatic Flash on Call & SMS;Best Free Flashlight blink alert application in the Google play store..!";

    public static String developerUrl = "https://play.google.com/store/apps/developer?id=Example+Studio";

    /**
     * Starts null; it holds whatever Typeface other code stores here, for example one returned by
     * TypefaceCache.
     */
    public static Typeface font;
}
