/*
 * Runs FlashActivity against one fake back camera and records torch requests and main-thread
 * device closes in the static camera list. The first test follows the torch through opening, two
 * check-box toggles, the mail menu item and back; the second closes the screen through the
 * lifecycle instead; the third denies the camera permission. Each assertion on the list checks the
 * whole sequence of camera events so far, in order.
 */
package com.evtavia.flashalertoncallsms.call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evtavia.flashalertoncallsms.R;
import com.evtavia.flashalertoncallsms.call.Utils.FlashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Both shadows replace Robolectric's camera device and session for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FlashActivityTest.Device.class, FlashActivityTest.Session.class})
public class FlashActivityTest {

    /**
     * "torch" for each repeating request asking for FLASH_MODE_TORCH, "closed" for each device close made on
     * the main thread; the finalizer thread also closes devices that earlier tests left behind.
     */
    static final List<String> camera = new ArrayList<>();

    /** Robolectric's device fails on the null session handler, which on a device means this thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close() {
            if (Looper.myLooper() == Looper.getMainLooper()) camera.add("closed");
            super.close();
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            // Only requests that ask for torch mode are recorded; every request still goes on to
            // Robolectric's session.
            if (request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH) camera.add("torch");
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FlashUtils.getInstance().initPrefs(app);
        // The list is static and outlives each test, so it is emptied before each one.
        camera.clear();
        // The activity finds a single back-facing camera, id "0", with one 640 by 480 JPEG output
        // size.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The builder takes the HAL format: JPEG sizes are listed under HAL_PIXEL_FORMAT_BLOB (0x21).
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21, new Size(640, 480)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @Test
    public void torchOnAtOpenCheckBoxTogglesItMenuMailsBackTurnsItOffAndFreesCamera() {
        // Granted before the activity is built, so it opens the camera instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // Lets the camera-open and session callbacks queued on the main looper run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = flash.findViewById(R.id.btn);
        ImageView image = flash.findViewById(R.id.displey);
        assertTrue(box.isChecked());
        // The torch is on right after opening, with exactly one torch request.
        assertEquals(List.of("torch"), camera);
        // The image reader uses the JPEG format that the fake camera lists.
        assertEquals(ImageFormat.JPEG, flash.imageReader.getImageFormat());
        assertEquals(R.drawable.light_start, shadowOf(image.getDrawable()).getCreatedFromResId());

        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking closes the device, and the image shows light_stop.
        assertEquals(List.of("torch", "closed"), camera);
        assertEquals(R.drawable.light_stop, shadowOf(image.getDrawable()).getCreatedFromResId());

        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checking again opens the device anew and sends a second torch request.
        assertEquals(List.of("torch", "closed", "torch"), camera);
        assertEquals(R.drawable.light_start, shadowOf(image.getDrawable()).getCreatedFromResId());

        assertNotNull(flash.getActionBar());
        // Menu item id 1 starts a mailto SENDTO intent, which is only recorded here, not run.
        shadowOf(flash).getOptionsMenu().performIdentifierAction(1, 0);
        Intent mail = shadowOf(flash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        flash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flash.isFinishing());
        // Back closes the device once more and sets imageReader and wakeLock to null.
        assertEquals(List.of("torch", "closed", "torch", "closed"), camera);
        assertNull(flash.imageReader);
        assertNull(flash.wakeLock);
    }

    @Test
    public void closingWithoutBackFreesCameraAndWakeLock() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Destroying through the lifecycle frees the camera too, and the wake lock is no longer
        // held.
        controller.pause().stop().destroy();
        assertEquals(List.of("torch", "closed"), camera);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void deniedCameraPermissionClosesScreen() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // Without the grant, the activity requests CAMERA with request code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(flash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        flash.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        // A denial finishes the screen and leaves imageReader null.
        assertTrue(flash.isFinishing());
        assertNull(flash.imageReader);
    }
}
