/*
 * Abstract contract for a headset connection. Subclasses report whether a headset is connected,
 * provide the firmware updater, send commands either as an on/off flag or with a list of options,
 * and take sync results. They also manage event-handler registration and teardown.
 */
package com.sec.android.usb.audio.function;

import com.cyravik.headsetframework.api.HeadsetServiceConnection;
import com.sec.android.usb.audio.eventhandler.BaseEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventListener;
import com.sec.android.usb.audio.fota.FwUpdaterBase;

import java.util.ArrayList;

public abstract class HeadsetManager {
    private static final String TAG = HeadsetManager.class.getSimpleName();

    private boolean mIsStoppedByUI = false;
    /**
     * This class never assigns it; subclasses must set it before using it.
     */
    protected HeadsetServiceConnection mHeadsetServiceConnection;
    protected HeadsetManager() {
    }

    public abstract boolean isHeadsetConnected();

    public abstract FwUpdaterBase getFwUpdater();

    public abstract void sendCommand(int command, boolean on);

    public abstract void sendCommand(int command, ArrayList<Object> option);

    public abstract void onSyncCompleted(boolean isSuccess);

    public abstract void registListener(BaseEventHandler eventHandler, BaseEventListener listener);

    public abstract void unregistListener(BaseEventHandler eventHandler);

    public abstract void destroy();

}
