/*
 * attachPreview opens the camera and must come first; turnOn and turnOff then set the flash mode
 * and run the subclass preview hooks, and release frees the camera.
 */
package com.evtavia.flashalertoncallsms.call.flashlight.control;

import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * A torch on the legacy Camera API: the flash mode is switched through the camera's parameters,
 * and subclasses start and stop the preview that some devices need for it.
 */
public abstract class TorchBase implements TorchControl {

    private final int cameraId;
    /**
     * Null before attachPreview and after release; turnOn and turnOff need it open.
     */
    protected Camera camera;

    /**
     * @param cameraId the camera to open, or -1 for the default back camera
     */
    protected TorchBase(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void attachPreview(SurfaceView s) {
        // The SurfaceView argument is not used here; initPreview runs right after the camera
        // opens.
        camera = cameraId == -1 ? Camera.open() : Camera.open(cameraId);
        initPreview();
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void turnOn() {
        // Torch mode is set before the preview starts, and switched off before the preview stops.
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        startPreview();
    }

    @Override
    public void turnOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        stopPreview();
    }

    private void setFlashMode(String mode) {
        // Reads the whole parameter set and writes it back with only the flash mode changed.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    protected abstract void initPreview();

    protected abstract void startPreview();

    protected abstract void stopPreview();
}
