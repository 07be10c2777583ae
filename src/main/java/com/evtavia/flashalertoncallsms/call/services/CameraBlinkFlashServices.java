/*
 * Blinks the flash with the older android.hardware.Camera API. onStartCommand maps the intent's
 * feature-type extra to a TestMode and sets blinkCount, onTime and offTime. Unless a call is
 * already switched off, it runs BlinkTask, whose background work is runBlinking. runBlinking opens
 * the camera, starts preview once, calls blinkOnce per count and releases the camera. blinkOnce
 * toggles twice through toggleTorch, which flips the flash mode according to flashOn. The camera,
 * parameters and flashOn fields belong to that background run between open and release.
 */
package com.evtavia.flashalertoncallsms.call.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;

public class CameraBlinkFlashServices extends Service {

    private int blinkCount, onTime, offTime;
    private Camera.Parameters parameters;
    private Camera camera = null;
    private SharedPreferences prefs;
    /**
     * flashOn starts false, so the first toggle of the first run turns the torch on; each later
     * toggle inverts whatever mode was last set.
     */
    private boolean callMode, flashOn;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        prefs = getApplicationContext().getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        callMode = false;
        try {
            // A missing extra or an unknown mode name throws and ends in the catch, which stops
            // the service.
            switch (TestMode.valueOf(intent.getExtras().getString(getString(R.string.feature_type)))) {
                case CALL:
                    callMode = true;
                    blinkCount = FlashUtils.getInstance().getInt(getString(R.string.pref_flash_amount_key), AppConfig.getInstance().DEFAULT_CALL_BLINK_COUNT, getApplicationContext());
                    onTime = prefs.getInt("mypref_on_time", 200);
                    offTime = prefs.getInt("mypref_off_time", 200);
                    break;
                case NOTIFICATION:
                    blinkCount = AppConfig.getInstance().DEFAULT_NOTIFICATION_BLINK_COUNT;
                    onTime = AppConfig.getInstance().DEFAULT_BLINK_DELAY;
                    offTime = AppConfig.getInstance().DEFAULT_BLINK_DELAY;
                    break;
                case SMS:
                    blinkCount = FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key), AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT, getApplicationContext());
                    onTime = prefs.getInt("mypref_sms_on_time", 200);
                    offTime = prefs.getInt("mypref_sms_off_time", 200);
                    break;
                // SMS_TEST reads the same count and times as SMS.
                case SMS_TEST:
                    blinkCount = FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key), AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT, getApplicationContext());
                    onTime = prefs.getInt("mypref_sms_on_time", 200);
                    offTime = prefs.getInt("mypref_sms_off_time", 200);
                    break;
                // TEST takes the SMS default count but the call on and off times.
                case TEST:
                    blinkCount = AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT;
                    onTime = prefs.getInt("mypref_on_time", 200);
                    offTime = prefs.getInt("mypref_off_time", 200);
                    break;
            }
            // When started for a call, stop right away if the call-off flag is already set
            if (callMode && FlashUtils.getInstance().getBoolean(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                stopSelf();
            } else {
                // AsyncTask runs runBlinking off the main thread, so the sleeps in blinkOnce do
                // not block it.
                new BlinkTask().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        // A restart with a null intent falls into the catch and stops the service.
        return START_STICKY;
    }

    @SuppressLint("WrongConstant")
    void runBlinking() {
        try {
            // Camera.open() returns null when no back-facing camera exists; the next call then
            // throws into the catch.
            camera = Camera.open();
            parameters = camera.getParameters();
            // Preview is started once for the whole run, not once per blink.
            camera.startPreview();
            for (int i = 0; i < blinkCount; i++) {
                Log.e("loop ", "at " + i);
                if (callMode) {
                    // Checked before each blink: with blinkCount 5 and the flag set during the
                    // second blink, the third iteration breaks and the camera is released.
                    if (FlashUtils.getInstance().getBoolean(getString(R.string.pref_call_off_key), false, getApplicationContext()))
                        break;
                    blinkOnce();
                } else {
                    blinkOnce();
                }
            }
            // Releasing frees the camera for other apps before the service stops.
            camera.stopPreview();
            camera.release();
            stopSelf();
        } catch (Exception ex) {
            // A camera that failed after opening is released too, so other apps can open it.
            if (camera != null) camera.release();
            try {
                // If the toast shows, stopSelf is not called here; only a toast that throws stops
                // the service.
                Toast.makeText(this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                stopSelf();
            }
        }
    }

    void blinkOnce() {

        // The first toggle turns the torch on and the second turns it off, provided flashOn was
        // false on entry.
        toggleTorch();
        try {
            Thread.sleep(onTime);
        } catch (InterruptedException e) {
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            // An interrupt returns right away, skipping the remaining toggle and sleep.
            return;
        }
        toggleTorch();
        try {
            Thread.sleep(offTime);
        } catch (InterruptedException e) {
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reuses the parameters read once in runBlinking, changing only the flash mode before writing
     * them back.
     */
    private void toggleTorch() {
        if (flashOn) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            flashOn = false;
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            flashOn = true;
        }
    }

    class BlinkTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            runBlink();
            return null;
        }

        /**
         * doInBackground reaches runBlinking through this wrapper; the task returns no result.
         */
        protected Void runBlink() {
            runBlinking();
            return null;
        }
    }
}
