/*
 * Tracks the current power state as an index into a list of state labels given at construction,
 * and notifies listeners when it changes. setStateAndNotify checks the index against the labels,
 * stores it under the lock, then posts listener callbacks to the worker thread. requestState
 * checks the index the same way, then posts a setPowerState driver call to the framework thread
 * without touching the stored index. Adding or removing a listener posts the new count to the
 * framework thread, which starts fast polling at the first listener and stops it when the count
 * drops to zero.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PowerManagement extends FeatureActive {

    public interface Listener {
        void didUpdatePowerManagement(PowerManagement powerManagement);
    }

    /**
     * Starts at index 0 before any state is applied.
     */
    private int state = 0;

    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean driverActive = false;
    /**
     * Holds a read-only view, so callers of getStateLabels cannot modify the list through it.
     */
    private List<String> stateLabels;

    protected PowerManagement(FrameworkSession frameworkSession, List<String> stateLabels) {
        super(frameworkSession);
        setStateLabels(stateLabels);
    }

    public void addListener(Listener listener){
        if (listeners.contains(listener))
            LogHelper.printFatal("PowerManagement", "Listener has already been added");

        listeners.add(listener);
        sendDidUpdate();
        notifyListenerCount();
    }
    public void removeListener(Listener listener){
        listeners.remove(listener);
        notifyListenerCount();
    }
    @Override
    protected void sendDidUpdate(){
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
    }
    private void notifyListeners() {
        for (Listener listener : listeners)
            listener.didUpdatePowerManagement(this);
    }
    private void notifyListenerCount(){
        int n = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverActive(n));
    }
    // Keeps the feature registered with the driver only while listeners exist.
    private void updateDriverActive(int n) {
        if (n > 0){
            if (!driverActive){
                driverActive = true;
                mDriver.startFastPolling(this);
            }
        } else{
            if (driverActive){
                driverActive = false;
                mDriver.stopFastPolling(this);
            }
        }
    }

    public synchronized List<String> getStateLabels() {
        return stateLabels;
    }
    private synchronized void setStateLabels(List<String> stateLabels) {
        this.stateLabels = Collections.unmodifiableList(stateLabels);
    }

    public synchronized int getState() {
        return state;
    }
    private synchronized void applyState(int stateIndex) {
        // getStateLabels is also synchronized; Java locks are reentrant, so calling it while
        // applyState holds the lock is allowed.
        validateState(stateIndex, getStateLabels(), "setStateInternal: ");
        state = stateIndex;
    }

    private void validateState(int index, List<String> states, String errorMessage){
        // Example: with three labels maxIndex is 2, so -1 and 3 are reported; with an empty list
        // maxIndex is -1 and every index is reported.
        int maxIndex = states.size() - 1;
        if (index < 0 || index > maxIndex)
            LogHelper.printFatal("PowerManagement", errorMessage + "index ("+index+") out of range. Max="+maxIndex);
    }

    protected void setStateAndNotify(int stateIndex) {
        // The index is stored before the notification is queued, so listener callbacks run after
        // the new value is in place.
        applyState(stateIndex);
        sendDidUpdate();
    }
    public synchronized void requestState(int stateIndex) {
        // Validation runs on the caller's thread before anything is posted to the driver.
        validateState(stateIndex, getStateLabels(), "requestState: ");
        mFrameworkSession.getFrameworkThread().post(() -> sendState(stateIndex));
    }
    private void sendState(int stateIndex) {
        mDriver.setPowerState(stateIndex);
    }

}
