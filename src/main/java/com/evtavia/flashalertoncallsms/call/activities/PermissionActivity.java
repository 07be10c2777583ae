/*
 * Base activity that walks the user through the camera, phone-state and SMS runtime permissions.
 * checkPermissions finds the first missing one. Its request helper either asks the system directly
 * or, when the "ALLOWED" flag in the "camera_pref" preferences is true, shows the custom dialog
 * first. onRequestPermissionsResult then calls onPermissionsGranted once all three are held, runs
 * checkPermissions again for the next one, or shows the dialog again after a denial. onCreate also
 * starts a BackgroundTask whose callback sets resultReceived, and checkAccessibilityService
 * prompts the user when the app's accessibility service is off.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.BackgroundTask;
import com.evtavia.flashalertoncallsms.call.accesibility.MyAccessibilityService;
import com.evtavia.flashalertoncallsms.call.callback.ItemsCallback;
import com.evtavia.flashalertoncallsms.call.model.AppInfo;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;

import java.util.ArrayList;

/**
 * Base activity that asks for camera access, then phone-state access, then SMS access, one request
 * at a time. It calls onPermissionsGranted once every entry in requiredPermissions is held;
 * subclasses override that hook.
 */
public class PermissionActivity extends AppCompatActivity implements ItemsCallback {

    /**
     * Set to this in onCreate and returned by getActivity; it is null before onCreate runs.
     */
    Activity activity;
    BackgroundTask task;
    CoordinatorLayout rootLayout;
    int sdkVersion;
    /**
     * Set to true only by onItemsLoaded, when the BackgroundTask reports back.
     */
    boolean resultReceived;
    public String packageName;
    /**
     * A service name relative to the package; the simple class name makes it
     * ".accesibility.MyAccessibilityService". checkAccessibilityService prefixes it with
     * packageName and "/".
     */
    public String accessibilityServiceName = "." + "accesibility" + "." + MyAccessibilityService.class.getSimpleName();
    /**
     * The only request code that onActivityResult acts on.
     */
    public final int overlayRequestCode = 2000;

    public PermissionActivity() {
        // The SDK level is read once, at construction, and used by checkAccessibilityService.
        sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Checked together by hasRequiredPermissions. The same three are also requested in one batch
     * by the dialog's ALLOW path.
     */
    public final String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS
    };

