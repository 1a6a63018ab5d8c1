/*
 * Groups a headset's equalizer bands and notifies listeners of equalizer-wide updates. Callbacks
 * run synchronously on the calling thread, and a newly added listener receives one immediately.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParametricEqualizer extends FeatureTransaction {
    
    public interface Listener {
        
        void didUpdateEqualizer(ParametricEqualizer paramEq);
        
    }
    
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    protected final ParametricEqualizerBand[] mParametricEqualizerBands;
    
    protected ParametricEqualizer(FrameworkSession frameworkSession,
            ParametricEqualizerBand[] parametricEqualizerBands) {
        super(frameworkSession);
        // Stores the caller's array reference, so later changes to that array are visible here.
        this.mParametricEqualizerBands = parametricEqualizerBands;
    }
    
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("ParametricEqualizer", "Listener has already been added");
        }
        listeners.add(listener);

        // Only the new listener is called, synchronously.
        listener.didUpdateEqualizer(this);
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }
    
    @Override
    protected void sendDidUpdate() {
        for (Listener listener : listeners) {
            listener.didUpdateEqualizer(this);
        }
    }
    
    /** Returns the array of Equalizer Bands instances which represent the configuration of all Parametric Bands */
    public ParametricEqualizerBand[] getParametricEqualizerBands(){
        // Returns the stored array itself, so callers share both the array and the band instances.
        return mParametricEqualizerBands;
    }
}
