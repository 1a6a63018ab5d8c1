/*
 * Stores whether speakers are attached and their impedance, and tells listeners about each change.
 * Unlike the other features, callbacks are not posted to the worker thread: they run on whichever
 * thread calls a setter or addListener. The fields are not synchronized.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Speakers extends Feature{

    public interface Listener{
        void didUpdateSpeakers(Speakers speakers);
    }

    /**
     * attached stays null and impedance stays 0.0 until the setters are called.
     */
    private Attached attached;
    private double speakerImpedance;

    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    protected Speakers(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    public void addListener(Listener listener){
        if (listeners.contains(listener))
            LogHelper.printFatal("Speakers", "Listener has already been added");

        listeners.add(listener);
        // Only the new listener gets this immediate callback, on the caller's thread.
        listener.didUpdateSpeakers(this);
    }
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }
    private void notifyListeners() {
        for (Listener listener : listeners) listener.didUpdateSpeakers(this);
    }

    public Attached getAttached() { return attached; }
    protected void setAttached(Attached attached) {
        this.attached = attached;
        notifyListeners();
    }

    public double getSpeakerImpedance() { return speakerImpedance; }
    protected void setSpeakerImpedance(double speakerImpedance) {
        this.speakerImpedance = speakerImpedance;
        notifyListeners();
    }
}
