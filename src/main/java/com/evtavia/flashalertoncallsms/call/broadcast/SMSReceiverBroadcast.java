/*
 * Starts a camera-flash blink when a broadcast arrives, using the same quiet-window, power, screen
 * and ringer-mode gates as the call receiver plus AppConfig, but with the SMS preference key and
 * SMS mode. The intent is not inspected, so any broadcast delivered here counts as one message.
 * Nothing here stops the flash; it only starts the legacy service below Marshmallow or the Camera2
 * service when the SMS permissions are held. onReceive stores the context and preferences first
 * because updateTimeWindow and isRingerAllowed read those fields.
 */
package com.evtavia.flashalertoncallsms.call.broadcast;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SMSReceiverBroadcast extends BroadcastReceiver
{
    /**
     * Assigned in onReceive; isRingerAllowed reads this field and ignores its own parameter.
     */
    Context context;
    private SharedPreferences prefs;
    /**
     * True inside the saved quiet window, where no flash starts; unchanged when the saved times
     * fail to parse.
     */
    private boolean withinTimeWindow = false;
    Date startTime, endTime, currentDate;
    SimpleDateFormat timeFormat;
    private String currentTimeText;


    // Compares the current time with the saved TIME_FROM / TIME_TO values
    private void updateTimeWindow() {
        try {
            // Formatting now and parsing it back puts it on the same epoch day as the saved times,
            // so the differences measure time of day only.
            Calendar calendar = Calendar.getInstance();
            timeFormat = new SimpleDateFormat("h:mm a");
            currentTimeText = timeFormat.format(calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            // A missing key gives the empty string, which fails to parse and lands in the catch
            // below.
            startTime = sdf.parse(prefs.getString("TIME_FROM", ""));
            endTime = sdf.parse(prefs.getString("TIME_TO", ""));
            currentDate = sdf.parse(currentTimeText);

            // Example, window 09:00 AM to 05:00 PM at 06:30 PM: minutesFromStart is 570 and
            // minutesToEnd is -90; the start precedes the end, so one negative value puts now
            // outside and the flash may run.
            long difference = endTime.getTime() - currentDate.getTime();
            long diffFromStart = currentDate.getTime() - startTime.getTime();
            int minutesFromStart = (int) (diffFromStart / (60 * 1000));
            System.out.println("Difference: From Current: " + minutesFromStart);

            int minutesToEnd = (int) (difference / (60 * 1000));

            // A window within one day holds from its start to its end; one that runs past midnight
            // holds unless now is both before its start and after its end.
            if (startTime.before(endTime) ? (minutesFromStart < 0 || minutesToEnd < 0)
                    : (minutesFromStart < 0 && minutesToEnd < 0)) {
                withinTimeWindow = false;
            } else {
                withinTimeWindow = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }



    @SuppressLint("WrongConstant")
    private boolean isScreenStateAllowed(Context context) {
        // Allows the flash while the keyguard is in restricted input mode, or at any time when the
        // screen-off option is off, which is its default.
        boolean screenOffOnly = FlashUtils.getInstance().getBoolean(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        return kgm.inKeyguardRestrictedInputMode() || !screenOffOnly;
    }

    @SuppressLint("WrongConstant")
    private Boolean isRingerAllowed(Context context) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (!FlashUtils.getInstance().getBoolean(this.context.getString(R.string.pref_silent_key), false, this.context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!FlashUtils.getInstance().getBoolean(this.context.getString(R.string.pref_vibrate_key), true, this.context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (!FlashUtils.getInstance().getBoolean(this.context.getString(R.string.pref_normal_mode_key), true, this.context)) {
                    return false;
                }
                break;
            default:
                return false;
        }

        FlashUtils.getInstance().putBoolean(this.context.getString(R.string.pref_call_off_key), false, this.context);
        return true;
    }

    private void flashForSms(Context context) {
        // Without the camera and SMS permissions the message passes with no flash and no error.
        if (FlashUtils.getInstance().hasPermissions(FlashUtils.getInstance().cameraSmsPermissions, context)) {
            FlashUtils.getInstance().startCamera2BlinkFlash(context, Camera2BlinkFlashService.class.getSimpleName(), TestMode.SMS.name());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        prefs = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        // The power and SMS switches default to true when never saved.
        boolean powerOnSMS = FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_power_key), true, context);
        boolean isSMSAllowed = FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_sms_key), true, context);

        // The timer switch defaults to true, so the quiet window is checked unless it was turned
        // off.
        if (FlashUtils.getInstance().getBoolean(context.getString(R.string.pref_timer_switch_key), true, context))
        {
            updateTimeWindow();
        }
        else
        {
            withinTimeWindow = false;
        }

        if (!withinTimeWindow)
        {
            if (powerOnSMS && isSMSAllowed)
            {

                // The gates run in the order screen, ringer, AppConfig, so the ringer check's
                // write to pref_call_off_key happens even if AppConfig then refuses.
                if (isScreenStateAllowed(context))
                {
                    if (isRingerAllowed(context))
                    {
                        if (AppConfig.getInstance().isAllowed(context))
                        {
                            // Any exception while starting the flash is swallowed, leaving no
                            // trace in the log.
                            try
                            {
                                if (FlashUtils.getInstance().isBelowMarshmallow())
                                {
                                    FlashUtils.getInstance().startBlinkFlashService(TestMode.SMS.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                }
                                else
                                {
                                    flashForSms(context);
                                }
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }
                }
            }
        }
    }
}
