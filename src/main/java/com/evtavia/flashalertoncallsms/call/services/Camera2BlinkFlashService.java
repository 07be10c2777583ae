/*
 * Blinks the torch of the first camera id through CameraManager on its own thread, then stops the
 * service. onStartCommand maps the intent's feature-type extra to a TestMode and fills blinkCount,
 * onTime and offTime from preferences or AppConfig defaults. It then calls startBlinking, whose
 * thread calls blinkOnce up to blinkCount times and then stopSelf. callMode and the blinkThread
 * field are shared between the main thread and that thread, and in call mode onDestroy interrupts
 * it.
 */
package com.evtavia.flashalertoncallsms.call.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;

public class Camera2BlinkFlashService extends Service {

    private int blinkCount, blinkDelay, onTime, offTime;
    private SharedPreferences prefs;
    Thread blinkThread;
    /**
     * Volatile because onStartCommand writes it on the main thread while the blink thread reads
     * it.
     */
    volatile boolean callMode;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("On Destroy", "Destroy");
        if (blinkThread != null) {
            // Only a call-mode run is interrupted; other modes finish their count even after the
            // service is destroyed.
            if (callMode) {
                blinkThread.interrupt();
                // Clearing the field also fails the blink thread's blinkThread != null check, so
                // its remaining call-mode iterations skip blinking.
                blinkThread = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        prefs = getApplicationContext().getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        callMode = false;
        try {
            // A missing extra or an unknown mode name throws here and lands in the catch, which
            // stops the service without blinking.
            switch (TestMode.valueOf(intent.getExtras().getString(getString(R.string.feature_type)))) {
                case CALL:
                    callMode = true;
                    blinkCount = FlashUtils.getInstance().getInt(getString(R.string.pref_flash_amount_key), AppConfig.getInstance().DEFAULT_CALL_BLINK_COUNT, getApplicationContext());
                    blinkDelay = FlashUtils.getInstance().getInt(getString(R.string.flash_blink_speed_key), AppConfig.getInstance().DEFAULT_BLINK_DELAY, getApplicationContext());
                    // Times are milliseconds passed to Thread.sleep, 200 when never set.
                    onTime = prefs.getInt("mypref_on_time", 200);
                    offTime = prefs.getInt("mypref_off_time", 200);
                    break;
                // Notification blinks ignore preferences. Test borrows the SMS default count and
                // takes the call times; SMS test takes the SMS count and times.
                case NOTIFICATION:
                    blinkCount = AppConfig.getInstance().DEFAULT_NOTIFICATION_BLINK_COUNT;
                    blinkDelay = AppConfig.getInstance().DEFAULT_BLINK_DELAY;
                    onTime = offTime = AppConfig.getInstance().DEFAULT_BLINK_DELAY;
                    break;
                case SMS:
                case SMS_TEST:
                    blinkCount = FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key), AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT, getApplicationContext());
                    blinkDelay = FlashUtils.getInstance().getInt(getString(R.string.flash_blink_speed_key), AppConfig.getInstance().DEFAULT_BLINK_DELAY, getApplicationContext());
                    onTime = prefs.getInt("mypref_sms_on_time", 200);
                    offTime = prefs.getInt("mypref_sms_off_time", 200);
                    break;
                case TEST:
                    blinkCount = AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT;
                    blinkDelay = AppConfig.getInstance().DEFAULT_BLINK_DELAY;
                    onTime = prefs.getInt("mypref_on_time", 200);
                    offTime = prefs.getInt("mypref_off_time", 200);
                    break;
            }
            // Each start builds a new thread and overwrites the field; an earlier thread keeps
            // running, and its checks then read the newer thread's state.
            startBlinking();
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
        }
        // After a kill the system may restart with a null intent, which lands in the catch, blinks
        // nothing and stops the service.
        return START_STICKY;
    }

    void startBlinking() {
        blinkThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // For example, blinkCount 3 with 200 ms on and 200 ms off lights three times over
                // about 1.2 s before stopSelf.
                for (int i = 0; i < blinkCount; i++) {
                    try {
                        Log.e("loop ", "at " + i);
                        if (!callMode) {
                            blinkOnce();
                        } else if (blinkThread != null && !blinkThread.isInterrupted()) {
                            // The call-off preference is read again on each iteration, so setting
                            // it mid-run stops later blinks.
                            if (!FlashUtils.getInstance().getBoolean(getString(R.string.pref_call_off_key), false, getApplicationContext()))
                                blinkOnce();
                        }
                    } catch (Exception ex) {
                        // blinkOnce catches its own exceptions, so this handles failures from the
                        // checks above. If the toast shows, return skips stopSelf; if showing it
                        // throws, break falls through to stopSelf.
                        try {
                            Toast.makeText(Camera2BlinkFlashService.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                            return;
                        } catch (Exception ignored) {
                            break;
                        }
                    }
                }
                stopSelf();
            }
        };
        blinkThread.start();
    }

    private void blinkOnce() {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Always uses the first listed id; an empty list throws an index error, which the
            // outer catch logs.
            String[] ids = cameraManager.getCameraIdList();
            cameraManager.setTorchMode(ids[0], true);
            try {
                // The mode's times, set in onStartCommand.
                Thread.sleep(onTime);
                cameraManager.setTorchMode(ids[0], false);
                try {
                    Thread.sleep(offTime);
                } catch (InterruptedException e) {
                    // An interrupt during the off time forces the torch off again and restores the
                    // interrupt status that sleep cleared.
                    cameraManager.setTorchMode(ids[0], false);
                    Log.e("Interrupt 2", e.toString());
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            } catch (InterruptedException e) {
                // An interrupt during the on time switches the torch off and skips the off-time
                // sleep.
                cameraManager.setTorchMode(ids[0], false);
                Log.e("Interrupt 1", e.toString());
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
        }
    }
}
