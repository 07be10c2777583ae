/*
 * Overrides the preview hooks declared for TorchBase, using the android.hardware.Camera held in
 * the inherited camera field, which must be non-null when they run. initPreview points the preview
 * at an offscreen SurfaceTexture and sets a supported size, so preview can start without a view on
 * screen. stopPreview stops the preview and detaches the display.
 */
package com.evtavia.flashalertoncallsms.call.flashlight.control;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;

public class LegacyCameraTorch extends TorchBase {

    private static LegacyCameraTorch instance;
    private static LegacyCameraTorch defaultInstance;

    private LegacyCameraTorch(int camId) {
        super(camId);
    }

    public static LegacyCameraTorch getInstance(int camId){
        if (instance == null)
            instance= new LegacyCameraTorch(camId);

        return instance;
    }

    public static LegacyCameraTorch getDefault(){
        if (defaultInstance == null)
            defaultInstance= new LegacyCameraTorch(-1);

        return defaultInstance;
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void initPreview() {
        try {
            camera.setPreviewTexture(new SurfaceTexture(0));

            Camera.Parameters parameters = camera.getParameters();
            // Takes whichever size the driver lists first rather than matching any view.
            Camera.Size previewSize = parameters.getSupportedPreviewSizes().get(0);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
