/*
 * Drives the flash-pattern settings screen under Robolectric and checks that its Test button
 * starts a torch blink, shows it and ends it. Service starts are only queued, so deliver() hands
 * each FlashService start to one shared service controller and returns the last action. A torch
 * callback logs every on/off change into torch and opens lit. The watcher listener opens stopped
 * and can hold a blink's end on proceed. Tests click, deliver, then wait on these latches or poll
 * the label with awaitButtonText, which keeps the main looper running.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.flashlight.FlashService;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlashPatternSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private final SharedPreferences times = app.getSharedPreferences("FlashOnCall", 0);
    /**
     * Log of every torch change in order, true for on; a test counts the trues to check how many
     * blinks ran, e.g. 2 for a flash amount of 2.
     */
    private final List<Boolean> torch = new CopyOnWriteArrayList<>();
    /**
     * lit opens on the first torch-on and stopped on the first blink end. proceed starts at zero,
     * so the watcher never waits unless a test swaps in a latch of 1. A latch cannot be reset, so
     * a test that needs a second round must assign new lit and stopped latches.
     */
    private CountDownLatch lit = new CountDownLatch(1), stopped = new CountDownLatch(1), proceed = new CountDownLatch(0);
    /** Added before the screen's own listener: it hears a blink end first, and can hold it there. */
    private final FlashService.FlashStateListener watcher = new FlashService.FlashStateListener() {
        public void onFlashStarted() {
        }

        public void onActionReceived(String action) {
        }

        // Counts down first so the waiting test sees the end, then blocks up to 5 s on proceed; if
        // the test never counts proceed down, the end is held for that whole timeout.
        public void onFlashStopped() {
            stopped.countDown();
            try {
                proceed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    };
    private ActivityController<FlashPatternSettingActivity> controller;
    private FlashPatternSettingActivity activity;
    private ServiceController<FlashService> service;
    /**
     * Each start gets the next id, so the ids form one rising sequence as a real series of starts
     * would.
     */
    private int startId;
    /**
     * Set when a test has already paused the activity, so tearDown does not pause it a second
     * time.
     */
    private boolean paused;

    @Before
    public void setUp() {
        // Preferences must be ready before setup() lets the activity read them.
        FlashUtils.getInstance().initPrefs(app);
        // Gives the shadow CameraManager a camera "0" so the torch can be switched and then
        // queried with getTorchMode("0").
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
                if (enabled) lit.countDown();
            }
        }, null);
        FlashService.addListener(watcher);
        controller = Robolectric.buildActivity(FlashPatternSettingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        FlashService.removeListener(watcher);
        // Pausing ends any running blink; the starts this queues are then delivered so no
        // FlashService start is left waiting.
        if (!paused) controller.pause();
        deliver();
    }

    /** Plays the system's part: hands each start that BroadcastSender asked for to one FlashService. */
    private String deliver() {
        String last = null;
        // Drains the started-service queue; starts meant for other services, such as the blink
        // service, are dropped here.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(FlashService.class.getName())) continue;
            // The first start creates the service and later ones reuse the same controller, so
            // every start reaches one FlashService instance.
            service = service == null ? Robolectric.buildService(FlashService.class, intent).create()
                    : service.withIntent(intent);
            service.startCommand(0, ++startId);
            last = intent.getAction();
        }
        // Null when nothing was queued.
        return last;
    }

    private void clickTest() {
        activity.findViewById(R.id.btnTest).performClick();
    }

    private String buttonText() {
        return ((TextView) activity.findViewById(R.id.btnTest)).getText().toString();
    }

    private void awaitButtonText(int text) throws InterruptedException {
        // Polls for up to 5 s, running the main looper every 5 ms so label changes posted during
        // the blink get applied; on timeout the assert below reports the wrong label.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (buttonText().equals(app.getString(text))) break;
        }
        assertEquals(app.getString(text), buttonText());
        assertTrue(activity.findViewById(R.id.btnTest).isEnabled());
    }

    @Test
    public void testButtonBlinksCallPatternAndShowsStopWhileBlinking() throws Exception {
        // 50 ms on and 50 ms off with a count of 2 keeps this blink short.
        times.edit().putInt("mypref_on_time", 50).putInt("mypref_off_time", 50).commit();
        FlashUtils.getInstance().putInt(app.getString(R.string.pref_flash_amount_key), 2, app);
        // Opening the screen has already queued an OFF start.
        assertEquals(FlashService.ACTION_OFF, deliver());
        // From here the watcher holds the blink's end until the test releases it.
        proceed = new CountDownLatch(1);

        clickTest();
        assertEquals(FlashService.ACTION_RINGING, deliver());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // While the end is held the button still shows the stop label, so it flips back only after
        // the screen's own listener hears the end.
        assertEquals(app.getString(R.string.setting_test_off), buttonText());
        proceed.countDown();
        awaitButtonText(R.string.setting_test_on);
        // Exactly two torch-on entries, one per configured flash.
        assertEquals(2, torch.stream().filter(on -> on).count());
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // A message blink with nothing to flash (the count bar allows 0) ends at once; the button must come back.
        FlashUtils.getInstance().putInt(app.getString(R.string.flash_per_sms_key), 0, app);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // A fresh latch, because the first blink already opened stopped; proceed is open now, so
        // nothing is held.
        stopped = new CountDownLatch(1);
        clickTest();
        assertEquals(FlashService.ACTION_MESSAGE, deliver());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        awaitButtonText(R.string.setting_test_on);
    }

    @Test
    public void stopButtonAndPausingEndARunningBlinkWithTorchOff() throws Exception {
        times.edit().putInt("mypref_on_time", 50).putInt("mypref_off_time", 50).commit();
        // A count of 100 keeps the blink running long enough to press stop partway through.
        FlashUtils.getInstance().putInt(app.getString(R.string.pref_flash_amount_key), 100, app);
        deliver();
        clickTest();
        deliver();
        assertTrue(lit.await(5, TimeUnit.SECONDS));
        awaitButtonText(R.string.setting_test_off);
        clickTest();
        assertEquals(FlashService.ACTION_OFF, deliver());
        // The blink had already ended by the time the OFF start was handled.
        assertEquals(0, stopped.getCount());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        awaitButtonText(R.string.setting_test_on);

        stopped = new CountDownLatch(1);
        lit = new CountDownLatch(1);
        clickTest();
        deliver();
        assertTrue(lit.await(5, TimeUnit.SECONDS));
        // Pausing the screen, instead of pressing stop, must also queue an OFF start.
        controller.pause();
        paused = true;
        assertEquals(FlashService.ACTION_OFF, deliver());
        assertEquals(0, stopped.getCount());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // A full 100-blink run would log about 200 on and off changes; fewer than 40 across both
        // runs shows each run was cut short.
        assertTrue(torch.size() < 40);
    }

    private String startedBlinkMode() {
        // Returns the feature_type extra of the first Camera2BlinkFlashService start; earlier
        // starts are consumed and lost, and null means none was queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Camera2BlinkFlashService.class.getName())) {
                return intent.getStringExtra(app.getString(R.string.feature_type));
            }
        }
        return null;
    }

    @Test
    public void callTabSeekBarsSaveTimesAndTestStartsBlinkService() {
        ((SeekBar) activity.findViewById(R.id.flash_on_time_seekbar)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.flash_off_time_seekbar)).setProgress(4);
        // Progress 0 saves 50 ms and progress 4 saves 400 ms.
        assertEquals(50, times.getInt("mypref_on_time", -1));
        assertEquals(400, times.getInt("mypref_off_time", -1));

        activity.findViewById(R.id.test_dialoug).performClick();
        // The call tab's test button asks the blink service for TEST mode instead of going through
        // FlashService.
        assertEquals("TEST", startedBlinkMode());
    }

    @Test
    public void smsTabSeekBarsSaveTimesAndCountAndTestStartsBlinkService() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ((SeekBar) activity.findViewById(R.id.sms_on_time_seekbar)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sms_off_time_seekbar)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.flash_times_sms_seekbr)).setProgress(7);
        // Progress 0 saves 50 ms and 5 saves 500 ms, while the count is stored as the raw progress
        // 7 under the SMS key.
        assertEquals(50, times.getInt("mypref_sms_on_time", -1));
        assertEquals(500, times.getInt("mypref_sms_off_time", -1));
        assertEquals(7, FlashUtils.getInstance().getInt(app.getString(R.string.flash_per_sms_key), -1, app));

        activity.findViewById(R.id.test_sms_dialoug).performClick();
        assertEquals("SMS_TEST", startedBlinkMode());
    }
}
