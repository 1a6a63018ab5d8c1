/*
 * Exposes the microphone's attached status and reports changes to listeners. Unlike the features
 * that post to a worker thread, notifications here run synchronously on the caller's thread, and
 * that includes the immediate callback a new listener receives.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interface allowing discovery of Microphone capabilities of the Headset. 
 */
public class Microphone extends FeatureActive {
    
    public interface Listener {
        void didUpdateMicrophone(Microphone microphone);
    }

    /**
     * Null until setAttached is first called.
     */
    private Attached attached;
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    
    protected Microphone(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }
    

    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("Microphone", "Listener has already been added");
        }
        listeners.add(listener);
        // Called only on the new listener, synchronously.
        listener.didUpdateMicrophone(this);
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }

    @Override
    protected void sendDidUpdate() {
        for (Listener listener : listeners) {
            listener.didUpdateMicrophone(this);
        }
    }

    /** Returns the Attached status of the microphone */
    public Attached getAttached() {
        return attached;
    }

    /**
     * Listeners run before this method returns.
     */
    protected void setAttached(Attached attached) {
        this.attached = attached;
        sendDidUpdate();
    }
}
