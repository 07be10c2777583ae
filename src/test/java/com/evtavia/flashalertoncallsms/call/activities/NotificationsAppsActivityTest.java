/*
 * Checks the screen that lists launchable apps and stores a notification-flash flag for each app,
 * keyed by package name. Tests register fake launcher apps with the shadow package manager, open
 * the screen and run the main looper so the app list loaded in the background reaches the adapter.
 * They then read rows straight from the adapter and check whether the accessibility prompt
 * appears.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.accesibility.MyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAppsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Preferences must be ready before any switch writes a flag.
        FlashUtils.getInstance().initPrefs(app);
        // BackgroundTask then loads on the calling thread and posts its result to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void installLauncherApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The MAIN/LAUNCHER filter makes the app show up wherever launchable apps are queried; the
        // label is what the list should show.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void notificationAppsRowOpensTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notification-apps row on the main screen opens this list.
        main.findViewById(R.id.notificationApps).performClick();
        assertEquals(NotificationsAppsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsInstalledAppsByLabelAndSwitchSavesFlag() {
        installLauncherApp("com.example.zeta", "Zeta");
        installLauncherApp("com.example.alpha", "alpha");
        NotificationsAppsActivity activity = Robolectric.buildActivity(NotificationsAppsActivity.class).setup().get();
        // Delivers the loaded list that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // the accessibility service is not enabled, so the screen asks for it
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.save_accessibilty));

        ListView list = activity.findViewById(R.id.apps_list);
        List<String> labels = new ArrayList<>();
        View zetaRow = null;
        // Rows come straight from the adapter with no view to recycle, so every entry is checked,
        // not only those laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(((TextView) row.findViewById(R.id.appName)).getText().toString());
            if (labels.get(i).equals("Zeta")) zetaRow = row;
        }
        // Sorted ignoring case: in plain string order "Zeta" would come first, since 'Z' sorts
        // before 'a'. The label list serves as the failure message.
        assertTrue(labels.toString(), labels.indexOf("alpha") >= 0 && labels.indexOf("alpha") < labels.indexOf("Zeta"));

        View zetaSwitch = zetaRow.findViewById(R.id.switchFlashEnable);
        // Each click flips the flag stored under the package name: on, then off again.
        zetaSwitch.performClick();
        assertTrue(FlashUtils.getInstance().getBoolean("com.example.zeta", false, app));
        zetaSwitch.performClick();
        assertFalse(FlashUtils.getInstance().getBoolean("com.example.zeta", true, app));
    }

    @Test
    public void noAccessibilityPromptWhenServiceEnabled() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, MyAccessibilityService.class));
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        Robolectric.buildActivity(NotificationsAppsActivity.class).setup();
        // With the service enabled, no prompt is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
