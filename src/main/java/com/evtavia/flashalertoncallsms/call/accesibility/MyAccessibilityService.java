/*
 * Watches notification-state events as an accessibility service and starts a camera-flash service
 * when a notification comes from an app the user has switched on. onAccessibilityEvent first
 * refreshes the time window during which flashing is suppressed. It then requires a chain of
 * preference switches, the ringer mode, AppConfig, a Notification payload and the lock state to
 * pass, and picks the flash service by API level. onServiceConnected narrows delivery to
 * notification-state changes. The helpers read their switches through FlashUtils, except the
 * window times, which come from the prefs field opened at the start of each event.
 */
package com.evtavia.flashalertoncallsms.call.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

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

public class MyAccessibilityService extends AccessibilityService {

    /**
     * Opened on each event before updateTimeRange runs, since that method reads TIME_FROM and
     * TIME_TO from it. Calling updateTimeRange before this assignment would dereference a null
     * field.
     */
    private SharedPreferences prefs;
    /**
     * True means the current time lies inside the saved window, and the flash is blocked. The
     * value is kept between events, so a parse failure reuses the last result.
     */
    private boolean inTimeRange = false;
    Date timeFrom;
    Date currentTime;
    Date timeTo;
    SimpleDateFormat displayFormat;
    private String currentTimeText;

    /**
     * Each ringer mode has its own switch, on by default but for silent, which is off as on the
     * main screen. A switch turned off, or an unrecognised mode, blocks the flash. An allowed mode
     * also sets pref_call_off_key to false before returning true.
     */
    @SuppressLint("WrongConstant")
    private Boolean isRingerModeAllowed(Context context) {
        switch (((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (FlashUtils.getInstance().getBoolean(getApplicationContext().getString(R.string.pref_silent_key), false, getApplicationContext())) {
                    break;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                if (FlashUtils.getInstance().getBoolean(getApplicationContext().getString(R.string.pref_vibrate_key), true, getApplicationContext())) {
                    break;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_NORMAL:
                if (FlashUtils.getInstance().getBoolean(getApplicationContext().getString(R.string.pref_normal_mode_key), true, getApplicationContext())) {
                    break;
                } else {
                    return false;
                }
            default:
                return false;
        }
        // Reached only through a break, that is, when the current mode's switch is on. The caller
        // evaluates this method inside a short-circuit chain, so the write happens only after all
        // earlier checks there pass.
        FlashUtils.getInstance().putBoolean(getApplicationContext().getString(R.string.pref_call_off_key), false, getApplicationContext());
        return true;
    }

    /**
     * Times are parsed without a date, so all three fall on the same day and only time of day is
     * compared. Example: from 10:00 PM to 6:00 AM, at 11:00 PM, gives 60 minutes from the start
     * and -1020 to the end, so inTimeRange is true. Such a window, past midnight, leaves it false
     * only when both values are negative; a window whose start lies before its end, when either
     * is. If TIME_FROM or TIME_TO cannot be parsed, the previous inTimeRange is kept.
     */
    private void updateTimeRange() {
        try {
            Calendar cal = Calendar.getInstance();
            // Formatting the current time to text and parsing it back drops today's date, which
            // puts the current time on the same base as the saved times.
            displayFormat = new SimpleDateFormat("h:mm a");
            currentTimeText = displayFormat.format(cal.getTime());

            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            timeFrom = dateFormat.parse(prefs.getString("TIME_FROM", ""));
            timeTo = dateFormat.parse(prefs.getString("TIME_TO", ""));
            currentTime = dateFormat.parse(currentTimeText);

            long diff = timeTo.getTime() - currentTime.getTime();
            int minutesFromStart = (int) ((currentTime.getTime() - timeFrom.getTime()) / (60 * 1000));

            System.out.println("Difference: From Current: " + minutesFromStart);
            int minutesToEnd = (int) (diff / (60 * 1000));

            if (timeFrom.before(timeTo) ? (minutesFromStart < 0 || minutesToEnd < 0)
                    : (minutesFromStart < 0 && minutesToEnd < 0)) {
                inTimeRange = false;
            } else {
                inTimeRange = true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the camera permission. Without it, no flash starts and nothing is reported.
     */
    private void startCamera2Flash(Context context) {
        if (FlashUtils.getInstance().hasPermissions(FlashUtils.getInstance().cameraPermissions, context)) {
            FlashUtils.getInstance().startCamera2BlinkFlash(context, Camera2BlinkFlashService.class.getSimpleName(), TestMode.NOTIFICATION.name());
        }
    }

    /**
     * True when the keyguard is active, or when the SCREEN_OFF_ON switch (default off) is off.
     * With the switch on, flashing happens only while the device is locked.
     */
    @SuppressLint("WrongConstant")
    private boolean shouldFlash(Context context) {
        Boolean screenOnOff = FlashUtils.getInstance().getBoolean(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return (km.inKeyguardRestrictedInputMode()) || (!screenOnOff);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        String packageName = (String) event.getPackageName();
        // Events from the system itself ("android" and the system UI package) are dropped before
        // any preference is read.
        if (packageName.equals("android") || packageName.equals("com.android.systemui")) {
            return;
        }

        prefs = getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);

        // Per-app switch keyed by package name, the same key InstalledAppsAdapter shows. It
        // defaults to false, so an app that was never toggled does not flash.
        boolean flashStatus = FlashUtils.getInstance().getBoolean(packageName, false, getApplicationContext());
        boolean powerFlashStatus = FlashUtils.getInstance().getBoolean(getString(R.string.pref_power_key), true, getApplicationContext());
        boolean smsMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_sms_key), true, getApplicationContext());
        boolean notificationAppsStatus = FlashUtils.getInstance().getBoolean(getString(R.string.pref_notification_apps_status), true, getApplicationContext());


        // The timer switch defaults to on. When it is off, inTimeRange is forced false, so the
        // window never blocks a flash.
        if (FlashUtils.getInstance().getBoolean(getApplicationContext().getString(R.string.pref_timer_switch_key), true, getApplicationContext())) {
            updateTimeRange();
        } else
            inTimeRange = false;

        // && is evaluated left to right and stops at the first false. Later checks, including the
        // ringer-mode write and the Notification type test, run only when every earlier one
        // passes.
        if (!inTimeRange
                && powerFlashStatus
                && flashStatus
                && isRingerModeAllowed(getApplicationContext())
                && smsMode && notificationAppsStatus
                && AppConfig.getInstance().isEnabled(getApplicationContext())
                && (event.getParcelableData() instanceof Notification)
                && shouldFlash(getApplicationContext())
                && FlashUtils.getInstance().contains(packageName, getApplicationContext())) {

            // Only notification-state changes flash. An event of any other type that passes the
            // checks is dropped.
            switch (eventType) {
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    Log.e("Package Found", packageName);
                    // Below API 23, permissions are granted at install, so the older service
                    // starts without a runtime check. From 23 on, the Camera2 path checks CAMERA
                    // first.
                    if (FlashUtils.getInstance().isBelowMarshmallow()) {
                        FlashUtils.getInstance().startBlinkFlashService(TestMode.NOTIFICATION.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                    } else {
                        startCamera2Flash(getApplicationContext());
                    }
                    break;
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // The new info object replaces the service's configuration: notification-state changes
        // only, all feedback types, and events of one type delivered no sooner than 100 ms apart.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;


        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        info.notificationTimeout = 100;

        this.setServiceInfo(info);
    }

}
