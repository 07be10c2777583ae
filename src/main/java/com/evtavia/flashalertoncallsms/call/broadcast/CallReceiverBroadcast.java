/*
 * Reacts to phone-state broadcasts by starting or stopping a camera-flash blink service for an
 * incoming call. Each onReceive first decides whether the current time falls inside a saved quiet
 * window. Inside it, any running flash is stopped and the call flags are cleared. Outside it, a
 * ringing state must pass the power, call-mode, AppConfig, screen and ringer-mode checks before
 * the flash starts, and an idle or off-hook state stops it. The legacy camera service runs below
 * Android M and the Camera2 service from M up; both paths share the call-status and call-off
 * booleans stored through FlashUtils.
 */
package com.evtavia.flashalertoncallsms.call.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.database.DatabaseHelper;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CallReceiverBroadcast extends BroadcastReceiver {
    private final  String logTag = "PHONE STATE";
    /**
     * Set at the start of every onReceive; isRingerAllowed() reads this field because it takes no
     * context parameter.
     */
    Context context;
    /**
     * True when now lies inside the saved TIME_FROM to TIME_TO window, where the receiver stops
     * flashing instead of starting it; keeps its prior value when updateTimeWindow cannot parse
     * the times.
     */
    private boolean withinTimeWindow = false;
    private DatabaseHelper dbHelper;
    private SharedPreferences prefs;
    /**
     * Scratch values written by updateTimeWindow on each call; no other method reads them.
     */
    Date startTime, endTime, currentDate;
    SimpleDateFormat timeFormat;
    private String currentTimeText;

    // Compares the current time with the saved TIME_FROM / TIME_TO values
    private void updateTimeWindow()
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            // The current clock time is formatted and then parsed back below, so it lands on the
            // same epoch day as the stored times and subtracting the Dates gives a pure
            // time-of-day difference.
            timeFormat = new SimpleDateFormat("h:mm a");
            currentTimeText = timeFormat.format(calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            // A missing key yields the empty string, which fails to parse; the ParseException is
            // caught below and withinTimeWindow keeps its previous value.
            startTime = sdf.parse(prefs.getString("TIME_FROM",""));
            endTime = sdf.parse(prefs.getString("TIME_TO",""));
            currentDate = sdf.parse(currentTimeText);

            // Example with a 10:00 PM to 06:00 AM window at 11:30 PM: minutesFromStart is 90 and
            // minutesToEnd is -1050; the start is not before the end, so the window is overnight
            // and one non-negative value is enough, making the flag true. At 3:00 PM both are
            // negative (-420 and -540), so it is false.
            long difference = endTime.getTime() - currentDate.getTime();
            long diffFromStart = currentDate.getTime() - startTime.getTime();

            // Integer division truncates toward zero; the parsed times carry no seconds, so the
            // differences are whole minutes.
            int minutesFromStart = (int) (diffFromStart / (60 * 1000));
            System.out.println("Difference: From Current: " + minutesFromStart);

            // Same-day example, 09:00 AM to 05:00 PM at 12:00 PM: 180 and 300 are both
            // non-negative, so now is inside. If start equals end, the two differences are
            // negatives of each other, never both negative, so the window covers the whole day.
            int minutesToEnd = (int) (difference / (60 * 1000));

            // A window within one day holds from its start to its end; one that runs past midnight
            // holds unless now is both before its start and after its end.
            if (startTime.before(endTime) ? (minutesFromStart < 0 || minutesToEnd < 0)
                    : (minutesFromStart < 0 && minutesToEnd < 0))
            {
                withinTimeWindow = false;
            }
            else
            {
                withinTimeWindow = true;
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Persists the flag recording that a call is ringing; it is set on ringing and cleared on
     * idle, on off-hook or inside the quiet window.
     */
    private void setCallStatus(boolean status, Context context) {
        FlashUtils.getInstance().putBoolean(context.getString(R.string.pref_call_status_key), status, context);
    }

    private boolean getCallStatus(Context context) {
        return FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_call_status_key), false, context);
    }

    /**
     * Maps the system ringer mode to its user preference: silent needs pref_silent_key (default
     * false), vibrate and normal need their keys (default true), and any other mode refuses. On
     * success it also stores pref_call_off_key as false, undoing the true written when a call
     * ends.
     */
    private boolean isRingerAllowed() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (!FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_silent_key), false, context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_vibrate_key), true, context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (!FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_normal_mode_key), true, context)) {
                    return false;
                }
                break;
            default:
                return false;
        }

        FlashUtils.getInstance().putBoolean(context.getString(R.string.pref_call_off_key), false, context);
        return true;
    }

    /**
     * With the screen-off option on, the flash is allowed only while the keyguard is in restricted
     * input mode; with it off, always. The ringer check inside is run for its write to
     * pref_call_off_key; its return value is not consulted here, and onReceive calls it again for
     * the decision.
     */
    private boolean isScreenStateAllowed(Context context) {
        boolean screenOffOnly = FlashUtils.getInstance().getBoolean(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (kgm.inKeyguardRestrictedInputMode() || !screenOffOnly) {
            // Device is locked or the screen-off option is disabled
            isRingerAllowed();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Both fields must be set before updateTimeWindow and isRingerAllowed run, since they read
        // them.
        this.context = context;
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        dbHelper = new DatabaseHelper(this.context);
        // Holds one of the TelephonyManager EXTRA_STATE_* strings; a missing extra gives null, and
        // the equals calls below then throw into the catch block, so no flash starts or stops.
        String incomingCallStatus = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // The timer switch defaults to true, so the window is checked unless the user turned it
        // off.
        if (FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_timer_switch_key), true, context)) {
            updateTimeWindow();
        } else {
            withinTimeWindow = false;
        }


        // Inside the quiet window the flash is stopped on every phone-state change, whatever the
        // state, so a blink started before the window began ends at the next broadcast.
        if (withinTimeWindow) {
            try {
                setCallStatus(false, context);
                FlashUtils.getInstance().putBoolean(context.getString(R.string.pref_call_off_key), true, context);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    FlashUtils.getInstance().stopBlinkFlashService(context, CameraBlinkFlashServices.class.getSimpleName());
                } else {
                    FlashUtils.getInstance().stopCamera2BlinkFlash(context, Camera2BlinkFlashService.class.getSimpleName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Power and call mode both default to true when never saved.
                boolean power = FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_power_key), true, context);
                boolean isCallAllowed = FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_call_mode_key), true, context);


                if (power && isCallAllowed) {
                    if (AppConfig.getInstance().isAllowed(context)) {
                        if (incomingCallStatus.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            Log.e(logTag, "Ringing");

                            if (!getCallStatus(context)) {
                                setCallStatus(true, context);
                            }
                            if (isScreenStateAllowed(context)) {
                                if (isRingerAllowed()) {
                                    // Below Marshmallow the legacy camera service starts;
                                    // otherwise the Camera2 service starts only if the camera and
                                    // phone-state permissions are granted, and without them the
                                    // ring passes with no flash.
                                    if (FlashUtils.getInstance().isBelowMarshmallow()) {
                                          FlashUtils.getInstance().startBlinkFlashService(TestMode.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                    } else {
                                        if (FlashUtils.getInstance().hasPermissions(FlashUtils.getInstance().cameraPhoneStatePermissions, context)) {
                                            FlashUtils.getInstance().startCamera2BlinkFlash(context, Camera2BlinkFlashService.class.getSimpleName(), TestMode.CALL.name());
                                        }
                                    }
                                }
                            }
                        } else if (incomingCallStatus.equals(TelephonyManager.EXTRA_STATE_IDLE) || incomingCallStatus.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                            if (incomingCallStatus.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                Log.e(logTag, "IDLE");
                            } else if (incomingCallStatus.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                Log.e(logTag, "OFF HOOK");
                            }

                            // Idle and off-hook both end the flash: call status is cleared and
                            // pref_call_off_key is set true before the service for the running SDK
                            // level is stopped.
                            setCallStatus(false, context);
                            FlashUtils.getInstance().putBoolean(context.getString(R.string.pref_call_off_key), true, context);



                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                FlashUtils.getInstance().stopBlinkFlashService(context, CameraBlinkFlashServices.class.getSimpleName());
                            } else {
                                FlashUtils.getInstance().stopCamera2BlinkFlash(context, Camera2BlinkFlashService.class.getSimpleName());
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
