/*
 * Immutable after construction; BackgroundTask sorts by name, and NotificationsAppsActivity uses
 * packageName as the key of each app's saved switch.
 */
package com.evtavia.flashalertoncallsms.call.model;

import android.graphics.drawable.Drawable;

/**
 * One launchable installed app: its label, package name and icon.
 */
public class AppInfo {

    private final String name;
    private final String packageName;
    /**
     * Loaded once in the background task and held for the list.
     */
    private final Drawable icon;

    public AppInfo(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
