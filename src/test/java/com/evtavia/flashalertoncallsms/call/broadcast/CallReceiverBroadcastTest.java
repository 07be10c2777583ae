/*
 * Robolectric tests for the phone-state receiver: a ringing broadcast must start
 * Camera2BlinkFlashService in CALL mode unless a setting, the screen state, the ringer mode, a
 * permission, an already running service or a saved quiet window stops it, and idle or off-hook
 * must set the call-off flag and stop the running service. Every check goes through phoneState(),
 * which sends the broadcast, idles the main looper so the receiver runs, and returns the next
 * started service or null. Settings are written through FlashUtils after setUp prepares its
 * preferences, so each test starts from the defaults except where put() changes them.
 */
package com.evtavia.flashalertoncallsms.call.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FlashUtils flash = FlashUtils.getInstance();

    @Before
    public void setUp() {
        // Prepares FlashUtils' preferences for this application before any value is put or read.
        flash.initPrefs(app);
        // what the start asks for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
    }

    /**
     * getNextStartedService removes the intent it returns, so each call sees only what its own
     * broadcast started.
     */
    private Intent phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void put(int key, boolean value) {
        flash.putBoolean(app.getString(key), value, app);
    }

    /**
     * A blink counts only if it targets Camera2BlinkFlashService and carries TestMode.CALL's name
     * under the feature_type key.
     */
    private void assertCallBlink(Intent started) {
        assertNotNull("no blink started", started);
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals(TestMode.CALL.name(), started.getStringExtra(app.getString(R.string.feature_type)));
    }

    @Test
    public void ringingStartsCallBlinking() {
        assertCallBlink(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void eachFailingGateStopsTheRing() {
        String ringing = TelephonyManager.EXTRA_STATE_RINGING;
        // Each gate is switched off, shown to block the ring, then restored so the next gate is
        // checked alone.
        put(R.string.pref_power_key, false);
        assertNull(phoneState(ringing));
        put(R.string.pref_power_key, true);

        put(R.string.pref_call_mode_key, false);
        assertNull(phoneState(ringing));
        put(R.string.pref_call_mode_key, true);

        // screen-off alerts on: only a locked screen flashes
        put(R.string.SCREEN_OFF_ON, true);
        assertNull(phoneState(ringing));
        // The keyguard shadow's restricted-input flag stands for a locked screen; once it is set,
        // ringing blinks again.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertCallBlink(phoneState(ringing));

        // silent ringer flashes only once its switch is on (off when never saved)
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(phoneState(ringing));
        put(R.string.pref_silent_key, true);
        assertCallBlink(phoneState(ringing));

        // Without READ_PHONE_STATE the ring starts nothing even though every setting now allows
        // it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(phoneState(ringing));
    }

    @Test
    public void idleOrOffhookSetsCallOffAndStopsRunningBlink() {
        // The shadow ActivityManager reports the blink service as running, which both blocks a
        // second start and gives the stop below something to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Camera2BlinkFlashService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        // while it runs, another ring starts no second blink
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            // The flag is reset before each state so the assertion proves this broadcast set it.
            put(R.string.pref_call_off_key, false);
            phoneState(state);
            assertTrue(flash.getBoolean(app.getString(R.string.pref_call_off_key), false, app));
            // getNextStoppedService also removes what it returns, so the second pass checks a
            // fresh stop.
            assertEquals(Camera2BlinkFlashService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    /** Saves TIME_FROM / TIME_TO as now plus the given minutes. */
    private void saveWindow(int from, int to) {
        // Times are saved as h:mm a strings in the default time zone under the "FlashOnCall" file;
        // commit() writes synchronously so the receiver reads the new window at once.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        long now = System.currentTimeMillis();
        app.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE).edit()
                .putString("TIME_FROM", format.format(now + from * 60000L))
                .putString("TIME_TO", format.format(now + to * 60000L))
                .commit();
    }

    @Test
    public void timerWindowContainingNowSuppressesRing() {
        // A zone where it is about noon now keeps every window below inside one day.
        TimeZone zone = TimeZone.getDefault();
        // Minute of the UTC day: epoch millis divided by 60000, modulo 1440.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The offset puts local time at noon: at 09:15 UTC utcMinute is 555, the offset is 720 -
        // 555 = 165 minutes, and local time is 12:00. Now plus or minus 120 minutes then stays
        // between 10:00 and 14:00 of one day.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinute) * 60000, "noon"));
        try {
            windows();
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    private void windows() {
        put(R.string.pref_timer_switch_key, true);
        // overnight windows holding now in their evening part, then in their morning part
        saveWindow(-60, -120);
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        // 14:00 to 13:00 wraps too and holds noon in the part before 13:00.
        saveWindow(120, 60);
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        // 13:00 to 11:00 wraps but leaves out 11:00 to 13:00, so the ring blinks.
        saveWindow(60, -60);
        assertCallBlink(phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        // windows within the day: holding now, then after and before it
        saveWindow(-60, 60);
        assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        saveWindow(60, 120);
        assertCallBlink(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        saveWindow(-120, -60);
        assertCallBlink(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
    }
}
