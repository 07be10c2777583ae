package com.evtavia.flashalertoncallsms.call.flashlight.control;

import android.view.SurfaceView;

/**
 * Contract for torch backends: attach a preview view, switch the light on or off, and release it.
 */
public interface TorchControl {

    void attachPreview(SurfaceView s);

    void release();

    void turnOn();

    void turnOff();

}
