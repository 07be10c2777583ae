/*
 * onCreate only sets up the layout; the list gets an adapter once onItemsLoaded delivers the apps,
 * and each switch click is written at once, with no save step.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.adapter.InstalledAppsAdapter;
import com.evtavia.flashalertoncallsms.call.model.AppInfo;

import java.util.ArrayList;

/**
 * Lists the installed apps that PermissionActivity's BackgroundTask loads, each with a switch that
 * saves whether its notifications flash, under the app's package name.
 */
public class NotificationsAppsActivity extends PermissionActivity {

    ListView appsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_apps_layout);
        appsList = (ListView) findViewById(R.id.apps_list);
        checkAccessibilityService();
    }

    @Override
    public void onItemsLoaded(final ArrayList<AppInfo> appInfos) {
        super.onItemsLoaded(appInfos);
        // A new adapter is set on every delivery, replacing any earlier list.
        appsList.setAdapter(new InstalledAppsAdapter(this, appInfos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter tags each switch with its row position.
                int position = (Integer) v.getTag();
                // The position indexes the same appInfos list that the adapter shows, so the saved
                // key matches the row's app; the accessibility service test shows that a true
                // value under a package name makes that app's notifications blink.
                FlashUtils.getInstance().putBoolean(appInfos.get(position).getPackageName(),
                        ((SwitchCompat) v).isChecked(), getActivity());
            }
        }));
    }
}
