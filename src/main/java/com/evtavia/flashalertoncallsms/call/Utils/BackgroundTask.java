/*
 * Works in two steps: doInBackground asks the package manager for launcher activities and sorts
 * them, then onPostExecute passes the list to the ItemsCallback, which NotificationsAppsActivity
 * uses to build its switches.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.evtavia.flashalertoncallsms.call.callback.ItemsCallback;
import com.evtavia.flashalertoncallsms.call.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the launchable installed apps off the main thread, sorted by label, and hands them to the
 * callback on the main thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

    private final Activity activity;
    private final ItemsCallback callback;

    public BackgroundTask(Activity activity, ItemsCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected ArrayList<AppInfo> doInBackground(Void... params) {
        PackageManager packageManager = activity.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppInfo> apps = new ArrayList<>();
        // There is one entry per launcher activity, so an app with two launcher activities appears
        // twice; labels and icons are loaded here, off the main thread.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            apps.add(new AppInfo(info.loadLabel(packageManager).toString(),
                    info.activityInfo.packageName, info.loadIcon(packageManager)));
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo first, AppInfo second) {
                // Case is ignored, so "apps" sorts before "Browser".
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });
        return apps;
    }

    @Override
    protected void onPostExecute(ArrayList<AppInfo> apps) {
        // Runs on the main thread, so the callback may touch views.
        callback.onItemsLoaded(apps);
    }
}
