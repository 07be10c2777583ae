/*
 * Runs the main settings screen of a flash-alert app: it reads each alert mode and option from
 * preferences, sets the matching switch and row colours, and writes every later change back.
 * onCreate builds MainViews, which looks up the views, then calls restoreSettings, which opens the
 * "FlashOnCall" preferences and attaches this activity as the listener for every row and switch,
 * then sets up the image loader, the banner ad and the shared interstitial ad. Taps go through
 * onClick to the call and SMS blink dialogs, the battery dialog, the time picker, the privacy page
 * or other activities. Switch changes go through onCheckedChanged, which saves them. onTimeSet
 * stores the chosen times in the keys that showTimePicker reads back, and several actions finish
 * by calling showInterstitialOrLoad.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.database.DatabaseHelper;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One instance handles row clicks, switch changes and time picker results, so onClick and
 * onCheckedChanged branch on the view id, and onTimeSet branches on isStartTime to tell which end
 * of the timer window the picker was opened for.
 */
public class MainActivity extends PermissionActivity implements View.OnClickListener, 
CompoundButton.OnCheckedChangeListener,TimePickerDialog.OnTimeSetListener{
    /**
     * Looked up in onCreate and hidden at the start of restoreSettings, so the main settings rows
     * are what shows.
     */
    FrameLayout fragmentFrame;
    /**
     * Built in onCreate right after setContentView and before restoreSettings, because
     * restoreSettings and every listener reach the views through this holder.
     */
    MainViews views;
    /**
     * onResume sets isRegistered from the accessibility check. When pendingNotificationCheck is
     * set, onResume opens the notification apps screen once that check passes, then clears the
     * flag.
     */
    boolean isRegistered,pendingNotificationCheck;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the options menu has been
     * built.
     */
    SwitchCompat totalUseSwitch;
    /**
     * Assigned in onCreate before loadBannerAd runs; loadBannerAd dereferences it without a check.
     */
    public AdView bannerAdView;
    /**
     * Static so that the static helpers below can reach it without an activity reference. Each
     * onCreate replaces it with a new ad bound to the activity being created.
     */
    public static InterstitialAd interstitialAd;
    
    private final int startupState = 0;
    private Camera camera = null;
    /**
     * Set by onClick just before showTimePicker. It picks which saved time the picker opens at and
     * which branch of onTimeSet stores the result.
     */
    private boolean isStartTime;
    /**
     * Last labels formatted by onTimeSet, in the same "h:mm a" form that is saved and shown in the
     * start and end rows.
     */
    private String timeFromText, timeToText;
    private SharedPreferences prefs;
    /**
     * Shared by the seek bar listeners, which commit after every put. onTimeSet swaps in a fresh
     * editor from prefs before writing the times.
     */
    private SharedPreferences.Editor prefEditor;
    private Handler handler = new Handler();
    /**
     * Returned by onCreateDialog, which one depending on useLockedDialog; onCreateDialog clears
     * both before answering any id other than 0.
     */
    private Dialog defaultDialog,lockedDialog;
    private DatabaseHelper databaseHelper;
    /**
     * These four flags are written only by onTimeSet, which sets pickerChanged on every pick and
     * sets endTimeSet when an end time is chosen.
     */
    private boolean flashStartPending = false;
    private boolean flashEndPending = false;
    private boolean pickerChanged = false;
    private boolean endTimeSet = false;
    /**
     * Chooses between lockedDialog and defaultDialog in onCreateDialog.
     */
    private boolean useLockedDialog;
    /**
     * When true, the next back press shows dialog 0 instead of finishing, and the flag is cleared
     * so a second back press finishes.
     */
    boolean showExitDialog = false;
    /**
     * A new WebView is created and assigned on each call to showPrivacyPolicy, so this holds only
     * the latest one.
     */
    private WebView privacyWebView;

    /**
     * Reads the notification apps status through FlashUtils with a default of true. If it is on,
     * NotificationsAppsActivity opens; otherwise an alert asks the user to enable notifications
     * first.
     */
    private void openNotificationApps() {

        if (FlashUtils.getInstance().getBoolean(getString(R.string.pref_notification_apps_status), true, getActivity())) {
            startActivity(new Intent(getActivity(), NotificationsAppsActivity.class));
        }
        else {
            // The alert's only button dismisses it; nothing is saved or started.
            FlashUtils.getInstance().showAlertDialog("Enable Notification First", getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Loads a new interstitial ad unless one is already loading or loaded.
     */
    public static void loadInterstitialAd() {
        // Skipping while a request is pending or an ad is ready prevents a second load from being
        // started on top of the first.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

        }
    }

    /**
     * Shows the interstitial only when one is ready. It does not start a load itself; loads come
     * from onCreate and from the ad listener's onAdClosed.
     */
    public static void showInterstitialOrLoad() {
        // restoreSettings runs in onCreate before the interstitial is created, so the field can
        // still be null here. In that case the call falls through to onInterstitialClosed.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {

            onInterstitialClosed();
        }
    }

    /**
     * The empty body runs on both paths, after an ad closes and when no ad was ready, so code
     * placed here follows every showInterstitialOrLoad call either way.
     */
    public static void onInterstitialClosed() {

    }

    /**
     * onCreate calls this only when isNetworkAvailable is true, and wraps the call in a try block
     * so a failure is logged instead of stopping start-up.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Reads each mode with its own default (normal, vibrate, SMS and call on; silent, screen-off
     * and timer off) and sets that row checked and bright or unchecked and grey. Listeners are
     * attached only after every setChecked call, so restoring states fires no onCheckedChanged:
     * nothing is written back and the screen-off dialog does not open. It ends with
     * initFirstTimeDefaults.
     */
    @SuppressLint("WrongConstant")
    private void restoreSettings() {

        // Hides the fragment container before the rest of the settings are drawn.
        fragmentFrame.setVisibility(View.GONE);
        // prefs and prefEditor are assigned only here, so the time picker and the call and SMS
        // dialogs depend on restoreSettings having run first.
        this.prefs = getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        this.prefEditor = this.prefs.edit();
        boolean isNotificationAppsActivated;

        isNotificationAppsActivated = FlashUtils.getInstance().getBoolean(getString(R.string.pref_notification_apps_status), false, getActivity());
        boolean checkNormalMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_normal_mode_key), true, getActivity());
        boolean checkVibrateMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_vibrate_key), true, getActivity());
        boolean checkSilentMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_silent_key), false, getActivity());
        boolean checkSmsMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_sms_key), true, getActivity());
        boolean checkCallMode = FlashUtils.getInstance().getBoolean(getString(R.string.pref_call_mode_key), true, getActivity());
        boolean checkAlertWhenScreenOff = FlashUtils.getInstance().getBoolean(getString(R.string.SCREEN_OFF_ON), false, getActivity());
        boolean timerSwitch = FlashUtils.getInstance().getBoolean(getString(R.string.pref_timer_switch_key), false, getActivity());
        // The battery threshold defaults to 15, shown as "15 %"; showBatteryDialog uses the same
        // key and default.
        views.batteryPercentText.setText(String.valueOf(FlashUtils.getInstance().getInt(getString(R.string.pref_battery_percent), 15, getActivity())) + " %");

        // With the timer on, only the switch is checked here and the labels keep the colours the
        // layout gives them. With it off, the labels are greyed and both time rows are disabled,
        // so a disabled row does not perform a click and cannot open the time picker.
        if (timerSwitch) {
            views.timerSwitch.setChecked(true);
        } else {
            views.startTimeInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.endTimeInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.startTimeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.endTimeText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.startTimeLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.endTimeLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.startTimingLayout.setEnabled(false);
            views.endTimingLayout.setEnabled(false);
            views.startTimerImage.setImageDrawable(null);
            views.endTimerImage.setImageDrawable(null);
            views.startTimerImage.setImageResource(R.drawable.starttimer_white);
            views.endTimerImage.setImageResource(R.drawable.end_timer_white);
        }
        // A normal mode that is on also asks for an interstitial here, as does silent mode below.
        if (checkNormalMode) {
            views.normalSwitch.setChecked(true);
            views.normalSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.normalText.setTextColor(getResources().getColor(R.color.white));
            views.normalImage.setImageDrawable(null);
            views.normalImage.setImageResource(R.drawable.normal_accent);
            showInterstitialOrLoad();
        } else {
            views.normalSwitch.setChecked(false);
            views.normalSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.normalImage.setImageDrawable(null);
            views.normalImage.setImageResource(R.drawable.normal_disable);
        }
        if (checkVibrateMode) {
            views.vibrateSwitch.setChecked(true);
            views.vibrateSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.vibrateText.setTextColor(getResources().getColor(R.color.white));
            views.vibrateImage.setImageDrawable(null);
            views.vibrateImage.setImageResource(R.drawable.vibrate_accent);
        } else {
            views.vibrateSwitch.setChecked(false);
            views.vibrateSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.vibrateText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.vibrateImage.setImageDrawable(null);
            views.vibrateImage.setImageResource(R.drawable.vibrate_white);
        }

        // Silent mode defaults to off, unlike normal and vibrate, which default to on.
        if (checkSilentMode) {
            views.silentSwitch.setChecked(true);
            views.silentSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.silentText.setTextColor(getResources().getColor(R.color.white));
            views.silentImage.setImageDrawable(null);
            views.silentImage.setImageResource(R.drawable.silent_accent);
            showInterstitialOrLoad();
        } else {
            views.silentSwitch.setChecked(false);
            views.silentSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.silentText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.silentImage.setImageDrawable(null);
            views.silentImage.setImageResource(R.drawable.silent_disable);
        }


        // Enabling smsSettingLayout is what lets a tap reach onClick and open showSmsDialog; with
        // SMS alerts off, the row stays disabled and greyed.
        if (checkSmsMode) {
            views.smsSwitch.setChecked(true);
            views.smsSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.smsSettingLayout.setEnabled(true);
            views.smsAlertsText.setTextColor(getResources().getColor(R.color.white));
            views.smsTapSettings.setTextColor(getResources().getColor(R.color.white));
            views.smsImage.setImageDrawable(null);
            views.smsImage.setImageResource(R.drawable.ic_email_black_24dp);

        } else {
            views.smsSwitch.setChecked(false);
            views.smsSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.smsSettingLayout.setEnabled(false);
            views.smsAlertsText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.smsTapSettings.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.smsImage.setImageDrawable(null);
            views.smsImage.setImageResource(R.drawable.ic_email__white24dp);
        }

        // Same pattern for call alerts: the enabled state of callSettingLayout controls whether a
        // tap opens showCallDialog.
        if (checkCallMode) {
            views.callAlertsSwitch.setChecked(true);
            views.callAlertsSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.callSettingLayout.setEnabled(true);
            views.callAlertsText.setTextColor(getResources().getColor(R.color.white));
            views.callTapSettings.setTextColor(getResources().getColor(R.color.white));
            views.callImage.setImageDrawable(null);
            views.callImage.setImageResource(R.drawable.ic_call_black_24dp);
        } else {
            views.callAlertsSwitch.setChecked(false);
            views.callAlertsSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.callSettingLayout.setEnabled(false);
            views.callAlertsText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.callTapSettings.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.callImage.setImageDrawable(null);
            views.callImage.setImageResource(R.drawable.ic_call_white_24dp);
        }

        // Only the colours and icon change here; the screen-off confirmation dialog belongs to
        // onCheckedChanged and does not run during restore.
        if (checkAlertWhenScreenOff) {
            views.screenOffSwitch.setChecked(true);
            views.screenOffSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.checkBox_text));
            views.screenOffText.setTextColor(getResources().getColor(R.color.white));
            views.screenOffImage.setImageDrawable(null);
            views.screenOffImage.setImageResource(R.drawable.ic_error_black_24dp);
        } else {
            views.screenOffSwitch.setChecked(false);
            views.screenOffSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
            views.screenOffText.setTextColor(getResources().getColor(R.color.text_disable_color));
            views.screenOffImage.setImageDrawable(null);
            views.screenOffImage.setImageResource(R.drawable.ic_error_white_24dp);
        }

        // Every row and the pattern button share this activity as the click listener; onClick
        // tells them apart by view id.
        views.flashTimingLayout.setOnClickListener(this);
        views.rateUsLayout.setOnClickListener(this);
        views.shareLayout.setOnClickListener(this);
        views.privacyLayout.setOnClickListener(this);
        views.moreAppsLayout.setOnClickListener(this);
        views.startTimingLayout.setOnClickListener(this);
        views.endTimingLayout.setOnClickListener(this);
        views.callSettingLayout.setOnClickListener(this);
        views.smsSettingLayout.setOnClickListener(this);
        views.batteryLayout.setOnClickListener(this);
        views.flashPatternLayout.setOnClickListener(this);
        views.flashPatternButton.setOnClickListener(this);

        // Attached after all the setChecked calls above, so from here on every check change,
        // including changes made by code, reaches onCheckedChanged.
        views.normalSwitch.setOnCheckedChangeListener(this);
        views.vibrateSwitch.setOnCheckedChangeListener(this);
        views.silentSwitch.setOnCheckedChangeListener(this);
        views.smsSwitch.setOnCheckedChangeListener(this);
        views.callAlertsSwitch.setOnCheckedChangeListener(this);
        views.timerSwitch.setOnCheckedChangeListener(this);
        views.screenOffSwitch.setOnCheckedChangeListener(this);
        // Both labels show an empty string until a time has been picked, because "" is the default
        // for the text keys that onTimeSet writes.
        views.startTimeText.setText(this.prefs.getString("TIME_FROM", ""));
        views.endTimeText.setText(this.prefs.getString("TIME_TO", ""));
        // Runs after the switches are drawn, so a first run only adds the power and first-time
        // keys and does not change what was just shown.
        initFirstTimeDefaults();
    }



    /**
     * Opens the picker at the saved time for whichever end isStartTime selects, defaulting to
     * 11:11. The start uses the keys "TIME_FROMhour" and "TIME_FROMminute" and the end uses
     * "TIME_TO_hours" and "TIME_TOminute", which are the keys onTimeSet writes, so the picker
     * reopens at the last choice.
     */
    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        int hourOfDayFrom = this.prefs.getInt("TIME_FROM" + "hour", 11);
        int minuteFrom = this.prefs.getInt("TIME_FROM" + "minute", 11);
        int hourOfDayTo = this.prefs.getInt("TIME_TO" + "_hours", 11);
        int minuteTo = this.prefs.getInt("TIME_TO" + "minute", 11);
        int targetHourOfDay, targetMinute;
        // For example, with isStartTime true and a saved start of 15:05, the picker opens at 3:05
        // PM in 12-hour mode.
        if (isStartTime)
        {
            targetHourOfDay = hourOfDayFrom;
            targetMinute = minuteFrom;
        }
        else
        {
            targetHourOfDay = hourOfDayTo;
            targetMinute = minuteTo;
        }
        // The false argument turns off 24-hour mode. The picked time comes back through onTimeSet
        // on this activity.
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, targetHourOfDay, targetMinute, false);
        tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only logs a message; nothing is saved and the shown times stay as
                // they were.
                Log.d("TimePicker", "Dialog was cancelled");
            }
        });
        tpd.setThemeDark(true);
        // The title tells the user which end of the window is being set.
        tpd.setTitle(getString(isStartTime? R.string.time_from: R.string.time_to));
        // Lets the hour and the minute be chosen in steps of one.
        tpd.setTimeInterval(1,1,5);
        tpd.setOkText(R.string.set_time);
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }
    /**
     * Edits the battery threshold. Every seek bar move is saved at once, so Save only closes the
     * dialog and asks for an interstitial, and Cancel closes it without undoing anything.
     */
    private void showBatteryDialog() {

        final TextView thresholdText;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.battery_dialoug,
                (ViewGroup) findViewById(R.id.sms_dialog_root_element));
        dialogView.setMinimumWidth(100);
        dialog.setView(dialogView);
        // The dialog is shown before its children are looked up, because an AlertDialog installs
        // its content view only on show, and findViewById before that finds nothing.
        dialog.show();


        SeekBar thresholdSeekBar = (SeekBar) dialog.findViewById(R.id.battery_threshdold_seekbar);
        TextView saveButton = (TextView) dialog.findViewById(R.id.save_battery_dialoug);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.batterycancel);
        thresholdText = (TextView) dialog.findViewById(R.id.battery_threshdold_txt);
        int batteryValue = FlashUtils.getInstance().getInt(getString(R.string.pref_battery_percent), 15, getActivity());
        thresholdText.setText(String.valueOf(batteryValue) + " %");
        // The progress equals the percentage, so a stored 15 puts the thumb at 15.
        thresholdSeekBar.setProgress(batteryValue);
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes through FlashUtils, updates the dialog label, and mirrors the value into
                // the main screen's battery row.
                FlashUtils.getInstance().putInt(getString(R.string.pref_battery_percent),progress, getActivity());
                thresholdText.setText(progress + " %");
                views.batteryPercentText.setText(String.valueOf(progress) + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with Save also asks for an interstitial; Cancel does not.
                dialog.dismiss();
                showInterstitialOrLoad();
            }
        });
    }
    /**
     * Edits the SMS blink timing. On and off times are stored in milliseconds and shown on seek
     * bars in steps of 100 ms; the flash count goes through FlashUtils instead of prefs. Each
     * change is committed as soon as the bar moves.
     */
    private void showSmsDialog()
    {
        //Initialises and get the prefrences
        final TextView onTimeSMSText,offTimeSMSText,flashTimesText;
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.incomingsms_dialog,
                (ViewGroup) findViewById(R.id.sms_dialog_root_element));
        dialogView.setMinimumWidth(100);
        dialog.setView(dialogView);
        dialog.show();

        SeekBar onTimeSeekBar = (SeekBar) dialog.findViewById(R.id.sms_on_time_seekbar);
        SeekBar offTimeSeekBar = (SeekBar) dialog.findViewById(R.id.sms_off_time_seekbar);
        SeekBar flashTimesSeekbar = (SeekBar) dialog.findViewById(R.id.flash_times_sms_seekbr);
        TextView saveButton = (TextView) dialog.findViewById(R.id.save_sms_dialoug);
        TextView testButton = (TextView) dialog.findViewById(R.id.test_sms_dialoug);
        flashTimesText = (TextView) dialog.findViewById(R.id.flashtimes_txtview);
        onTimeSMSText = (TextView) dialog.findViewById(R.id.on_time_sms_txtview);
        offTimeSMSText = (TextView) dialog.findViewById(R.id.off_time_sms_num);

        int SMSOnTime = this.prefs.getInt("mypref_sms_on_time", 200);
        int SMSOffTime = this.prefs.getInt("mypref_sms_off_time", 200);
        // Integer division maps milliseconds to bar steps, for example 200 ms gives progress 2 and
        // 250 ms also gives 2, while the label shows the exact stored value.
        onTimeSeekBar.setProgress(SMSOnTime / 100);
        offTimeSeekBar.setProgress(SMSOffTime / 100);
        onTimeSMSText.setText(String.valueOf(SMSOnTime) + " ms");
        offTimeSMSText.setText(String.valueOf(SMSOffTime) + " ms");

        // The count defaults to AppConfig's SMS blink count when nothing has been saved.
        int flashSmsTimes=FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key), AppConfig.getInstance().DEFAULT_SMS_BLINK_COUNT, getActivity());
        flashTimesSeekbar.setProgress(flashSmsTimes);
        flashTimesText.setText(flashSmsTimes + "Time(s)");

        onTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBarOnTime, int progressSMSOnTime, boolean fromUser)
            {
                // A bar at 0 stores 50 ms instead of 0, so the on time stays above zero; any other
                // progress p stores p × 100, for example 3 gives 300 ms.
                if (progressSMSOnTime < 1)
                {
                    MainActivity.this.prefEditor.putInt("mypref_sms_on_time", 50);
                    // commit writes the change right away, so the value is kept even if the dialog
                    // is later dismissed some other way.
                    MainActivity.this.prefEditor.commit();
                    onTimeSMSText.setText(String.valueOf(50) + " ms");
                }
                else
                {
                    MainActivity.this.prefEditor.putInt("mypref_sms_on_time", progressSMSOnTime *100);
                    MainActivity.this.prefEditor.commit();
                    onTimeSMSText.setText(String.valueOf(progressSMSOnTime * 100) + " ms");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

        });

        offTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBarOffTime, int progressSMSOffTime, boolean fromUser)
            {
                // Same mapping for the off time: 0 stores 50 ms, and p stores p × 100.
                if (progressSMSOffTime < 1)
                {
                    MainActivity.this.prefEditor.putInt("mypref_sms_off_time", 50);
                    MainActivity.this.prefEditor.commit();
                    offTimeSMSText.setText(String.valueOf(50) + " ms");
                }
                else
                {
                    MainActivity.this.prefEditor.putInt("mypref_sms_off_time", progressSMSOffTime * 100);
                    MainActivity.this.prefEditor.commit();
                    offTimeSMSText.setText(String.valueOf(progressSMSOffTime * 100) + " ms");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Save only closes the dialog, since every value has already been committed by the
                // listeners.
                dialog.dismiss();
            }
        });
        testButton.setOnClickListener(new View.OnClickListener()
        {
            // Below Marshmallow the legacy-camera service is started with the SMS test mode. On
            // newer systems the Camera2 service starts only if the camera and phone-state
            // permissions are held; otherwise the tap does nothing.
            public void onClick(View v)
            {
                // test sms alerts
                if (FlashUtils.getInstance().isBelowMarshmallow()) {
                    FlashUtils.getInstance().startBlinkFlashService(TestMode.SMS_TEST.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                } else if (MainActivity.this.hasPermissions(FlashUtils.getInstance().cameraPhoneStatePermissions)) {
                    FlashUtils.getInstance().startCamera2BlinkFlash(activity, Camera2BlinkFlashService.class.getSimpleName(), TestMode.SMS_TEST.name());

                }
            }
        });

        flashTimesSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                // Every move is saved as it is, including a count of 0, and the label reads, for
                // example, "3Time(s)".
                FlashUtils.getInstance().putInt(getString(R.string.flash_per_sms_key),progress, getActivity());
                flashTimesText.setText(progress + "Time(s)");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Edits the call blink timing with the same rules as the SMS dialog, using the keys
     * "mypref_on_time" and "mypref_off_time" and the plain test mode, with no flash count bar.
     */
    @SuppressLint("WrongConstant")
    private void showCallDialog()
    {
        //Initialises and get the prefrences
        final TextView flashOnTimeView,flashOffTimeView;
        //Creating and initialising the dialog object and inflating the incomingCall Dialogue into it
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.incomingcall_dialog,
                (ViewGroup) findViewById(R.id.your_dialog_root_element));
        dialogView.setMinimumWidth(100);
        dialog.setView(dialogView);
        // Shown before the lookups below for the same reason as in the other dialogs: the dialog's
        // views exist only once it is shown.
        dialog.show();

        //Initialising all the seekbars and textviews
        SeekBar onTimeSeekBar = (SeekBar) dialog.findViewById(R.id.flash_on_time_seekbar);
        SeekBar offTimeSeekBar = (SeekBar) dialog.findViewById(R.id.flash_off_time_seekbar);
        TextView saveButton = (TextView) dialog.findViewById(R.id.save_dialoug);
        TextView testButton = (TextView) dialog.findViewById(R.id.test_dialoug);
        flashOnTimeView = (TextView) dialog.findViewById(R.id.flash_on_time_ms);
        flashOffTimeView = (TextView) dialog.findViewById(R.id.flash_off_time_num);
        //Initialises the values for first run.
        int flashOnTime = this.prefs.getInt("mypref_on_time", 200);
        int flashOffTime = this.prefs.getInt("mypref_off_time", 200);
        // For example, a stored 200 ms puts each bar at 2, and the default 200 applies when
        // nothing has been saved yet.
        onTimeSeekBar.setProgress(flashOnTime / 100);
        offTimeSeekBar.setProgress(flashOffTime / 100);
        flashOnTimeView.setText(String.valueOf(flashOnTime) + " ms");
        flashOffTimeView.setText(String.valueOf(flashOffTime) + " ms");

        onTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 0 stores 50 ms, and any other progress p stores p × 100 ms, committed
                // at once.
                if (progress < 1)
                {
                    MainActivity.this.prefEditor.putInt("mypref_on_time", 50);
                    MainActivity.this.prefEditor.commit();
                    flashOnTimeView.setText(String.valueOf(50) + " ms");
                }
                else
                {
                    MainActivity.this.prefEditor.putInt("mypref_on_time", progress *100);
                    MainActivity.this.prefEditor.commit();
                    flashOnTimeView.setText(String.valueOf(progress * 100) + " ms");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        offTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBarOffTime, int progressOffTime, boolean fromUser)
            {
                // Same mapping for the off time, saved under "mypref_off_time".
                if (progressOffTime < 1)
                {
                    MainActivity.this.prefEditor.putInt("mypref_off_time", 50);
                    MainActivity.this.prefEditor.commit();
                    flashOffTimeView.setText(String.valueOf(50) + " ms");
                }
                else
                {
                    MainActivity.this.prefEditor.putInt("mypref_off_time", progressOffTime * 100);
                    MainActivity.this.prefEditor.commit();
                    flashOffTimeView.setText(String.valueOf(progressOffTime * 100) + " ms");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        testButton.setOnClickListener(new View.OnClickListener()
        {
            // Starts a test blink with TestMode.TEST through the legacy or Camera2 service, chosen
            // by Android version; on newer versions it runs only when the permissions are held.
            public void onClick(View v)
            {
                // test call alerts
                if (FlashUtils.getInstance().isBelowMarshmallow()) {
                    FlashUtils.getInstance().startBlinkFlashService(TestMode.TEST.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                } else if (MainActivity.this.hasPermissions(FlashUtils.getInstance().cameraPhoneStatePermissions)) {
                    FlashUtils.getInstance().startCamera2BlinkFlash(activity, Camera2BlinkFlashService.class.getSimpleName(), TestMode.TEST.name());

                }
            }
        });
    }

    /**
     * Builds a new WebView on each call, clears its cache, enables JavaScript and starts loading
     * the policy page, then shows it inside a cancelable dialog with a Close button. onClick calls
     * this only when the active network reports CONNECTED.
     */
    private void showPrivacyPolicy() {
        privacyWebView = new WebView(this);
        privacyWebView.clearCache(true);
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        // The activity is captured in a final local so the anonymous WebViewClient can use it for
        // the toast.
        final Activity activity = this;
        // A load error shows the WebView's description in a short toast. The dialog is still
        // shown.
        privacyWebView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressLint("WrongConstant")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Handle the error
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        // Loading starts before the dialog is built, so the page may already be arriving when the
        // dialog appears.
        privacyWebView.loadUrl("https://privacy.example/notes/privacy-policy");

        android.support.v7.app.AlertDialog privacyAlertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        // Cancelable, so back or an outside tap closes it as well as the Close button does.
        privacyAlertDialog.setCancelable(true);
        privacyAlertDialog.setView(privacyWebView);
        privacyAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        privacyAlertDialog.show();
    }

    /**
     * Stores a picked time for whichever end isStartTime selects: the "h:mm a" label under
     * "TIME_FROM" or "TIME_TO", plus the hour and the minute as ints for the picker to reopen at.
     * The seconds value from the picker is ignored.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
    {
        String minuteText;

        // Set on every pick, so in the checks below the outcome rests on endTimeSet alone.
        pickerChanged = true;
        //Convert to 12-hour text and save values according to "from" and "to" of time layouts
        if (isStartTime)
        {
            // The label is the "h:mm a" text the receivers compare, e.g. 15:05 → "3:05 PM" and
            // 12:30 → "12:30 PM"; the hour of the day is saved for the picker to reopen at.
            minuteText = (minute <10 ? "0" : "") + minute;
            timeFromText = new SimpleDateFormat("h:mm a").format(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTime());
            // A fresh editor is taken from prefs before the puts and then committed.
            this.prefEditor = this.prefs.edit();
            this.prefEditor.putString("TIME_FROM", timeFromText);
            this.prefEditor.putInt("TIME_FROMhour", hourOfDay);
            // Padding and parsing back give the same number, for example minute 5 becomes "05" and
            // then 5 again.
            this.prefEditor.putInt("TIME_FROMminute", Integer.parseInt(minuteText));
            this.prefEditor.commit();

            views.startTimeText.setText(timeFromText);
            if (pickerChanged && endTimeSet) {
                pickerChanged = false;
                endTimeSet = false;
                flashStartPending = false;
                flashEndPending = false;
            }
        }
        // A second if rather than else; isStartTime does not change inside this method, so only
        // one branch runs per pick.
        if (!isStartTime) {
            minuteText = (minute <10 ? "0" : "") + minute;
            timeToText = new SimpleDateFormat("h:mm a").format(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTime());

            this.prefEditor = this.prefs.edit();
            this.prefEditor.putString("TIME_TO", timeToText);
            // These key names match the ones showTimePicker reads for the end time.
            this.prefEditor.putInt("TIME_TO" + "_hours", hourOfDay);
            this.prefEditor.putInt("TIME_TO" + "minute", Integer.parseInt(minuteText));
            this.prefEditor.commit();
            views.endTimeText.setText(timeToText);
            // With pickerChanged already true, the check below runs on every end-time pick and
            // clears all four flags.
            endTimeSet = true;
            if (pickerChanged && endTimeSet) {
                pickerChanged = false;
                endTimeSet = false;
                flashStartPending = false;
                flashEndPending = false;
            }
        }

    }
    /**
     * Dialog 0 is built by onCreateDialog. After it has been shown once, showExitDialog is false
     * and the next back press finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (showExitDialog) {
            showDialog(0);
            showExitDialog = false;
        } else {

            finish();
        }
    }


    /**
     * Handles every mode switch. Each case sets the switch text colour, saves the new state
     * through FlashUtils, then brightens or greys the row from isChecked, which matches isOn.
     * Calls from code, such as the total-use switch or the screen-off Cancel, reach these cases
     * too and save false.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {

        switch (compoundButton.getId()) {
            case R.id.switch_silent:
                views.silentSwitch.setTextColor(!isOn? ContextCompat.getColor(getActivity(), R.color.textColorPrimary) : ContextCompat.getColor(getActivity(), R.color.checkBox_text));

                FlashUtils.getInstance().putBoolean(getString(R.string.pref_silent_key),isOn,getActivity());
                // isChecked already reflects the new state here, so it takes the same branch as
                // isOn.
                if (views.silentSwitch.isChecked()) {
                    views.silentText.setTextColor(getResources().getColor(R.color.white));
                    views.silentImage.setImageDrawable(null);
                    views.silentImage.setImageResource(R.drawable.silent_accent);
                } else {
                    views.silentText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.silentImage.setImageDrawable(null);
                    views.silentImage.setImageResource(R.drawable.silent_disable);
                }
                break;
            case R.id.switch_vibrate:
                views.vibrateSwitch.setTextColor( !isOn? ContextCompat.getColor(getActivity(), R.color.textColorPrimary) : ContextCompat.getColor(getActivity(), R.color.checkBox_text));

                FlashUtils.getInstance().putBoolean(getString(R.string.pref_vibrate_key),isOn,getActivity());
                if (views.vibrateSwitch.isChecked()) {
                    views.vibrateText.setTextColor(getResources().getColor(R.color.white));
                    views.vibrateImage.setImageDrawable(null);
                    views.vibrateImage.setImageResource(R.drawable.vibrate_accent);
                    // Turning vibrate on asks for an interstitial, as turning call alerts on does
                    // below; turning normal, silent or SMS on does not.
                    showInterstitialOrLoad();
                } else {
                    views.vibrateText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.vibrateImage.setImageDrawable(null);
                    views.vibrateImage.setImageResource(R.drawable.vibrate_white);
                }
                break;
            case R.id.switch_normal:
                views.normalSwitch.setTextColor( isOn ? ContextCompat.getColor(getActivity(), R.color.checkBox_text) : ContextCompat.getColor(getActivity(), R.color.textColorPrimary));

                FlashUtils.getInstance().putBoolean(getString(R.string.pref_normal_mode_key),isOn,getActivity());
                if (views.normalSwitch.isChecked()) {
                    views.normalText.setTextColor(getResources().getColor(R.color.white));
                    views.normalImage.setImageDrawable(null);
                    views.normalImage.setImageResource(R.drawable.normal_accent);
                } else {
                    views.normalText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.normalImage.setImageDrawable(null);
                    views.normalImage.setImageResource(R.drawable.normal_disable);
                }
                break;
            case R.id.switch_sms:
                views.smsSwitch.setTextColor(!isOn? ContextCompat.getColor(getActivity(), R.color.textColorPrimary) : ContextCompat.getColor(getActivity(), R.color.checkBox_text));
                FlashUtils.getInstance().putBoolean(getString(R.string.pref_sms_key),isOn,getActivity());

                if (views.smsSwitch.isChecked()) {
                    // Enabling or disabling the settings row controls whether a tap can open
                    // showSmsDialog.
                    views.smsSettingLayout.setEnabled(true);
                    views.smsAlertsText.setTextColor(getResources().getColor(R.color.white));
                    views.smsTapSettings.setTextColor(getResources().getColor(R.color.white));
                    views.smsImage.setImageDrawable(null);
                    views.smsImage.setImageResource(R.drawable.ic_email_black_24dp);

                } else {
                    views.smsSettingLayout.setEnabled(false);
                    views.smsAlertsText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.smsTapSettings.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.smsImage.setImageDrawable(null);
                    views.smsImage.setImageResource(R.drawable.ic_email__white24dp);
                }

                break;

            case R.id.call_alerts:
                views.callAlertsSwitch.setTextColor( !isOn? ContextCompat.getColor(getActivity(), R.color.textColorPrimary) : ContextCompat.getColor(getActivity(), R.color.checkBox_text));

                FlashUtils.getInstance().putBoolean(getString(R.string.pref_call_mode_key),isOn,getActivity());

                if (views.callAlertsSwitch.isChecked()) {
                    // The call settings row becomes tappable only while call alerts are on.
                    views.callSettingLayout.setEnabled(true);
                    views.callAlertsText.setTextColor(getResources().getColor(R.color.white));
                    views.callTapSettings.setTextColor(getResources().getColor(R.color.white));
                    views.callImage.setImageDrawable(null);
                    views.callImage.setImageResource(R.drawable.ic_call_black_24dp);
                    showInterstitialOrLoad();
                } else {
                    views.callSettingLayout.setEnabled(false);
                    views.callAlertsText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.callTapSettings.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.callImage.setImageDrawable(null);
                    views.callImage.setImageResource(R.drawable.ic_call_white_24dp);
                }
                break;

            case R.id.timerswitch:
                views.timerSwitch.setTextColor( !isOn ? ContextCompat.getColor(getActivity(), R.color.textColorPrimary):ContextCompat.getColor(getActivity(), R.color.checkBox_text));

                FlashUtils.getInstance().putBoolean(getString(R.string.pref_timer_switch_key),isOn,getActivity());
                // With the timer on, the time labels turn white and both time rows are enabled so
                // they open the picker; with it off, they are greyed and disabled, matching what
                // restoreSettings sets.
                if (views.timerSwitch.isChecked()) {
                    views.startTimeInfo.setTextColor(getResources().getColor(R.color.white));
                    views.startTimeText.setTextColor(getResources().getColor(R.color.white));
                    views.endTimeText.setTextColor(getResources().getColor(R.color.white));
                    views.endTimeInfo.setTextColor(getResources().getColor(R.color.white));
                    views.startTimeLabel.setTextColor(getResources().getColor(R.color.white));
                    views.endTimeLabel.setTextColor(getResources().getColor(R.color.white));
                    views.startTimingLayout.setEnabled(true);
                    views.endTimingLayout.setEnabled(true);
                    views.startTimerImage.setImageDrawable(null);
                    views.endTimerImage.setImageDrawable(null);
                    views.startTimerImage.setImageResource(R.drawable.starttimer_accent);
                    views.endTimerImage.setImageResource(R.drawable.end_timer_accent);
                } else {
                    views.startTimeInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.endTimeInfo.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.startTimeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.endTimeText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.startTimeLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.endTimeLabel.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.startTimingLayout.setEnabled(false);
                    views.endTimingLayout.setEnabled(false);
                    views.startTimerImage.setImageDrawable(null);
                    views.endTimerImage.setImageDrawable(null);
                    views.startTimerImage.setImageResource(R.drawable.starttimer_white);
                    views.endTimerImage.setImageResource(R.drawable.end_timer_white);
                }
                break;

            case R.id.switch_screen_off:
                if (isOn) {
                    views.screenOffText.setTextColor(getResources().getColor(R.color.white));
                    views.screenOffImage.setImageDrawable(null);
                    views.screenOffImage.setImageResource(R.drawable.ic_error_black_24dp);

                    // Turning screen-off alerts on does not save anything yet. The preference is
                    // written only from this dialog's buttons: Save keeps it on, and Cancel, like
                    // closing the dialog with back or an outside tap, turns the switch back off.
                    final AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // setChecked(false) re-enters this method with isOn false, so the else
                            // branch below saves false and greys the row.
                            views.screenOffSwitch.setChecked(false);
                        }
                    });
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.whenlocked_dialoug,
                            (ViewGroup) findViewById(R.id.locked_dialog_root_element));
                    dialogView.setMinimumWidth(100);
                    dialog.setView(dialogView);
                    dialog.show();

                    final TextView cancelButton = (TextView) dialog.findViewById(R.id.locked_cancel);
                    TextView saveButton = (TextView) dialog.findViewById(R.id.save_locked);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isOn is true on this path, so Save stores screen-off alerts as on
                            // and then asks for an interstitial.
                            FlashUtils.getInstance().putBoolean(getString(R.string.SCREEN_OFF_ON),isOn,getActivity());


                            dialog.dismiss();
                            showInterstitialOrLoad();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Stores true first, then setChecked(false) re-enters this method
                            // through the off branch, which overwrites the stored value with false
                            // and resets the row.
                            FlashUtils.getInstance().putBoolean(getString(R.string.SCREEN_OFF_ON),isOn,getActivity());
                            views.screenOffSwitch.setChecked(false);
                        }
                    });

                } else {
                    // Turning the switch off saves at once, with no dialog.
                    FlashUtils.getInstance().putBoolean(getString(R.string.SCREEN_OFF_ON),isOn,getActivity());

                    views.screenOffText.setTextColor(getResources().getColor(R.color.text_disable_color));
                    views.screenOffImage.setImageDrawable(null);
                    views.screenOffImage.setImageResource(R.drawable.ic_error_white_24dp);
                }
                break;
        }
    }

    /**
     * Dispatches a tap by view id. Most rows open a dialog or start an activity; the privacy row
     * checks the network first and returns straight out of the method.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.flashTimingSetting:
                startActivity(new Intent(this, TimeActivity.class));
                break;

            case R.id.notificationApps:
                openNotificationApps();
                break;

            case R.id.call_setting_layout:
                showCallDialog();
                break;

            case R.id.flashstartTimingSetting:
                // isStartTime must be set before showTimePicker, because the picker and the later
                // onTimeSet both read it.
                isStartTime = true;
                showTimePicker();
                break;
            case R.id.flashENDTimingSetting:
                isStartTime = false;
                showTimePicker();
                break;
            case R.id.rateus:
                // Opens the store listing with ACTION_VIEW in whatever app handles the link; the
                // catch block starts the same intent again.
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id=com.example.flashoncallsms")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/details?id=com.example.flashoncallsms")));
                }
                break;
            case R.id.battery_layout:
                // The battery row is always clickable; restoreSettings never disables it.
                showBatteryDialog();
                break;

            case R.id.moreapps:
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/developer?id=Example+Developer")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/apps/developer?id=Example+Developer")));
                }
                break;

            case R.id.flashpattren:
                startActivity(new Intent(this, FlashPatternSettingActivity.class));
                // The settings activity is started first and an interstitial is requested right
                // after it.
                showInterstitialOrLoad();
                break;

            case R.id.flashpattren_on_off_button:
                startActivity(new Intent(this, FlashActivity.class));
                break;
          
            case R.id.sms_setting_layout:
                showSmsDialog();
                break;

            case R.id.share: {
                Intent sendIntent = new Intent();
                // Sends a plain-text share message through the system chooser titled "Share Link
                // via".
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Please download Flash Alert On Call SMS  \n: https://play.google.com/store/apps/details?id=com.example.flashoncallsms" );
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share Link via"));
                break;
            }
            case R.id.privacy: {
                // No active network shows a toast, a CONNECTED network opens the policy, and any
                // other state, such as connecting, returns silently.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                if (activeNetworkInfo == null) {
                    Toast.makeText(activity, "No network connection available", Toast.LENGTH_SHORT).show();
                    return;
                } else if (activeNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    showPrivacyPolicy();
                    return;
                } else {
                    return;
                }
            }

            case R.id.start:
                // checkAccessibilityService comes from PermissionActivity; after it, the tap also
                // asks for an interstitial.
                checkAccessibilityService();
                showInterstitialOrLoad();

                break;
        }
    }

    /**
     * The order matters: the layout, then MainViews, then restoreSettings, then the image loader,
     * the banner and finally the interstitial. As a result, calls to showInterstitialOrLoad made
     * while settings are restored find no ad yet.
     */
    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        // MainViews looks up every view in its constructor, so it has to follow setContentView.
        views = new MainViews();

        // The notification apps row gets its listener here, not in restoreSettings with the other
        // rows.
        views.notificationAppsLayout.setOnClickListener(this);
        fragmentFrame = (FrameLayout) findViewById(R.id.fragment_frame);
        restoreSettings();

        // Settings for the image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        // Memory cache uses weak references within 13% of available memory; the disk cache holds
        // up to 100 × 1024 × 1024 = 104,857,600 bytes and 100 files; three loader threads run at
        // priority 3 and debug logs are written.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                .threadPoolSize(3)
                .threadPriority(3)
                .diskCacheSize(100 * 1024 * 1024)
                .diskCacheExtraOptions(480, 800, null)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();
        // ImageLoader is a process-wide singleton, and this call sets it up with the configuration
        // built above.
        ImageLoader.getInstance().init(config);
        databaseHelper = new DatabaseHelper(this);

        // The other-apps section is hidden on API level 14 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            views.otherAppsLayout.setVisibility(View.GONE);
        }
        bannerAdView = findViewById(R.id.ad_view1);
        // If there is no connected or connecting network, the banner is hidden instead of loaded.
        if (isNetworkAvailable()){
            try{
                loadBannerAd();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            bannerAdView.setVisibility(View.GONE);
        }
        // The ad object is created after restoreSettings. showInterstitialOrLoad tolerates the
        // null that restoreSettings can see, but loadInterstitialAd does not, so every call to
        // it must stay below this line.
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from string resources.
        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        // Each time this callback runs, loadInterstitialAd is asked for another ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onInterstitialClosed();
                loadInterstitialAd();
            }
        });

        // The first load is requested here; later ones follow each close through the listener
        // above.
        loadInterstitialAd();
    }

    /**
     * Called through showDialog(0) from onBackPressed. Any id other than 0 clears both stored
     * dialogs first, so null is returned.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected Dialog onCreateDialog(int id)
    {
        if (id != 0)
        {
            this.lockedDialog = null;
            this.defaultDialog = null;
        }
        if (this.useLockedDialog) {
            return this.lockedDialog;
        }
        return this.defaultDialog;
        
    }

    /**
     * Inflates the menu and finds the total-use switch inside its action view, checked from the
     * power key with a default of true. The state is set before the listener is attached, so
     * restoring it saves nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        totalUseSwitch = (SwitchCompat)
                menu.findItem(R.id.use_total).getActionView().findViewById(R.id.cb_totally_use);
        totalUseSwitch.setChecked(FlashUtils.getInstance().getBoolean(getString(R.string.pref_power_key), true, getActivity()));
        totalUseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning it on only restores the power key; the mode switches stay as they are.
                if (totalUseSwitch.isChecked()) {
                    FlashUtils.getInstance().putBoolean(getString(R.string.pref_power_key),true,getActivity());
                    FlashUtils.getInstance().showSnackbar(buttonView,getActivity(),"All flashes are enabled ",Color.GREEN);

                } else {
                    // Each setChecked(false) on a switch that was on fires onCheckedChanged, which
                    // saves false for that mode and greys its row; a switch that is already off
                    // fires nothing.
                    views.callAlertsSwitch.setChecked(false);
                    views.smsSwitch.setChecked(false);
                    views.normalSwitch.setChecked(false);
                    views.vibrateSwitch.setChecked(false);
                    views.silentSwitch.setChecked(false);
                    views.screenOffSwitch.setChecked(false);
                    FlashUtils.getInstance().putBoolean(getString(R.string.pref_power_key),false,getActivity());
                    FlashUtils.getInstance().showSnackbar(buttonView,getActivity(),"All flashes are disabled ",Color.RED);

                }
            }
        });
        // Returning true makes the menu visible.
        return true;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // packageName and accessibilityServiceName come from PermissionActivity and are joined
        // with "/" into the service id that is checked.
        isRegistered = FlashUtils.getInstance().isAccessibilityServiceEnabled(getActivity(),packageName+"/"+accessibilityServiceName);
        if(isRegistered){
            if(pendingNotificationCheck){
                openNotificationApps();
            }
            // Cleared only after a passing check, so a pending request waits through later resumes
            // until the service is enabled.
            pendingNotificationCheck = false;
        }
    }

    /**
     * Connecting counts as available here, unlike the privacy row, which needs CONNECTED. A null
     * active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * The first-time key defaults to false, so the first call sets the power key to true and marks
     * the first run done; later calls find true and change nothing.
     */
    public void initFirstTimeDefaults() {
        if (FlashUtils.getInstance().getBoolean(getString(R.string.pref_first_time_key),false,getActivity())){
            //not first time run
            //do nothing
        } else {
            //if first time run define pref defaults
            FlashUtils.getInstance().putBoolean(getString(R.string.pref_power_key),true,getActivity());
            FlashUtils.getInstance().putBoolean(getString(R.string.pref_first_time_key),true,getActivity());
        }
    }

    /**
     * Holds every view the screen uses, each looked up once from the main layout when the holder
     * is built; the outer activity's content view must already be set at that point.
     */
    class MainViews
    {
        public MainViews()
        {
            //Textviews
            this.batteryPercentText = MainActivity.this.findViewById(R.id.batteryPercentCount);
            this.smsAlertsText = MainActivity.this.findViewById(R.id.sms_alerts_text);
            this.callAlertsText = MainActivity.this.findViewById(R.id.call_alerts_text);
            this.callTapSettings = MainActivity.this.findViewById(R.id.calltapsettings);
            this.smsTapSettings = MainActivity.this.findViewById(R.id.smstapsettings);
            this.normalText = MainActivity.this.findViewById(R.id.normal_txt);
            this.vibrateText = MainActivity.this.findViewById(R.id.vibrate_txt);
            this.silentText = MainActivity.this.findViewById(R.id.silent_txt);
            this.startTimeText = MainActivity.this.findViewById(R.id.starttimetextview);
            this.endTimeText = MainActivity.this.findViewById(R.id.endtimetextview);
            this.screenOffText = MainActivity.this.findViewById(R.id.alert_when_screen_off);
            this.endTimeInfo = MainActivity.this.findViewById(R.id.tvInfoendtime);
            this.endTimeLabel = MainActivity.this.findViewById(R.id.endtime_txt);
            this.startTimeLabel = MainActivity.this.findViewById(R.id.starttime_txt);
            this.startTimeInfo = MainActivity.this.findViewById(R.id.tvInfostarttime);
            
            //Imageviews
            this.smsImage = MainActivity.this.findViewById(R.id.imageView_sms);
            this.callImage = MainActivity.this.findViewById(R.id.imageView_call);
            this.normalImage = MainActivity.this.findViewById(R.id.normal_image);
            this.vibrateImage = MainActivity.this.findViewById(R.id.vibrate_image);
            this.silentImage = MainActivity.this.findViewById(R.id.silent_image);
            this.screenOffImage = MainActivity.this.findViewById(R.id.image_when_screen_off);
            this.startTimerImage = MainActivity.this.findViewById(R.id.starttimer_img);
            this.endTimerImage = MainActivity.this.findViewById(R.id.endtimer_img);
            
            //LinearLayout
            this.flashTimingLayout = MainActivity.this.findViewById(R.id.flashTimingSetting);
            this.startTimingLayout = MainActivity.this.findViewById(R.id.flashstartTimingSetting);
            this.endTimingLayout = MainActivity.this.findViewById(R.id.flashENDTimingSetting);
            this.callSettingLayout = MainActivity.this.findViewById(R.id.call_setting_layout);
            this.smsSettingLayout = MainActivity.this.findViewById(R.id.sms_setting_layout);
            this.batteryLayout = MainActivity.this.findViewById(R.id.battery_layout);
            this.notificationAppsLayout = MainActivity.this.findViewById(R.id.notificationApps);
            this.flashPatternLayout = MainActivity.this.findViewById(R.id.flashpattren);
            this.moreAppsLayout = MainActivity.this.findViewById(R.id.moreapps);
            this.rateUsLayout = MainActivity.this.findViewById(R.id.rateus);
            this.shareLayout = MainActivity.this.findViewById(R.id.share);
            this.privacyLayout = MainActivity.this.findViewById(R.id.privacy);
            this.otherAppsLayout = MainActivity.this.findViewById(R.id.otherapps_layout);
            
            //Switches
            this.normalSwitch = MainActivity.this.findViewById(R.id.switch_normal);
            this.vibrateSwitch = MainActivity.this.findViewById(R.id.switch_vibrate);
            this.silentSwitch = MainActivity.this.findViewById(R.id.switch_silent);
            this.smsSwitch = MainActivity.this.findViewById(R.id.switch_sms);
            this.flashPatternButton = MainActivity.this.findViewById(R.id.flashpattren_on_off_button);
            this.callAlertsSwitch = MainActivity.this.findViewById(R.id.call_alerts);
            this.timerSwitch = MainActivity.this.findViewById(R.id.timerswitch);
            this.screenOffSwitch = MainActivity.this.findViewById(R.id.switch_screen_off);
            flashOnSeekBar = MainActivity.this.findViewById(R.id.flash_on_time_seekbar);
            flashOffSeekBar = MainActivity.this.findViewById(R.id.flash_off_time_seekbar);

            
        }
        
        /**
         * Shows the battery threshold as "N %"; both restoreSettings and the battery seek bar
         * write it.
         */
        private TextView batteryPercentText;
        private TextView
                smsAlertsText,
                callAlertsText,
                callTapSettings,
                smsTapSettings,
                normalText,
                vibrateText,
                silentText,
                startTimeText,
                endTimeText,
                screenOffText,
                endTimeLabel,
                endTimeInfo,
                startTimeLabel,
                startTimeInfo;
        private ImageView
                smsImage,
                callImage,
                normalImage,
                vibrateImage,
                silentImage,
                screenOffImage,
                startTimerImage,
                endTimerImage;
        
        /**
         * Clickable rows whose clicks go to the outer onClick; the time, call and SMS rows are
         * also enabled or disabled to follow their switches.
         */
        private LinearLayout
                flashTimingLayout,
                startTimingLayout,
                endTimingLayout,
                callSettingLayout,
                smsSettingLayout,
                batteryLayout,
                notificationAppsLayout,
                flashPatternLayout,
                moreAppsLayout,
                rateUsLayout,
                shareLayout,
                privacyLayout,
                otherAppsLayout;
        /**
         * Each of these has a case in onCheckedChanged that saves its state.
         */
        private SwitchCompat
                normalSwitch,
                vibrateSwitch,
                silentSwitch,
                smsSwitch,
                callAlertsSwitch,
                timerSwitch,
                screenOffSwitch;
        /**
         * A layout, not a switch; its click starts FlashActivity.
         */
        private LinearLayout flashPatternButton;
        private SeekBar flashOnSeekBar,flashOffSeekBar;

    }
}
