/*
 * Robolectric tests for Camera2BlinkFlashService, which blinks the torch on its background
 * blinkThread. setUp adds camera "0" to the shadow CameraManager, registers a torch callback that
 * logs every on/off change into torch, sets the call times to 50 ms on and 50 ms off, and sets
 * both the call flash amount and the flashes per SMS to 2. Tests start the service with a
 * feature_type extra, join blinkThread, then compare the logged sequence and check the service
 * stopped itself; torch is a copy-on-write list because one test polls it while blinkThread is
 * still running.
 */
package com.evtavia.flashalertoncallsms.call.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class Camera2BlinkFlashServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    /** Every torch change in order, true for on. */
    private final List<Boolean> torch = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
        // The shadow CameraManager lists no camera until one is added; "0" is also the id whose
        // torch state is read later.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        // Call on and off times are written straight into the "FlashOnCall" file under these keys,
        // not through FlashUtils.
        app.getSharedPreferences("FlashOnCall", 0).edit()
                .putInt("mypref_on_time", 50).putInt("mypref_off_time", 50).commit();
        FlashUtils.getInstance().putInt(app.getString(R.string.pref_flash_amount_key), 2, app);
        FlashUtils.getInstance().putInt(app.getString(R.string.flash_per_sms_key), 2, app);
    }

    private ServiceController<Camera2BlinkFlashService> start(String mode) {
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(Camera2BlinkFlashService.class, new Intent(app, Camera2BlinkFlashService.class)
                .putExtra(app.getString(R.string.feature_type), mode)).create().startCommand(0, 1);
    }

    private Camera2BlinkFlashService startAndJoin(String mode) throws InterruptedException {
        Camera2BlinkFlashService service = start(mode).get();
        // The 5 s cap keeps a hung blink from stalling the run, and the assertion turns that case
        // into a failure.
        service.blinkThread.join(5000);
        assertFalse(service.blinkThread.isAlive());
        return service;
    }

    @Test
    public void callAndSmsModesBlinkSavedCountWithTheirTimesThenStopItself() throws Exception {
        Camera2BlinkFlashService service = startAndJoin("CALL");

        // A flash amount of 2 gives two on/off pairs, ending with the torch off.
        assertEquals(List.of(true, false, true, false), torch);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // SMS and the SMS dialog's Test: two blinks at its 250 ms on / 250 ms off, not the call's 50 / 50
        app.getSharedPreferences("FlashOnCall", 0).edit()
                .putInt("mypref_sms_on_time", 250).putInt("mypref_sms_off_time", 250).commit();
        torch.clear();
        long begin = System.nanoTime();
        assertTrue(shadowOf(startAndJoin("SMS_TEST")).isStoppedBySelf());
        // Two blinks at 250 ms on and 250 ms off take at least 1 s, while the call times would
        // take only 200 ms.
        assertTrue(System.nanoTime() - begin >= 1000_000_000L);
        assertEquals(List.of(true, false, true, false), torch);
    }

    @Test
    public void callBlinkingEndsEarlyOnCallOffFlagOrServiceStop() throws Exception {
        // The call ends while the first blink is lit: the flag is set then.
        CameraManager.TorchCallback callEnds = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Any torch change sets the flag, so it is already set while the first blink is
                // lit.
                FlashUtils.getInstance().putBoolean(app.getString(R.string.pref_call_off_key), true, app);
            }
        };
        cameras.registerTorchCallback(callEnds, null);
        assertTrue(shadowOf(startAndJoin("CALL")).isStoppedBySelf());
        // Only one on/off pair is logged: the flag ends call blinking after the blink in progress,
        // and the torch still ends off.
        assertEquals(List.of(true, false), torch);

        torch.clear();
        startAndJoin("SMS");
        // The flag is still set, yet SMS mode blinks both times, so it does not end SMS blinking.
        assertEquals(List.of(true, false, true, false), torch);

        // Stopping the service (the call is answered or ends) ends call blinking too.
        cameras.unregisterTorchCallback(callEnds);
        FlashUtils.getInstance().putBoolean(app.getString(R.string.pref_call_off_key), false, app);
        // 100 flashes at 50/50 would take about 10 s, so only an early stop can end the thread
        // within the 1 s join.
        FlashUtils.getInstance().putInt(app.getString(R.string.pref_flash_amount_key), 100, app);
        torch.clear();
        ServiceController<Camera2BlinkFlashService> controller = start("CALL");
        Thread blinking = controller.get().blinkThread;
        // Waits for the first torch change so destroy() arrives mid-blink, giving up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; torch.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        controller.destroy();
        blinking.join(1000);
        assertFalse(blinking.isAlive());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // 100 flashes would log 200 changes; fewer than 20 shows blinking stopped soon after
        // destroy().
        assertTrue(torch.size() < 20);
    }
}
