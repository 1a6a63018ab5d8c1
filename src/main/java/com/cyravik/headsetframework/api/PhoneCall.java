/*
 * Holds the headset's phone-call and soundclear-bypass states as Enabled values and passes changes
 * on to registered listeners. The protected setters store a value under the object lock and post a
 * notification to the worker thread. The request methods only post a driver call to the framework
 * thread and do not change the stored values themselves. Adding or removing a listener posts the
 * new listener count to the framework thread, where updateDriverActive starts fast polling for the
 * first listener and stops it when none remain.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneCall extends FeatureActive {

    public interface Listener {
        void didUpdatePhoneCall(PhoneCall phoneCall);
    }

    /**
     * Both states read NOT_SUPPORTED until a setter supplies a value.
     */
    private Enabled enabled = Enabled.NOT_SUPPORTED;
    private Enabled soundclearBypass = Enabled.NOT_SUPPORTED;

    /**
     * Copy-on-write lets notifyListeners iterate on the worker thread while other threads add or
     * remove listeners, without a ConcurrentModificationException.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read and written only inside updateDriverActive, which runs on the framework thread.
     */
    private boolean driverActive = false;

    protected PhoneCall(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    public void addListener(Listener listener){
        if (listeners.contains(listener))
            LogHelper.printFatal("PhoneCall", "Listener has already been added");

        listeners.add(listener);
        // The posted update goes to every listener, not just the new one, so existing listeners
        // also get a repeat callback.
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
            listener.didUpdatePhoneCall(this);
    }

    private void notifyListenerCount(){
        // The size is taken on the caller's thread, so each posted task carries the count as it
        // was right after its own add or remove.
        int n = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverActive(n));
    }

    // Keeps the feature registered with the driver only while listeners exist.
    private void updateDriverActive(int n) {
        // Example: add, add, remove gives counts 1, 2 and 1, so startFastPolling runs once and
        // stopFastPolling not at all.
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

    public synchronized Enabled getPhoneCall() {
        return enabled;
    }
    protected synchronized void setPhoneCall(Enabled enabled) {
        this.enabled = enabled;
        sendDidUpdate();
    }
    /**
     * Leaves the stored value alone; the driver receives the boolean later, on the framework
     * thread.
     */
    public void requestPhoneCall(Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> sendPhoneCall(enabled));
    }
    private void sendPhoneCall(Enabled enabled) {
        mDriver.setPhoneCall(enabled.toBoolean());
    }

    public synchronized Enabled getSoundclearBypass() {
        return soundclearBypass;
    }
    protected synchronized void setSoundclearBypass(Enabled soundclearBypass) {
        this.soundclearBypass = soundclearBypass;
        sendDidUpdate();
    }
    public void requestSoundclearBypass(Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> sendSoundclearBypass(enabled));
    }
    private void sendSoundclearBypass(Enabled enabled) {
        mDriver.setSoundclearBypass(enabled.toBoolean());
    }

}
