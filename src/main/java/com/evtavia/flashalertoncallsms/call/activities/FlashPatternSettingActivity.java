/*
 * Runs a settings screen with two non-swiping tabs, for incoming calls and incoming messages, and
 * a test button that starts or stops a flash test by broadcasting FlashService actions. A click
 * disables the button. It is enabled again only when FlashService reports back through
 * FlashListener, whose runnables switch the label, colour and testing flag on the UI thread. The
 * listener is added in onResume and removed in onPause, and both send ACTION_OFF. A static
 * interstitial ad is created and loaded in onCreate, shown on message tests, and loaded again
 * after each close.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.BroadcastSender;
import com.evtavia.flashalertoncallsms.call.Utils.NoneSwipeViewPager;
import com.evtavia.flashalertoncallsms.call.flashlight.FlashService;

public class FlashPatternSettingActivity extends AppCompatActivity implements View.OnClickListener {

    private PatternPagerAdapter pagerAdapter;
    private NoneSwipeViewPager viewPager;
    private TabLayout tabLayout;
    private Button testButton;
    /**
     * True only between a reported flash start and a reported stop or off action; decides whether
     * a click stops a test or starts one.
     */
    private boolean testing;
    private FlashListener flashListener;

    /**
     * Static so the static helpers can reach it; each onCreate replaces it with a new instance.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Relies on interstitialAd being set; onCreate assigns it before the first call. A request is
     * made only when isLoading() and isLoaded() are both false.
     */
    public static void loadInterstitialAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Null-safe. When no ad is shown, onInterstitialClosed runs directly, so the same follow-up
     * happens either way.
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

    private class PatternPagerAdapter extends FragmentPagerAdapter {
        /**
         * Used only to resolve page titles.
         */
        final FlashPatternSettingActivity activity;

        public PatternPagerAdapter(FlashPatternSettingActivity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the call page and 1 the message page; any other position gets null.
            switch (position) {
                case 0 : return new CameraDialogFragment();
                case 1 : return new SmsDialogFragment();
            }

            return null;
        }

        @Override
        public int getCount() {
            // Must stay in step with the two positions handled in getItem() and getPageTitle().
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int strId = 0;

            // Same order as getItem, so each tab's title matches its page.
            switch (position) {
                case 0 : strId = R.string.main_incoming_call; break;
                case 1 : strId = R.string.main_incoming_msg; break;
            }

            return activity.getString(strId);
        }
    }

    private void setupTabLayout() {
        // Builds the tabs from the adapter's page titles, so it must run after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key is consumed here and never reaches the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Stays disabled until a FlashListener runnable enables it again, so repeated taps cannot
        // send several broadcasts.
        testButton.setEnabled(false);

        if (testing) {
            BroadcastSender.send(this.getApplicationContext(), FlashService.ACTION_OFF);
        } else {
            String action = null;

            // The selected tab chooses what to test; a message test also shows the ad, or calls
            // onInterstitialClosed when none is loaded.
            switch (tabLayout.getSelectedTabPosition()) {
                case 0 : action = FlashService.ACTION_RINGING; break;
                case 1 : action = FlashService.ACTION_MESSAGE;
                    showInterstitialOrLoad();
                    break;
            }

            BroadcastSender.send(this.getApplicationContext(), action);
        }
    }

    private class FlashListener implements FlashService.FlashStateListener {
        @Override
        public void onFlashStarted() {
            // A start reported while already testing changes nothing.
            if (!testing) {
                runOnUiThread(new StartTestRunnable());
            }
        }

        @Override
        public void onActionReceived(String action) {
            // An off action seen while testing restores the idle button at once, before any stop
            // report arrives.
            if (FlashService.ACTION_OFF.equals(action) && testing) {
                runOnUiThread(new RestoreTestRunnable());
            }
        }

        @Override
        public void onFlashStopped() {
            // A stop reported while idle is ignored, so the reset runs once per test.
            if (testing) {
                runOnUiThread(new ResetTestRunnable());
            }
        }

        class StartTestRunnable implements Runnable {
            @Override
            public void run() {
                testButton.setText(R.string.setting_test_off);
                testing = true;
                testButton.setEnabled(true);
                testButton.setBackgroundResource(R.drawable.round_rectang_bg_red);
            }
        }

        class ResetTestRunnable implements Runnable {
            @Override
            public void run() {
                testButton.setText(R.string.setting_test_on);
                testing = false;
                testButton.setEnabled(true);
                testButton.setBackgroundResource(R.drawable.round_rectang_bg);
            }
        }

        class RestoreTestRunnable implements Runnable {
            @Override
            public void run() {
                testButton.setText(R.string.setting_test_on);
                testing = false;
                testButton.setEnabled(true);
                testButton.setBackgroundResource(R.drawable.round_rectang_bg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_flash_pattern);

        pagerAdapter = new PatternPagerAdapter(this, getSupportFragmentManager());
        viewPager = (NoneSwipeViewPager) findViewById(R.id.viewPager);
        // A limit of 4 is more than the two pages, so both fragments stay created while switching
        // tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupTabLayout();

        testButton = (Button) findViewById(R.id.btnTest);
        testButton.setOnClickListener(this);

        flashListener = new FlashListener();

        interstitialAd = new InterstitialAd(FlashPatternSettingActivity.this);
        interstitialAd.setAdUnitId(FlashPatternSettingActivity.this.getString(R.string.ad_id_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                onInterstitialClosed();
                // Loads the next ad right after one closes, so a later message test can show it.
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sent before the listener is removed, so a running test is stopped while the screen is
        // hidden.
        BroadcastSender.send(getApplicationContext(), FlashService.ACTION_OFF);
        FlashService.removeListener(flashListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is added before ACTION_OFF is sent, so it is registered when the off action
        // is broadcast.
        FlashService.addListener(flashListener);
        BroadcastSender.send(getApplicationContext(), FlashService.ACTION_OFF);
    }
}
