/*
 * Tracks whether off-ear detection is enabled and whether each side is on the ear, and relays
 * enable requests to the driver. A request goes to the driver on the framework thread and does not
 * change the stored value. The protected AndNotify setters update it and post listener
 * notifications to the worker thread. Registering the first listener starts fast polling in the
 * driver, and removing the last stops it.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interface allowing discovery and control of Off-Ear detection on the Headset. 
 */
public class OffEarDetect extends FeatureActive {
    
    public interface Listener {
        void didUpdateOffEarDetect(OffEarDetect offEarDetect );
    }
    
    /**
     * Stays NOT_SUPPORTED until setEnabledAndNotify is called.
     */
    private Enabled enabled = Enabled.NOT_SUPPORTED;
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Touched only on the framework thread, inside onListenerCountChanged.
     */
    private boolean driverRegistered = false;
    private boolean rightIsOnEar = false;
    private boolean leftIsOnEar = false;

    protected OffEarDetect(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }
    
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("OffEarDetect", "Listener has already been added");
        }
        listeners.add(listener);
        // Notifies all listeners, not only the new one.
        sendDidUpdate();
        sendListenerCount();
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
        sendListenerCount();
    }

    public synchronized Enabled getEnabled(){
        return enabled;
    }
    
    private synchronized void setEnabled( Enabled enabled ){
        this.enabled = enabled;
    }
    
    protected void setEnabledAndNotify(Enabled enabled){
        setEnabled(enabled);
        sendDidUpdate();
    }
    
    /**
     * No check is made here. The driver receives the value converted by toBoolean.
     */
    public void requestEnabled(Enabled enabled){
        mFrameworkSession.getFrameworkThread().post(()-> applyEnabled(enabled));
    }
    
    private void applyEnabled(Enabled enabled) {
        mDriver.setOffEarDetectEnabled( enabled.toBoolean() );
    }
    
    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(this::notifyListenersUpdated);
    }
    
    private void notifyListenersUpdated() {
        for (Listener listener : listeners) {
            listener.didUpdateOffEarDetect( this );
        }
    }
    
    private void sendListenerCount() {
        int listenerCount = listeners.size();
        mFrameworkSession.getFrameworkThread()
            .post(() -> onListenerCountChanged(listenerCount));
    }
    
    /**
     * Only the change between zero and non-zero listeners starts or stops polling.
     */
    private void onListenerCountChanged(int listenerCount) {
        if (listenerCount > 0) {
            if (!driverRegistered) {
                driverRegistered = true;
                mDriver.startFastPolling( this );
            }
        } else {
            if (driverRegistered) {
                driverRegistered = false;
                mDriver.stopFastPolling( this );
            }
        }
    }
    
    
    /** Returns the current state if the headset is on the ear for the right side */
    public synchronized boolean getRightIsOnEar(){
        return rightIsOnEar;
    }
    
    private synchronized void setRightIsOnEar( boolean rightOn ){
        this.rightIsOnEar = rightOn;
    }
    
    /**
     * Each side is stored and notified separately, so changing both sides posts two updates.
     */
    protected void setRightIsOnEarAndNotify(boolean rightOn){
        setRightIsOnEar(rightOn);
        sendDidUpdate();
    }
    
    /** Returns the current state if the headset is on the ear for the left side */
    public synchronized boolean getLeftIsOnEar(){
        return leftIsOnEar;
    }
    
    private synchronized void setLeftIsOnEar( boolean leftOn ){
        this.leftIsOnEar = leftOn;
    }
    
    protected void setLeftIsOnEarAndNotify(boolean leftOn){
        setLeftIsOnEar(leftOn);
        sendDidUpdate();
    }
    
}
