/*
 * Robolectric tests for CameraBlinkFlashServices, which blinks through the older
 * android.hardware.Camera API from an AsyncTask. The RecordingCamera shadow replaces ShadowCamera
 * for every Camera here and logs each flash mode set, and each release made on the main thread,
 * into a static list; failPreview makes startPreview throw. setUp clears that shared state and
 * makes AsyncTask work run inline, so the service's blinking is finished when start() returns and
 * the log can be compared at once.
 */
package com.evtavia.flashalertoncallsms.call.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraBlinkFlashServicesTest.RecordingCamera.class)
public class CameraBlinkFlashServicesTest {

    /**
     * ShadowCamera keeps only the last Parameters; this one also records each flash mode set and the
     * release, and fails the preview while failPreview is set.
     */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * Static because the shadow is created per Camera instance; setUp must clear it or entries
         * from one test reach the next.
         */
        static final List<String> events = new ArrayList<>();
        static boolean failPreview;

        @Implementation
        @Override
        protected void startPreview() {
            if (failPreview) throw new RuntimeException("startPreview failed");
            super.startPreview();
        }

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Logs the flash mode being applied, such as "torch" to light and "off" to darken.
            events.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }

        @Implementation
        @Override
        protected void release() {
            // A camera from an earlier test may be finalized, and so released, on the finalizer
            // thread during this one; only releases on the test's own thread count.
            if (Looper.getMainLooper().isCurrentThread()) events.add("released");
            super.release();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
        RecordingCamera.events.clear();
        RecordingCamera.failPreview = false;
        // BlinkTask runs where it is executed, so the service's work is done when startCommand returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores the default executor so later test classes get normal AsyncTask scheduling.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private CameraBlinkFlashServices start(String mode) {
        Intent intent = new Intent(app, CameraBlinkFlashServices.class)
                .putExtra(app.getString(R.string.feature_type), mode);
        return Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void smsModeBlinksSavedCountWithSmsTimesThenReleasesAndStops() {
        // The 2000 ms call times make a wrong choice visible: two blinks at 2000/2000 take 8 s and
        // break the 4 s check, while the SMS 50/50 takes about 200 ms.
        app.getSharedPreferences("FlashOnCall", 0).edit()
                .putInt("mypref_sms_on_time", 50).putInt("mypref_sms_off_time", 50)
                .putInt("mypref_on_time", 2000).putInt("mypref_off_time", 2000).commit();
        FlashUtils.getInstance().putInt(app.getString(R.string.flash_per_sms_key), 2, app);

        long begin = System.currentTimeMillis();
        CameraBlinkFlashServices service = start("SMS");

        // Two blinks, then the camera is released exactly once.
        assertEquals(List.of("torch", "off", "torch", "off", "released"), RecordingCamera.events);
        assertTrue(System.currentTimeMillis() - begin < 4000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callOffFlagStopsCallModeAtOnceWithoutOpeningCamera() {
        // With the call-off flag already set, CALL mode stops without setting any flash mode or
        // releasing a camera.
        FlashUtils.getInstance().putBoolean(app.getString(R.string.pref_call_off_key), true, app);

        CameraBlinkFlashServices service = start("CALL");

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(RecordingCamera.events.isEmpty());
    }

    @Test
    public void cameraFailingAfterOpenIsReleased() {
        RecordingCamera.failPreview = true;

        start("SMS");

        // The only event is the release, so the camera is freed even when the preview throws.
        assertEquals(List.of("released"), RecordingCamera.events);
    }
}
