/*
 * Drives MyAccessibilityService with notification-state events and checks, through the
 * started-service queue, that only a notification from an app whose switch is on, with the ringer
 * in normal mode, starts Camera2BlinkFlashService.
 */
package com.evtavia.flashalertoncallsms.call.accesibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static AccessibilityEvent notification(String packageName, Notification data) {
        // Builds the event type the service reacts to, with the package as its source and the
        // Notification, or null, as its parcelable data.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(data);
        return event;
    }

    @Test
    public void notificationFromSwitchedOnAppOnlyStartsNotificationBlinking() {
        // setupService creates the service and runs onCreate, so events can be fed to it directly.
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        // Switches are saved under package names, the way NotificationsAppsActivity saves them.
        FlashUtils.getInstance().putBoolean("com.example.chat", true, app);
        FlashUtils.getInstance().putBoolean("com.example.mail", false, app);

        // The mail app's switch is off, so nothing starts.
        service.onAccessibilityEvent(notification("com.example.mail", new Notification()));
        // getNextStartedService removes what it returns, so each check sees only the services
        // started since the previous check.
        assertNull(shadowOf(app).getNextStartedService());
        // a toast-like event carries no Notification
        service.onAccessibilityEvent(notification("com.example.chat", null));
        assertNull(shadowOf(app).getNextStartedService());
        // silent mode, its switch never touched: off, as the main screen shows it
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        service.onAccessibilityEvent(notification("com.example.chat", new Notification()));
        assertNull(shadowOf(app).getNextStartedService());
        // The ringer is set back to normal before the one event that should blink.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        service.onAccessibilityEvent(notification("com.example.chat", new Notification()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        // The blink service learns its purpose from the feature_type extra, which holds the
        // TestMode name.
        assertEquals(TestMode.NOTIFICATION.name(), started.getStringExtra(app.getString(R.string.feature_type)));
    }
}
