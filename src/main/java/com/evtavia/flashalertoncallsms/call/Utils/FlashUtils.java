/*
 * Holds shared helpers in one eagerly created instance reached through getInstance: runtime
 * permission checks, starting and stopping the two blink-flash services, dialogs and a snackbar,
 * an accessibility-enablement check, and reads and writes of one SharedPreferences file. The
 * preference methods share the prefs field. The first call given a Context fills it and later
 * calls reuse it, so the file named by R.string.app_pref_name stays cached for the life of the
 * process unless initPrefs reassigns it. Each start or stop helper first asks isServiceRunning
 * with a simple class name and sends an Intent only when that answer calls for one, so repeated
 * calls do not stack starts or stops.
 */
package com.evtavia.flashalertoncallsms.call.Utils;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.services.Camera2BlinkFlashService;
import com.evtavia.flashalertoncallsms.call.services.CameraBlinkFlashServices;

import java.util.List;

public class FlashUtils {

    /**
     * Created when the class loads. The private constructor keeps this the only instance, so prefs
     * and editor are shared by every caller.
     */
    private static FlashUtils instance = new FlashUtils();
    /**
     * Filled lazily by the first preference call, or replaced by initPrefs. Each reader and writer
     * below tests it for null before use.
     */
    SharedPreferences prefs;
    /**
     * Overwritten with a fresh editor by each put call and not read anywhere else in this class.
     */
    SharedPreferences.Editor editor;
    private FlashUtils() {
    }

    public static FlashUtils getInstance() {
        return instance;
    }

