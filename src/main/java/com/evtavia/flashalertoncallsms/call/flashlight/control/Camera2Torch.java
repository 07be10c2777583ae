/*
 * Switches the flash on and off through CameraManager torch mode, behind TorchControl. getDefault
 * and getInstance each lazily build one shared object, and getInstance keeps the camera id of its
 * first call. attachPreview must run first, since it fetches the CameraManager that turnOn,
 * turnOff and release use; the SurfaceView it receives is ignored.
 */
package com.evtavia.flashalertoncallsms.call.flashlight.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.SurfaceView;

import com.evtavia.flashalertoncallsms.call.GlobalApp;

public class Camera2Torch implements TorchControl {

    private static Camera2Torch instance;
    private static Camera2Torch defaultInstance;
    private CameraManager cameraManager;
    private String cameraId;

    private Camera2Torch(int camId) {
        // Torch mode takes the camera id as a string, so 0 becomes "0".
        cameraId =String.valueOf(camId);
    }

    public static Camera2Torch getDefault(){

        if (defaultInstance == null)
            defaultInstance = new Camera2Torch(0);

        return defaultInstance;
    }

    public static Camera2Torch getInstance(int camId){

        // Later calls return this same object even when they pass a different camId.
        if (instance == null)
            instance= new Camera2Torch(camId);

        return instance;
    }
    @SuppressLint("WrongConstant")
    @Override
    public  void attachPreview(SurfaceView s) {
        cameraManager = (CameraManager) GlobalApp.c().getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void release() {
        if (cameraManager != null) {
            turnOff();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void turnOn() {
        try {
            // Before attachPreview the manager is null; the resulting exception is caught here and
            // printed, so the torch does not change.
            cameraManager.setTorchMode(cameraId, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public  void turnOff() {
        try {
            cameraManager.setTorchMode(cameraId, false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
