/*
 * Holds one eager, shared instance whose final fields give the blink counts and the delay, and
 * decides from the battery level whether an alert may flash.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.evtavia.flashalertoncallsms.R;

/**
 * Blink defaults, and the battery rule that every alert passes before it flashes.
 */
public class AppConfig {

    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static AppConfig instance = new AppConfig();

    public final int DEFAULT_BLINK_DELAY = 200;
    public final int DEFAULT_CALL_BLINK_COUNT = 30;
    public final int DEFAULT_SMS_BLINK_COUNT = 3;
    public final int DEFAULT_NOTIFICATION_BLINK_COUNT = 2;
    public final int flasherCount = 3;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * False only while the battery level, read from the sticky ACTION_BATTERY_CHANGED intent, is
     * below the percent saved by the main screen's battery dialog (15 when never saved).
     */
    public boolean isAllowed(Context context) {
        // A null receiver registers nothing and only returns the last sticky battery broadcast, or
        // null if none has been sent.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }
        // Multiplying before dividing keeps the integer percent usable: level 9 of scale 20 gives
        // 900 / 20 = 45, where 9 / 20 would give 0.
        int percent = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return percent >= FlashUtils.getInstance().getInt(context.getString(R.string.pref_battery_percent), 15, context);
    }

    public boolean isEnabled(Context context) {
        return isAllowed(context);
    }
}