    /**
     * Returns false when the key has never been stored, which sends the request helpers down their
     * direct-request path.
     */
    public static Boolean getBooleanPreference(Context context, String key) {
        return context.getSharedPreferences("camera_pref", MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /**
     * The dialog is not cancelable, so the user must pick a button. DON'T ALLOW closes the
     * activity; ALLOW restarts checkPermissions with the last stored rootLayout, or, while the
     * "ALLOWED" preference (which sends checkPermissions back to this dialog) is true, asks for the
     * required permissions itself.
     */
    private void showPermissionDialog() {
        // The ContextThemeWrapper applies the AlertDialogCustom style to the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(PermissionActivity.this, R.style.AlertDialogCustom)).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCancelable(false);

        alertDialog.setIcon(R.mipmap.myalert);
        alertDialog.setMessage("App needs to access Permissions.");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "DON'T ALLOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "ALLOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getBooleanPreference(PermissionActivity.this, "ALLOWED")) {
                    // All three permissions are requested under code 100. The result handler reads
                    // only grantResults[0], which is the camera result.
                    ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, 100);
                } else {
                    checkPermissions(rootLayout);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Returns at once if the camera is already granted. With "ALLOWED" false it asks the system
     * under code 100; otherwise it shows the custom dialog.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!getBooleanPreference(this, "ALLOWED")) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                // The same request is made whether or not a rationale is due; the return stops a
                // second request. If the first call throws, it is logged and the request below
                // runs again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    try {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException is) {
                is.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception e) {
                // Any failure is only logged. No request is made and the flow waits until
                // checkPermissions is called again.
                e.printStackTrace();
            }
        } else {
            try {
                showPermissionDialog();


            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException is) {
                is.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * The branch order is the reverse of the camera helper: "ALLOWED" true shows the dialog, and
     * false requests READ_PHONE_STATE under code 120.
     */
    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (getBooleanPreference(this, "ALLOWED")) {
            try {
                showPermissionDialog();

            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException is) {
                is.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                // As with the camera, both paths make the same request; the return prevents a
                // duplicate.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                    try {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 120);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 120);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as requestPhoneStatePermission, for RECEIVE_SMS with code 110.
     */
    private void requestSmsPermission() {
        // No granted check here; checkPermissions calls this only when RECEIVE_SMS is missing.
        if (getBooleanPreference(this, "ALLOWED")) {
            showPermissionDialog();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 110);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for at most one missing permission per call, camera first, SMS last. The result handler
     * calls back here until all three are held. rootLayout is only stored, for reuse by the dialog
     * and the result handler.
     */
    public void checkPermissions(CoordinatorLayout rootLayout) {
        this.rootLayout = rootLayout;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // When all three are held, this returns without calling onPermissionsGranted; that
                // hook runs only from the result handlers or onActivityResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                    requestSmsPermission();
                }
                return;
            }
            try {
                requestPhoneStatePermission();
            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException is) {
                is.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                requestCameraPermission();
            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (IllegalStateException is) {
                is.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Needs onCreate to have run, because packageName and activity are set there. It logs both
     * names at error level, then asks FlashUtils whether
     * "package/.accesibility.MyAccessibilityService" is enabled and shows the accessibility dialog
     * if it is not.
     */
    void checkAccessibilityService() {
        Log.e("PackageName", this.packageName);

        Log.e("ACCESSIBILITY CLASS", accessibilityServiceName);
        // ICE_CREAM_SANDWICH is API 14; on older devices no check or dialog happens.
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            boolean enabled = FlashUtils.getInstance().isAccessibilityServiceEnabled(getActivity(), packageName + "/" + accessibilityServiceName);
            if (!enabled) {

                try {
                    FlashUtils.getInstance().showAccessibilityDialog(
                            getString(R.string.accessibility_title),
                            getString(R.string.accessibility_msg),
                            getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onItemsLoaded(ArrayList<AppInfo> appInfos) {
        // The loaded list is ignored; only the flag is recorded.
        resultReceived = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == overlayRequestCode) {
            // All three permissions must be held, not just one, before the hook runs.
            if (hasRequiredPermissions()) {
                try {
                    onPermissionsGranted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be set before the task is built, because the task receives
        // getActivity().
        setActivity(this);

        packageName = getPackageName();
        // The task gets this activity as its context and as the ItemsCallback that receives
        // onItemsLoaded.
        task = new BackgroundTask(getActivity(), this);
        task.execute();
    }

    /**
     * Empty hook, called once all the required permissions are granted.
     */
    public void onPermissionsGranted() {

    }

    /**
     * Returns true for an empty array. It uses the framework checkSelfPermission, which exists
     * from API 23, unlike the ContextCompat checks used elsewhere.
     */
    @SuppressLint("WrongConstant")
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }


        return true;
    }

    /**
     * The same loop as hasPermissions, over the fixed requiredPermissions array.
     */
    @SuppressLint("WrongConstant")
    public boolean hasRequiredPermissions() {
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }


        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On success each case returns; when the handler throws, handling falls through to the next case.
        switch (requestCode) {
            // Code 100 comes from either the camera-only request or the batch request from the
            // dialog. An empty grantResults array, from a cancelled request, goes to the dialog
            // branch.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If every permission is held, the hook runs. Otherwise checkPermissions
                    // requests the next missing one, which starts the cycle again.
                    if (hasRequiredPermissions()) {
                        try {
                            onPermissionsGranted();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            checkPermissions(rootLayout);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    try {
                        // A denial shows the custom dialog again, so the user must choose ALLOW or
                        // leave the activity.
                        showPermissionDialog();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Result of the RECEIVE_SMS request from requestSmsPermission.
            case 110: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (hasRequiredPermissions()) {
                        try {
                            onPermissionsGranted();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            checkPermissions(rootLayout);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    try {
                        showPermissionDialog();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Result of the READ_PHONE_STATE request. This is the last case, so a throwing handler
            // here just ends the switch.
            case 120: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (hasRequiredPermissions()) {
                        try {
                            onPermissionsGranted();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            checkPermissions(rootLayout);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    try {
                        showPermissionDialog();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
