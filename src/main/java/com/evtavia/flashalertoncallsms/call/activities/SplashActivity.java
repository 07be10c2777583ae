/*
 * Opens MainActivity and closes the splash screen by one of two paths: a runnable posted on the
 * handler with a delay, or the onPermissionsGranted override, which launches at once. onCreate
 * picks the path: below Marshmallow, or with the permissions already held, it queues the delayed
 * launch; otherwise it calls checkPermissions, anchored on the coordinator layout. The loading
 * indicator stays visible from onCreate until either path hides it just before finish. A back
 * press removes the queued runnable, so leaving early does not open MainActivity a second later.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;

/**
 * Splash screen shown at launch. It moves on to MainActivity either after a short delay
 * or as soon as the permissions are granted.
 */
public class SplashActivity extends PermissionActivity {

    /**
     * Milliseconds passed to postDelayed, so the queued launch fires one second after onCreate.
     */
    private int splashDelay = 1000;
    /**
     * Created on the main thread in onCreate with the no-argument constructor, so the posted
     * runnable runs on that thread's looper.
     */
    Handler handler;
    /**
     * Stays null when the permission request path is taken, which onBackPressed checks before
     * removing it.
     */
    Runnable launchRunnable;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onPermissionsGranted() {
        // Unlike the queued path, this launch has no splashDelay and starts MainActivity straight
        // away.
        super.onPermissionsGranted();
        try {
            startActivity(new Intent(this, MainActivity.class));
        }
        catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Every exception from startActivity is caught above, so the indicator is hidden and the
        // screen finishes even when the launch fails.
        hideLoadingIndicator();
        finish();
    }

    /**
     * Queues the launch of the next screen after splashDelay. The runnable is kept in a field so
     * onBackPressed can remove it. handler must already exist, so onCreate creates it first.
     */
    void queueMainScreenLaunch() {
        launchRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                hideLoadingIndicator();
                finish();
            }
        };
        // Nothing runs now; after splashDelay the runnable starts MainActivity, hides the
        // indicator and finishes.
        handler.postDelayed(launchRunnable, splashDelay);
    }


    @Override
    public void onBackPressed() {

        // When no launch was queued there is nothing to remove, but finish below still closes the
        // screen.
        if (launchRunnable != null) {
            try {
                handler.removeCallbacks(launchRunnable);
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        // On this path the splash closes without MainActivity being started.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        // Kept for checkPermissions below, which receives it as its view argument.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Created before either branch below can call queueMainScreenLaunch.
        handler = new Handler();
        FlashUtils.getInstance().initPrefs(getActivity());

        // The indicator shows until the next screen opens, when hideLoadingIndicator hides it.
        showLoadingIndicator();

        // No runtime permission check on this branch: the delayed launch is queued directly.
        if (FlashUtils.getInstance().isBelowMarshmallow()) {
            try {
                queueMainScreenLaunch();
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {
            try {
                // With permissions already held this takes the same delayed path; otherwise
                // checkPermissions runs, the handler stays empty, and the launch is left to
                // onPermissionsGranted.
                if (hasRequiredPermissions()) {

                    queueMainScreenLaunch();
                }
                else {
                    checkPermissions(coordinatorLayout);
                }
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * The indicator view is looked up by id on each call, so the show and hide calls act on the
     * same view from any of the callers.
     */
    @SuppressLint("WrongConstant")
    void showLoadingIndicator() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);

    }

    @SuppressLint("WrongConstant")
    void hideLoadingIndicator() {
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);

    }
}
