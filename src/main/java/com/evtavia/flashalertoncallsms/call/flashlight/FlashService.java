/*
 * BroadcastSender's startService calls arrive in onStartCommand, which tells every listener the
 * action and then starts, replaces or stops a single background blink thread. Blink timings come
 * from the FlashOnCall preferences and counts come from FlashUtils, with AppConfig's counts as
 * defaults. The static listener list lets screens follow the torch without binding. blink and
 * stopBlinking are synchronized, so only one thread ever drives the torch.
 */
package com.evtavia.flashalertoncallsms.call.flashlight;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.flashlight.control.Camera2Torch;
import com.evtavia.flashalertoncallsms.call.flashlight.control.LegacyCameraTorch;
import com.evtavia.flashalertoncallsms.call.flashlight.control.TorchControl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Blinks the call or the message pattern for the actions that BroadcastSender hands it, and tells
 * its listeners when blinking starts and stops.
 */
public class FlashService extends Service {

    /**
     * Matched with equals in onStartCommand; any other action reaches the listeners but changes
     * nothing.
     */
    public static final String ACTION_RINGING = "com.latestnewappzone.autoflashoncallsms.ringing";
    public static final String ACTION_MESSAGE = "com.latestnewappzone.autoflashoncallsms.comingmsg";
    public static final String ACTION_OFF = "com.latestnewappzone.autoflashoncallsms.off";

    public interface FlashStateListener {
        void onFlashStarted();

        void onActionReceived(String action);

        void onFlashStopped();
    }

    /**
     * Copy-on-write lets the blink thread iterate while the main thread adds or removes listeners,
     * without ConcurrentModificationException.
     */
    private static final List<FlashStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null when idle; only touched inside the synchronized methods.
     */
    private Thread blinkThread;

    public static void addListener(FlashStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(FlashStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored, and no listener hears about it.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        for (FlashStateListener listener : listeners) {
            listener.onActionReceived(action);
        }
        SharedPreferences prefs = getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        if (ACTION_RINGING.equals(action)) {
            // With nothing saved, a call blinks 30 times at 200 ms on and 200 ms off, about 12
            // seconds; a message blinks 3 times, about 1.2 seconds.
            blink(prefs.getInt("mypref_on_time", 200), prefs.getInt("mypref_off_time", 200),
                    FlashUtils.getInstance().getInt(getString(R.string.pref_flash_amount_key),
                            AppConfig.getInstance().DEFAULT_CALL_BLINK_COUNT, this));
        } else if (ACTION_MESSAGE.equals(action)) {
            blink(prefs.getInt("mypref_sms_on_time", 200), prefs.getInt("mypref_sms_off_time", 200),
                    FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key),
                            AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT, this));
        } else if (ACTION_OFF.equals(action)) {
            stopBlinking();
        }
        return START_NOT_STICKY;
    }

    private synchronized void stopBlinking() {
        if (blinkThread != null) {
            // The interrupt wakes the thread from sleep so it turns the torch off and releases it;
            // join then waits for that, and for its onFlashStopped calls, before a new blink opens
            // the camera.
            blinkThread.interrupt();
            try {
                blinkThread.join();
            } catch (InterruptedException ignored) {
            }
            blinkThread = null;
        }
    }

    /**
     * Replaces any running blink, once it has ended. The torch is left off and released whether
     * the count runs out or the blink is stopped.
     */
    private synchronized void blink(final int onTime, final int offTime, final int count) {
        stopBlinking();
        // Camera2Torch is used from API 23 (Android M) up, and the legacy Camera API below that.
        final TorchControl torch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Camera2Torch.getDefault() : LegacyCameraTorch.getDefault();
        // Told here, on the main thread, before the blink thread can report its end.
        for (FlashStateListener listener : listeners) {
            listener.onFlashStarted();
        }
        blinkThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Opens the camera before the first turnOn; no preview surface is given.
                    torch.attachPreview(null);
                    try {
                        // A count of 0 still opens and releases the camera, with no flash.
                        for (int i = 0; i < count; i++) {
                            torch.turnOn();
                            Thread.sleep(onTime);
                            torch.turnOff();
                            Thread.sleep(offTime);
                        }
                    } catch (InterruptedException e) {
                        torch.turnOff();
                    }
                    torch.release();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Runs on the blink thread, not the main thread, so listeners that change views
                // must post to it.
                for (FlashStateListener listener : listeners) {
                    listener.onFlashStopped();
                }
            }
        };
        blinkThread.start();
    }
}
