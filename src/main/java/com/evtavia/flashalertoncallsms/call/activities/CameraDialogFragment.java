/*
 * Builds the incoming-call flash settings screen. Two seek bars set the flash on and off
 * durations, and each move is saved at once in the "FlashOnCall" preferences as milliseconds. A
 * test button asks FlashUtils to start a blink-flash service in TEST mode. The fragment also
 * creates a static interstitial ad when its view is made, loads it, and loads a new one after each
 * close. Moving the off-time bar shows the ad if one is ready. The static ad helpers need
 * onCreateView to have assigned interstitialAd first.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;
import com.evtavia.flashalertoncallsms.call.Utils.TestMode;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;

public class CameraDialogFragment extends Fragment {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shared by every instance; each onCreateView replaces it with a new ad object.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Precondition: interstitialAd must already be assigned by onCreateView, because the check
     * below calls methods on it directly.
     */
    public static void loadInterstitialAd() {

        // Request a new ad only when none is loading or loaded.

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * When no ad is ready, the close hook runs straight away, so callers get the same follow-up
     * whether or not an ad was shown.
     */
    public static void showInterstitialOrLoad() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            onInterstitialClosed();
        }
    }

    /**
     * Empty hook, run both after an ad closes and when no ad was ready to show.
     */
    public static void onInterstitialClosed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.incomingcall_dialog, container, false);

        prefs = getActivity().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        final SeekBar onSeekBar = (SeekBar) v.findViewById(R.id.flash_on_time_seekbar);
        final SeekBar offSeekBar = (SeekBar) v.findViewById(R.id.flash_off_time_seekbar);
        TextView dialogSaveTxt = (TextView) v.findViewById(R.id.save_dialoug);
        Button dialogTest = (Button) v.findViewById(R.id.test_dialoug);
        final TextView flashontimetxtview = (TextView) v.findViewById(R.id.flash_on_time_ms);
        final TextView flashofftimetxtview = (TextView) v.findViewById(R.id.flash_off_time_num);

        // Both durations fall back to 200 ms when nothing has been saved yet.
        int onTime = prefs.getInt("mypref_on_time", 200);
        int offTime = prefs.getInt("mypref_off_time", 200);

        // The bars work in 100 ms steps and integer division drops the rest: a stored 250 gives
        // progress 2, but the label still reads "250 ms" until the bar moves. A stored 50 gives
        // progress 0.
        onSeekBar.setProgress(onTime / 100);
        offSeekBar.setProgress(offTime / 100);
        flashontimetxtview.setText(String.valueOf(onTime) + " ms");
        flashofftimetxtview.setText(String.valueOf(offTime) + " ms");

        onSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 stores a 50 ms floor instead of 0, and the return skips the general
                // path. If commit throws, the catch only logs it and control falls through, which
                // stores 100 * 0 = 0.
                if (progress < 1) {
                    try {
                        prefsEditor.putInt("mypref_on_time", 50);

                        // Commit the edits!
                        prefsEditor.commit();
                        flashontimetxtview.setText(String.valueOf(50) + " ms");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // One step is 100 ms, so progress 3 stores and shows 300 ms.
                int timeMs = 100 * progress;
                prefsEditor.putInt("mypref_on_time", timeMs);

                // Commit the edits!
                prefsEditor.commit();

                flashontimetxtview.setText(String.valueOf(timeMs) + " ms");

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
                    try {
                        prefsEditor.putInt("mypref_off_time", 50);

                        // Commit the edits!
                        prefsEditor.commit();
                        flashofftimetxtview.setText(String.valueOf(50) + " ms");
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                int timeMs = 100 * progress;
                prefsEditor.putInt("mypref_off_time", timeMs);

                // Commit the edits!
                prefsEditor.commit();

                flashofftimetxtview.setText(String.valueOf(timeMs) + " ms");
                // Only the off-time bar triggers the ad, on every change above 0. The listener is
                // attached after the initial setProgress calls, so loading the screen does not
                // trigger it.
                showInterstitialOrLoad();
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
                // The Camera2 start below is outside this if, so it runs on every version. Below
                // Marshmallow, both services are asked to start.
                if (FlashUtils.getInstance().isBelowMarshmallow()) {
                    FlashUtils.getInstance().startBlinkFlashService(TestMode.TEST.name(), getActivity(),
                            CameraBlinkFlashServices.class.getSimpleName());
                }
                FlashUtils.getInstance().startCamera2BlinkFlash(getActivity(), Camera2BlinkFlashService.class.getSimpleName(), TestMode.TEST.name());

            }
        });

        // A new ad object is made each time the view is created. It replaces the one in the static
        // field.
        interstitialAd = new InterstitialAd(getActivity());

        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));

        // After a close, the hook runs and then a fresh ad is requested, so one can be ready for
        // the next show.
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
