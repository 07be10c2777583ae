/*
 * Sets a threshold through the main screen's battery dialog, then rings at levels on both sides of
 * it to check the saved value, its label and whether the blink service starts.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatteryThresholdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    private Intent ringAtBattery(int level) {
        // A sticky battery broadcast sets the level that isAllowed will read; the scale is 100, so
        // the level equals the percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A ringing phone-state broadcast; the main looper is idled so its receiver runs before
        // the started-service queue is read.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing started; the returned intent is removed from the queue.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void dialogSavesThresholdAndRingsBelowItDoNotFlash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click opens the battery dialog, and moving its seek bar saves the threshold at once,
        // with no confirm step.
        main.findViewById(R.id.battery_layout).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.battery_threshdold_seekbar)).setProgress(40);

        // A default of 0 cannot pass for 40, so this proves the value was saved.
        assertEquals(40, FlashUtils.getInstance().getInt(app.getString(R.string.pref_battery_percent), 0, app));
        assertEquals("40 %", ((TextView) main.findViewById(R.id.batteryPercentCount)).getText().toString());

        // 39 is below 40, so nothing starts; 41 passes and the blink service starts.
        assertNull(ringAtBattery(39));
        assertEquals(Camera2BlinkFlashService.class.getName(), ringAtBattery(41).getComponent().getClassName());
    }
}
