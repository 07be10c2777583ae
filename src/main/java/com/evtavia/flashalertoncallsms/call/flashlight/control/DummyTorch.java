/*
 * A TorchBase subclass whose preview hooks do nothing. getDefault builds one shared object with
 * camera id -1, and getInstance builds one with the id of its first call, ignoring ids passed
 * later.
 */
package com.evtavia.flashalertoncallsms.call.flashlight.control;

public class DummyTorch extends TorchBase{

    private static DummyTorch instance;
    private static DummyTorch defaultInstance;

    private DummyTorch(int camId) {
        super(camId);
    }

    public static DummyTorch getInstance(int camId){
        if (instance == null)
            instance= new DummyTorch(camId);

        return instance;
    }
    public static DummyTorch getDefault(){
        if (defaultInstance == null)
            defaultInstance= new DummyTorch(-1);

        return defaultInstance;
    }
    @Override
    protected void initPreview() {
    }

    @Override
    protected void startPreview() {
    }

    @Override
    protected void stopPreview() {
    }
}
