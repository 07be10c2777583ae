/*
 * Stores the Application at onCreate in a static field, which c() reads to return its context.
 */
package com.evtavia.flashalertoncallsms.call;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; c() hands its context to code that has none of its own.
 */
public class GlobalApp extends Application {

    private static GlobalApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context c() {
        // instance is null before onCreate has run, so a call that early throws
        // NullPointerException.
        return instance.getApplicationContext();
    }
}
