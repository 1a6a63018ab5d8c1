/*
 * Holds the preset count, the selected preset and whether a custom force-train result is present,
 * and notifies listeners on the worker thread. The request methods post driver commands to the
 * framework thread: select a preset, remove the custom force train, or ask for the force-train
 * status. None of them changes the stored fields; only the protected setters do. Unlike the other
 * features, adding or removing a listener does not switch fast polling on or off.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Presets extends FeatureActive {

    public interface Listener{
        void didUpdatePresets(Presets presets);
    }
    private int presetCount = 0;
    private int preset = 0;
    private Enabled customForceTrainPresent = Enabled.NOT_SUPPORTED;

    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    protected Presets(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    public void addListener(Listener listener){
        if (listeners.contains(listener))
            LogHelper.printFatal("Presets", "Listener has already been added");

        listeners.add(listener);
        // Queues a callback to every listener, including the one just added, so it learns the
        // current values.
        sendDidUpdate();
    }
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }
    @Override
    protected void sendDidUpdate(){
        mFrameworkSession.getWorkerThread().post(this::notifyListeners);
    }
    private void notifyListeners() {
        for (Listener listener : listeners)
            listener.didUpdatePresets(this);
    }

    public synchronized int getPresetCount() {
        return presetCount;
    }
    protected synchronized void setPresetCount(int presetCount) {
        // No notification is sent here, so listeners see a new count only with the next update
        // posted by another setter or by addListener.
        this.presetCount = presetCount;
    }

    public synchronized int getPreset() {
        return preset;
    }
    /**
     * The index goes to the driver as given; getPreset changes only when setPreset is called.
     */
    public void requestPreset(final int preset) {
        mFrameworkSession.getFrameworkThread().post(new Runnable() {
            @Override
            public void run() {
                mDriver.setPreset(preset);
            }
        });
    }
    protected synchronized void setPreset(int preset) {
        this.preset = preset;
        sendDidUpdate();
    }

    public synchronized Enabled getCustomForceTrainPresent() {
        return customForceTrainPresent;
    }

    protected synchronized void setCustomForceTrainPresent(Enabled enabled) {
        this.customForceTrainPresent = enabled;
        sendDidUpdate();
    }

    public void requestRemoveCustomForceTrain() {
        mFrameworkSession.getFrameworkThread().post(new Runnable() {
            @Override
            public void run() {
                mDriver.removeCustomForceTrain();
            }
        });
    }

    /**
     * Only asks the driver for the status; this method changes no local field.
     */
    protected void requestUpdateForceTrainStatus() {
        mFrameworkSession.getFrameworkThread().post(new Runnable() {
            @Override
            public void run() {
                mDriver.requestForceTrainStatus();
            }
        });
    }

}
