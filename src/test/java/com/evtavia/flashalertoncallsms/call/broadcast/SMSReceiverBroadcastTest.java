/*
 * Robolectric tests for the SMS receiver: an SMS_RECEIVED broadcast must start
 * Camera2BlinkFlashService in SMS mode, and nothing may start when SMS alerts are off, the ringer
 * is silent with its switch never saved, or RECEIVE_SMS is denied. smsReceived() sends the
 * broadcast, idles the main looper so the receiver runs, and returns the next started service
 * intent or null, removing it from the shadow's queue.
 */
package com.evtavia.flashalertoncallsms.call.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverBroadcastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Prepares FlashUtils' preferences for this application before any value is put or read.
        FlashUtils.getInstance().initPrefs(app);
        // what the start asks for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
    }

    private Intent smsReceived() {
        // No PDUs are attached, so these tests depend only on the broadcast arriving, not on any
        // message content.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void smsStartsSmsBlinking() {
        Intent started = smsReceived();
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals(TestMode.SMS.name(), started.getStringExtra(app.getString(R.string.feature_type)));
    }

    @Test
    public void smsAlertsOffSilentModeOrSmsPermissionMissingStartsNothing() {
        // Each step turns one condition off, shows nothing starts, then restores it before the
        // next.
        FlashUtils.getInstance().putBoolean(app.getString(R.string.pref_sms_key), false, app);
        assertNull(smsReceived());

        FlashUtils.getInstance().putBoolean(app.getString(R.string.pref_sms_key), true, app);
        // silent mode, its switch never touched: off, as the main screen shows it
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(smsReceived());
        // The ringer goes back to normal so that only the denied permission blocks the last
        // broadcast.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);
        assertNull(smsReceived());
    }
}
