/*
 * Starts the launcher activity found through the package manager and grants every permission it
 * asks for until it asks for nothing new. It then follows the activity's first explicit started
 * intent, builds that screen too and prints its visible texts. Time passes only through the shadow
 * main looper, so the idle calls decide which posted work runs.
 */
package com.evtavia.flashalertoncallsms.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start here: plays the host's part (launcher, the system's permission dialog), then
 * prints the screen that shows and saves target/splash.png and target/main.png. Run it with
 * `mvn -B test -Dtest=LaunchExample`; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent keeps the example on whichever activity is declared as
        // the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Runs the main-looper work due within the first 300 ms, so the splash is drawn after its
        // early posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        save(splash, "target/splash.png");

        // The system's permission dialog: each request is granted and its result handed back.
        ShadowActivity.PermissionsRequest handled = null;
        ShadowActivity.PermissionsRequest request;
        // getLastRequestedPermission keeps returning the last request, so the loop ends when no
        // newer request appears after a result is handed back.
        while ((request = shadowOf(splash).getLastRequestedPermission()) != null && request != handled) {
            handled = request;
            System.out.println("Granting " + Arrays.toString(request.requestedPermissions));
            // Granting first makes later permission checks pass, as they would after the user
            // allows.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Two seconds of looper time let delayed navigation from the splash run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next;
        // Skips started intents that have no component, such as implicit ones; the loop has no
        // body.
        while ((next = shadowOf(splash).getNextStartedActivity()) != null && next.getComponent() == null) {
        }
        // Robolectric records started activities but does not create them, so the next screen is
        // built here.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + main.getClass().getSimpleName());
        save(main, "target/main.png");
        printTexts(main.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Only the view's own visibility is checked, so a visible text inside a hidden parent is
        // still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Exact measure specs at display size lay out the full screen; with the configured
        // qualifiers that is 720 by 1560 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
