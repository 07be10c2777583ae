/*
 * Builds the SMS flash settings screen. Two bars save the on and off durations under the SMS keys
 * in "FlashOnCall". A third bar saves the number of flashes per SMS through FlashUtils, under the
 * flash_per_sms_key string. The test button starts the service that suits the Android version in
 * SMS_TEST mode, then tries to show an interstitial. The view also loads a banner into ad_view.
 * Like the call screen, it keeps a static interstitial that each view creation replaces and that
 * reloads after each close.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.AppConfig;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;

public class SmsDialogFragment extends Fragment {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Assigned in onCreateView; loadBannerAd needs it set first.
     */
    public AdView adView;
    /**
     * Shared by all instances; replaced each time onCreateView runs.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Precondition: interstitialAd must already be assigned by onCreateView.
     */
    public static void loadInterstitialAd() {

        // Request a new ad only when none is loading or loaded.

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Falls back to the close hook when no ad is ready, so the test button's follow-up runs either
     * way.
     */
    public static void showInterstitialOrLoad() {

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            onInterstitialClosed();
        }

    }

    public static void onInterstitialClosed() {
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.incomingsms_dialog, container, false);
        prefs = getActivity().getSharedPreferences("FlashOnCall",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        final SeekBar onSeekBar = (SeekBar) v.findViewById(R.id.sms_on_time_seekbar);
        final SeekBar offSeekBar = (SeekBar) v.findViewById(R.id.sms_off_time_seekbar);
        final SeekBar flashTimesSeekBar = (SeekBar) v.findViewById(R.id.flash_times_sms_seekbr);
        TextView dialogSaveTxt = (TextView) v.findViewById(R.id.save_sms_dialoug);
        Button dialogTest = (Button) v.findViewById(R.id.test_sms_dialoug);
        final TextView flashTimesText = (TextView) v.findViewById(R.id.flashtimes_txtview);
        final TextView flashontimetxtview = (TextView) v.findViewById(R.id.on_time_sms_txtview);
        final TextView flashofftimetxtview = (TextView) v.findViewById(R.id.off_time_sms_num);

        // Both durations default to 200 ms when unset.
        int onTime = prefs.getInt("mypref_sms_on_time", 200);
        int offTime = prefs.getInt("mypref_sms_off_time", 200);

        // The bars work in 100 ms steps; a saved 50 ms floor maps back to progress 0 while the
        // label shows "50 ms".
        onSeekBar.setProgress(onTime / 100);
        offSeekBar.setProgress(offTime / 100);
        flashontimetxtview.setText(String.valueOf(onTime) + " ms");
        flashofftimetxtview.setText(String.valueOf(offTime) + " ms");

        // AppConfig.flasherCount is the default when no count is stored. Progress equals the count
        // directly, with no scaling.
        int flashTimes = FlashUtils.getInstance().getInt(getString(R.string.flash_per_sms_key),
                AppConfig.getInstance().flasherCount, getActivity());
        flashTimesSeekBar.setProgress(flashTimes);
        // The number and text are joined with no space, giving for example "3Time(s)".
        flashTimesText.setText(flashTimes + "Time(s)");

        onSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 saves a 50 ms floor. The if/else keeps the general path from also
                // running.
                if (progress < 1) {
                    prefsEditor.putInt("mypref_sms_on_time", 50);
                    // Commit the edits!
                    prefsEditor.commit();

                    flashontimetxtview.setText(String.valueOf(50) + " ms");
                } else {
                    // For example, progress 4 stores and shows 400 ms.
                    int timeMs = 100 * progress;
                    prefsEditor.putInt("mypref_sms_on_time", timeMs);
                    // Commit the edits!
                    prefsEditor.commit();

                    flashontimetxtview.setText(String.valueOf(timeMs) + " ms");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        offSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                if (progress < 1) {

                    prefsEditor.putInt("mypref_sms_off_time", 50);
                    // Commit the edits!
                    prefsEditor.commit();

                    flashofftimetxtview.setText(String.valueOf(50) + " ms");

                } else {
                    int timeMs = 100 * progress;
                    prefsEditor.putInt("mypref_sms_off_time", timeMs);
                    // Commit the edits!
                    prefsEditor.commit();

                    flashofftimetxtview.setText(String.valueOf(timeMs) + " ms");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Values are committed as each bar moves; this click handler has no body.
        dialogSaveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        dialogTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-Marshmallow devices start the older service, later ones the Camera2 service,
                // both in SMS_TEST mode.
                if (FlashUtils.getInstance().isBelowMarshmallow()) {
                    // The older service gets the application context, while the Camera2 path below
                    // gets the fragment's context.
                    FlashUtils.getInstance().startBlinkFlashService(TestMode.SMS_TEST.name(), getContext().getApplicationContext(),
                            CameraBlinkFlashServices.class.getSimpleName());
                } else {
                    FlashUtils.getInstance().startCamera2BlinkFlash(getContext(), Camera2BlinkFlashService.class.getSimpleName(), TestMode.SMS_TEST.name());
                }
                // Runs after either service start. It shows the ad if one is loaded, or else runs
                // the close hook.
                showInterstitialOrLoad();

            }
        });

        flashTimesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Every change is written as is, so progress 0 stores 0 flashes; unlike the
                // duration bars, there is no floor here.
                FlashUtils.getInstance().putInt(getContext().getString(R.string.flash_per_sms_key),
                        progress, getActivity());
                flashTimesText.setText(progress + "Time(s)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The banner load is wrapped so that a failure is only logged and the interstitial setup
        // below still runs.
        adView = (AdView) v.findViewById(R.id.ad_view);
        try {
            loadBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new ad replaces the static one on each view creation.
        interstitialAd = new InterstitialAd(getActivity());

        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));

        // After a close, a new ad is requested so the next test can show one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onInterstitialClosed();
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
        return v;
    }

}
