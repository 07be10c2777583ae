/*
 * Runs SplashActivity through its permission flow under Robolectric and checks when it moves on to
 * MainActivity. Each test builds a fresh splash and then pre-grants permissions, stores a flag, or
 * answers requests by hand through onRequestPermissionsResult. The outcome is read from the
 * shadow's records of requested permissions and started activities.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evtavia.flashalertoncallsms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainScreenAfterDelayWhenPermissionsHeldUnlessLeftWithBack() {
        // With all three already held, the splash asks for nothing and only waits.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.avloadingIndicatorView).getVisibility());
        // Nothing starts before the delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the main looper's clock by 1000 ms runs the delayed step that opens
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back pressed before the delay cancels the pending move: after the same 1000 ms nothing
        // has started.
        left.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void storedAllowedFlagShowsAlertWhoseAllowAsksForThePermissions() {
        // With this flag saved, the splash shows an alert before asking for any permission.
        RuntimeEnvironment.getApplication().getSharedPreferences("camera_pref", 0).edit()
                .putBoolean("ALLOWED", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Allow asks for every permission in requiredPermissions in a single request.
        assertArrayEquals(splash.requiredPermissions, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void asksCameraThenPhoneStateThenSmsAndOpensMainScreenOnceAllGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Expected order with request codes: camera 100, then phone state 120, then SMS 110.
        String[][] asked = {{Manifest.permission.CAMERA, "100"}, {Manifest.permission.READ_PHONE_STATE, "120"},
                {Manifest.permission.RECEIVE_SMS, "110"}};
        for (String[] permission : asked) {
            assertFalse(splash.isFinishing());
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission[0]}, request.requestedPermissions);
            assertEquals(Integer.parseInt(permission[1]), request.requestCode);
            // The grant is recorded on the shadow as well as reported back, so the splash sees it
            // as held when it picks the next request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission[0]);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Only after the third grant does the splash finish.
        assertTrue(splash.isFinishing());
        Intent next;
        // Each permission request also lands in the started-activity queue as an intent with no
        // component, as the last test shows; these are skipped to reach the MainActivity intent.
        while ((next = shadowOf(splash).getNextStartedActivity()).getComponent() == null) {
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsAlertWhoseButtonsAskAgainOrClose() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A denial shows an alert instead of asking again at once.
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert's positive button asks for the camera again.
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button closes the splash; every activity it started was a permission
        // request, so MainActivity was never opened.
        assertTrue(splash.isFinishing());
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.getAction());
        }
    }
}
