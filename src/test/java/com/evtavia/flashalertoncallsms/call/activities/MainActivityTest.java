/*
 * Exercises the main settings screen under Robolectric: its alert switches, the call, SMS and
 * screen-off dialogs, the time-window pickers, the master switch, the links and the ad banner.
 * setUp grants the three permissions and readies FlashUtils before any screen opens. open() builds
 * a MainActivity and drains the main looper. Tests read results back through saved preferences,
 * view state and the queues of started services and activities, and reopen the screen to prove
 * values were stored, not just shown. startedService pops from one first-in-first-out queue, so
 * calls must follow the order of starts.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.accesibility.MyAccessibilityService;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * The "FlashOnCall" preference file, which holds the blink times and the from and to times.
     */
    private SharedPreferences callPrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any screen opens, since the screen reads its flags through FlashUtils.
        FlashUtils.getInstance().initPrefs(app);
        // With all three granted, the screen opens without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
        callPrefs = app.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the screen posted during setup before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Reads a flag under the string resource key. Passing the opposite of the expected value as
     * the default proves the value was really written: saved(key, true) is false only if false was
     * stored.
     */
    private boolean saved(int key, boolean defValue) {
        return FlashUtils.getInstance().getBoolean(app.getString(key), defValue, app);
    }

    private int imageOf(MainActivity main, int id) {
        // The resource id the ImageView's drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int textColorOf(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private Intent startedService() {
        // Pops the next queued service start, or null when none is left; each call consumes one.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alertSwitchesSaveRestyleAndComeBack() {
        MainActivity main = open();
        int white = app.getColor(R.color.white);
        int disabled = app.getColor(R.color.text_disable_color);
        // Silent starts off, showing the disabled icon.
        assertEquals(R.drawable.silent_disable, imageOf(main, R.id.silent_image));

        ((SwitchCompat) main.findViewById(R.id.switch_silent)).performClick();
        assertTrue(saved(R.string.pref_silent_key, false));
        assertEquals(white, textColorOf(main, R.id.silent_txt));
        assertEquals(R.drawable.silent_accent, imageOf(main, R.id.silent_image));

        ((SwitchCompat) main.findViewById(R.id.call_alerts)).performClick();
        // Call alerts start on; one click saves false, disables the settings row and greys its
        // text.
        assertFalse(saved(R.string.pref_call_mode_key, true));
        assertFalse(main.findViewById(R.id.call_setting_layout).isEnabled());
        assertEquals(disabled, textColorOf(main, R.id.call_alerts_text));
        assertEquals(R.drawable.ic_call_white_24dp, imageOf(main, R.id.imageView_call));

        ((SwitchCompat) main.findViewById(R.id.switch_vibrate)).performClick();
        ((SwitchCompat) main.findViewById(R.id.switch_normal)).performClick();
        ((SwitchCompat) main.findViewById(R.id.switch_sms)).performClick();
        ((SwitchCompat) main.findViewById(R.id.timerswitch)).performClick();
        assertTrue(saved(R.string.pref_timer_switch_key, false));
        assertEquals(R.drawable.starttimer_accent, imageOf(main, R.id.starttimer_img));

        // A second screen shows only saved values, so its states reflect what the clicks stored:
        // silent and timer on, the other four off.
        MainActivity again = open();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_silent)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.call_alerts)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_vibrate)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_normal)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_sms)).isChecked());
        // The SMS row shows its white icon once SMS alerts are off.
        assertEquals(R.drawable.ic_email__white24dp, imageOf(again, R.id.imageView_sms));
        assertTrue(((SwitchCompat) again.findViewById(R.id.timerswitch)).isChecked());
    }

    @Test
    public void screenOffSwitchAsksAndCancelTurnsItBackOff() {
        MainActivity main = open();
        SwitchCompat screenOff = main.findViewById(R.id.switch_screen_off);

        // Turning it on opens a confirm dialog instead of saving at once.
        screenOff.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.locked_cancel).performClick();
        // Cancel puts the switch back, saves false and shows the error icon.
        assertFalse(screenOff.isChecked());
        assertFalse(saved(R.string.SCREEN_OFF_ON, true));
        assertEquals(R.drawable.ic_error_white_24dp, imageOf(main, R.id.image_when_screen_off));

        // Back closes the dialog as Cancel does.
        screenOff.performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Runs the dismiss work the back press posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screenOff.isChecked());
        assertFalse(saved(R.string.SCREEN_OFF_ON, true));

        screenOff.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_locked).performClick();
        // Only the dialog's save button turns it on and stores true.
        assertTrue(screenOff.isChecked());
        assertTrue(saved(R.string.SCREEN_OFF_ON, false));
    }

    @Test
    public void callAndSmsDialogsSaveTimesAndTestBlinks() {
        MainActivity main = open();
        // The call row opens a dialog with the same seek bars as the pattern screen.
        main.findViewById(R.id.call_setting_layout).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) call.findViewById(R.id.flash_on_time_seekbar)).setProgress(0);
        ((SeekBar) call.findViewById(R.id.flash_off_time_seekbar)).setProgress(4);
        assertEquals(50, callPrefs.getInt("mypref_on_time", -1));
        assertEquals(400, callPrefs.getInt("mypref_off_time", -1));
        // The label follows the bar as "<ms> ms".
        assertEquals("400 ms", ((TextView) call.findViewById(R.id.flash_off_time_num)).getText().toString());
        call.findViewById(R.id.test_dialoug).performClick();
        Intent test = startedService();
        assertEquals(Camera2BlinkFlashService.class.getName(), test.getComponent().getClassName());
        // Its test button starts the blink service in TEST mode.
        assertEquals(TestMode.TEST.name(), test.getStringExtra(app.getString(R.string.feature_type)));

        main.findViewById(R.id.sms_setting_layout).performClick();
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        // With no count saved the SMS dialog shows 3.
        assertEquals("3Time(s)", ((TextView) sms.findViewById(R.id.flashtimes_txtview)).getText().toString());
        ((SeekBar) sms.findViewById(R.id.sms_on_time_seekbar)).setProgress(3);
        ((SeekBar) sms.findViewById(R.id.sms_off_time_seekbar)).setProgress(0);
        ((SeekBar) sms.findViewById(R.id.flash_times_sms_seekbr)).setProgress(5);
        // Progress 3 saves 300 ms and progress 0 saves 50 ms rather than 0, on the SMS keys.
        assertEquals(300, callPrefs.getInt("mypref_sms_on_time", -1));
        assertEquals(50, callPrefs.getInt("mypref_sms_off_time", -1));
        assertEquals(5, FlashUtils.getInstance().getInt(app.getString(R.string.flash_per_sms_key), -1, app));
        sms.findViewById(R.id.test_sms_dialoug).performClick();
        assertEquals(TestMode.SMS_TEST.name(), startedService().getStringExtra(app.getString(R.string.feature_type)));

        // Without the phone-state permission the Test button does nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        sms.findViewById(R.id.test_sms_dialoug).performClick();
        // The earlier starts were already popped, so null shows this click queued nothing.
        assertEquals(null, startedService());
    }

    @Test
    public void pickedTimesAreSavedAsTwelveHourText() {
        MainActivity main = open();
        main.findViewById(R.id.flashstartTimingSetting).performClick();
        // The picker is a fragment added by a transaction, which must be executed before
        // findFragmentByTag can return it.
        main.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) main.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // With nothing saved the picker opens at 11:11; its OK button hands that time back.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // Saved as 12-hour text with AM or PM.
        assertEquals("11:11 AM", callPrefs.getString("TIME_FROM", null));
        assertEquals("11:11 AM", ((TextView) main.findViewById(R.id.starttimetextview)).getText().toString());

        main.findViewById(R.id.flashENDTimingSetting).performClick();
        // Calls the callback directly; the end row was clicked last, so TIME_TO is written. 15:05
        // becomes "3:05 PM", with the hour unpadded and the minutes padded to two digits.
        main.onTimeSet(picker, 15, 5, 0);
        assertEquals("3:05 PM", callPrefs.getString("TIME_TO", null));
        assertEquals("3:05 PM", ((TextView) main.findViewById(R.id.endtimetextview)).getText().toString());
        // A freshly opened screen shows the saved end time.
        assertEquals("3:05 PM", ((TextView) open().findViewById(R.id.endtimetextview)).getText().toString());

        main.onTimeSet(picker, 12, 30, 0);
        // Hour 12 stays 12 with PM instead of becoming 0.
        assertEquals("12:30 PM", callPrefs.getString("TIME_TO", null));
        // the start row's picker reopens at the saved time: its OK gives it back unchanged
        main.findViewById(R.id.flashstartTimingSetting).performClick();
        // Writes 21:45 to TIME_FROM, since the start row was clicked last.
        main.onTimeSet(picker, 21, 45, 0);
        main.findViewById(R.id.flashstartTimingSetting).performClick();
        main.getFragmentManager().executePendingTransactions();
        ((TimePickerDialog) main.getFragmentManager().findFragmentByTag("Timepickerdialog")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // The reopened picker starts at 21:45, and OK hands back "9:45 PM" unchanged.
        assertEquals("9:45 PM", callPrefs.getString("TIME_FROM", null));
    }

    @Test
    public void noonPickedWindowLetsAlertsFlashBeforeIt() {
        // a zone where it is noon now
        TimeZone zone = TimeZone.getDefault();
        // The offset is (720 minus the minutes since UTC midnight) minutes, so local time is about
        // 12:00; at 09:00 UTC, 540 minutes in, the offset is +180 minutes. The result stays within
        // 12 hours either way, and 720 × 60000 fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "noon"));
        try {
            MainActivity main = open();
            ((SwitchCompat) main.findViewById(R.id.timerswitch)).setChecked(true);
            main.findViewById(R.id.flashstartTimingSetting).performClick();
            main.onTimeSet(null, 12, 30, 0);
            main.findViewById(R.id.flashENDTimingSetting).performClick();
            // The window from 12:30 to 13:00 starts just after the current noon.
            main.onTimeSet(null, 13, 0, 0);

            // A ringing call and an incoming SMS each start the blink service.
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
            shadowOf(Looper.getMainLooper()).idle();
            // Starts are read in send order: CALL, then SMS.
            assertEquals(TestMode.CALL.name(), startedService().getStringExtra(app.getString(R.string.feature_type)));
            assertEquals(TestMode.SMS.name(), startedService().getStringExtra(app.getString(R.string.feature_type)));
            // A notification from a package whose flag is stored true starts a NOTIFICATION blink.
            FlashUtils.getInstance().putBoolean("com.example.chat", true, app);
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setPackageName("com.example.chat");
            event.setParcelableData(new Notification());
            Robolectric.setupService(MyAccessibilityService.class).onAccessibilityEvent(event);
            assertEquals(TestMode.NOTIFICATION.name(), startedService().getStringExtra(app.getString(R.string.feature_type)));
        } finally {
            // Restores the default zone so later tests run on normal time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void masterSwitchTurnsEveryAlertOffAndPowerBackOn() {
        MainActivity main = open();
        // Power starts stored as on.
        assertTrue(saved(R.string.pref_power_key, false));
        assertNotNull(main.totalUseSwitch);

        main.totalUseSwitch.setChecked(false);
        // Runs what the switch change posted, including the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved(R.string.pref_power_key, true));
        // Switching power off clears the four alert switches and saves call and SMS alerts as off.
        for (int id : new int[]{R.id.call_alerts, R.id.switch_sms, R.id.switch_normal, R.id.switch_vibrate}) {
            assertFalse(((SwitchCompat) main.findViewById(id)).isChecked());
        }
        assertFalse(saved(R.string.pref_call_mode_key, true));
        assertFalse(saved(R.string.pref_sms_key, true));
        assertEquals("All flashes are disabled ", ((TextView) main.getWindow().getDecorView()
                .findViewById(R.id.snackbar_text)).getText().toString());

        // the next start shows the saved flag
        MainActivity next = open();
        assertFalse(next.totalUseSwitch.isChecked());
        // Power back on saves true but leaves call alerts off; they are not restored.
        next.totalUseSwitch.setChecked(true);
        assertTrue(saved(R.string.pref_power_key, false));
        assertFalse(saved(R.string.pref_call_mode_key, true));
    }

    @Test
    public void linksOpenTheStoreShareAndPrivacy() {
        MainActivity main = open();
        main.findViewById(R.id.rateus).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a store page by details id; the next click opens a developer page.
        assertTrue(rate.getDataString().contains("details?id="));

        main.findViewById(R.id.moreapps).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("developer?id="));

        main.findViewById(R.id.share).performClick();
        // Share wraps a plain-text send in a chooser.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        main.findViewById(R.id.privacy).performClick();
        // With a network, privacy opens a dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // Without an active network, privacy shows a toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.privacy).performClick();
        assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerIsRequestedOnlyWithANetwork() {
        // With a network the banner is shown, while the interstitial has not loaded yet.
        assertEquals(View.VISIBLE, open().findViewById(R.id.ad_view1).getVisibility());
        assertFalse(MainActivity.interstitialAd.isLoaded());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the banner is hidden.
        assertEquals(View.GONE, open().findViewById(R.id.ad_view1).getVisibility());
    }
}
