/*
 * Checks isAllowed against sticky battery broadcasts at chosen levels, both with and without a
 * saved threshold.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.evtavia.flashalertoncallsms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
    }

    private boolean allowedAt(int level, int scale) {
        // Each sticky broadcast replaces the previous one, so it is what isAllowed reads next.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        return AppConfig.getInstance().isAllowed(app);
    }

    @Test
    public void noBatteryIntentAllows() {
        // No battery broadcast is sent in this test, so isAllowed sees null and allows flashing
        // even at a threshold of 100.
        FlashUtils.getInstance().putInt(app.getString(R.string.pref_battery_percent), 100, app);
        assertTrue(AppConfig.getInstance().isAllowed(app));
    }

    @Test
    public void blocksOnlyBelowSavedPercentOrFifteenWhenUnsaved() {
        // Nothing has been saved yet, so the threshold is 15: 14 blocks and 15 passes.
        assertFalse(allowedAt(14, 100));
        assertTrue(allowedAt(15, 100));

        FlashUtils.getInstance().putInt(app.getString(R.string.pref_battery_percent), 50, app);
        // The comparison is "at least", so exactly 50 passes.
        assertFalse(allowedAt(49, 100));
        assertTrue(allowedAt(50, 100));
        assertTrue(allowedAt(51, 100));
        // level is scaled to a percent: 9 of 20 is 45 %, 10 of 20 is 50 %
        assertFalse(allowedAt(9, 20));
        assertTrue(allowedAt(10, 20));
    }
}