    /**
     * Permission sets for the three feature paths: camera alone, camera plus SMS receipt, and
     * camera plus phone state. Pass one of them to hasPermissions.
     */
    public final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    public final String[] cameraSmsPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS};
    public final String[] cameraPhoneStatePermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    /**
     * Returns false at the first permission that is not granted, and true only when every entry is
     * granted. An empty array gives true.
     */
    public boolean hasPermissions(String[] permissions, Context context) {
        for (String path : permissions) {
            if (ContextCompat.checkSelfPermission(context, path) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runtime permissions start at API 23 (M). MyAccessibilityService uses this check to choose
     * between the older camera service and the Camera2 one.
     */
    public boolean isBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    @SuppressLint("WrongConstant")
    public boolean isServiceRunning(Context context, String serviceClassName) {
        boolean running = false;
        try {
            // Builds the full class name from the package name, then ".services.", then the simple
            // name given. For example, Camera2BlinkFlashService becomes the package name followed
            // by .services.Camera2BlinkFlashService, and that string is compared with each running
            // service's class name.
            serviceClassName = context.getPackageName() + ".services." + serviceClassName;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for as many entries as the system will return, so the count
            // limit cuts off no match.
            List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : rs) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    running = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and leaves the result false, which the start helpers treat as
            // not running.
            e.printStackTrace();
        }
        return running;

    }

    /**
     * The check uses serviceClassName, but the Intent always targets CameraBlinkFlashServices.
     * Callers must pass that class's simple name for the check to concern the service being
     * started. The type string travels as an extra under the key R.string.feature_type.
     */
    public void startBlinkFlashService(String type, Context context, String serviceClassName) {
        if (!FlashUtils.getInstance().isServiceRunning(context, serviceClassName)) {
            Intent mIntent = new Intent(context, CameraBlinkFlashServices.class);
            mIntent.putExtra(context.getString(R.string.feature_type), type);
            context.startService(mIntent);
        }
    }

    /**
     * Sends a stop only when isServiceRunning reports the named service. If the check fails or
     * finds nothing, no stop is sent.
     */
    public void stopBlinkFlashService(Context context, String serviceClassName) {
        if (FlashUtils.getInstance().isServiceRunning(context, serviceClassName)) {
            Intent mIntent = new Intent(context, CameraBlinkFlashServices.class);
            context.stopService(mIntent);
        }
    }


    /**
     * Follows the same check-then-start pattern as startBlinkFlashService, but targets
     * Camera2BlinkFlashService and takes the type argument last.
     */
    public void startCamera2BlinkFlash(Context context, String serviceClassName, String type) {
        if (!FlashUtils.getInstance().isServiceRunning(context, serviceClassName)) {
            Intent mIntent = new Intent(context, Camera2BlinkFlashService.class);
            mIntent.putExtra(context.getString(R.string.feature_type), type);
            context.startService(mIntent);
        }
    }

    public void stopCamera2BlinkFlash(Context context, String serviceClassName) {
        if (FlashUtils.getInstance().isServiceRunning(context, serviceClassName)) {
            Intent mIntent = new Intent(context, Camera2BlinkFlashService.class);
            context.stopService(mIntent);
        }
    }

    /**
     * The dialog is not cancelable, so the only way out is the positive button, which runs the
     * caller's onClickListener. Any error while building or showing the dialog is printed and
     * swallowed.
     */
    @SuppressLint("ResourceType")
    public void showAlertDialog(String message, Activity context, DialogInterface.OnClickListener onClickListener) {
        try {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(context.getString(android.R.string.yes), onClickListener);
            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the custom accessibility layout into a platform AlertDialog. The save button
     * dismisses the dialog and opens the system accessibility settings, and cancel only dismisses
     * it.
     */
    public void showAccessibilityDialog(String msg, String title, final Activity activity) {
        try {
            final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
            LayoutInflater factory = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final View view = factory.inflate(R.layout.accessibily_dialoug, (ViewGroup)
                    activity.findViewById(R.id.accessibility_dialog_root_element));
            view.setMinimumWidth(100);
            alertDialog.setView(view);
            alertDialog.show();

            // The buttons are looked up after show(), once the custom view is attached to the
            // dialog. If either id were missing, setting the listener would throw, and the catch
            // below would absorb it.
            TextView cancel = (TextView) alertDialog.findViewById(R.id.accessibiltycancel);
            TextView save = (TextView) alertDialog.findViewById(R.id.save_accessibilty);
            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    activity.startActivity(intent);
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches service exactly against each enabled service's id, so the caller must pass the id in
     * the form getId returns: the package name and the class joined by a slash.
     */
    @SuppressLint("WrongConstant")
    public boolean isAccessibilityServiceEnabled(Context context, String service) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo serviceInfo : runningServices) {
            if (service.equals(serviceInfo.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a long snackbar on mRootView and restyles its text view, loading the font from assets
     * on every call.
     */
    public void showSnackbar(View mRootView, Activity activity, String message, int colorResourceId) {
        Snackbar snackbar = Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(colorResourceId);
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "CaviarDreams.ttf");
        textView.setTypeface(typeface);
        snackbar.show();

    }

    /**
     * Returns defValue when the key is absent. MyAccessibilityService and InstalledAppsAdapter
     * read the per-app switches through this method, with package names as keys.
     */
    public Boolean getBoolean(String key, boolean defValue,Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Reads integer data from SharedPreferences for given key
     *
     * @param key      to be searched
     * @param defValue to be returned as default if read key isn't available
     * @return int
     */
    public int getInt(String key, int defValue,Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defValue);
    }

    /**
     * Writes Boolean data to SharedPreferences for given key
     *
     * @param key   to be written
     * @param value to be written
     */
    public void putBoolean(String key, Boolean value,Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Writes Integer data to SharedPreferences for given key
     *
     * @param key   to be written
     * @param value to be written
     */
    public  void putInt(String key, int value,Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Replaces the cached prefs unconditionally, unlike the lazy null checks in the other
     * preference methods.
     */
    public  void initPrefs(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
    }

    /**
     * True when the key exists, whatever its value. MyAccessibilityService uses this to require
     * that an app has an explicit entry before flashing for it.
     */
    public boolean contains(String key, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.contains(key);
    }
}
