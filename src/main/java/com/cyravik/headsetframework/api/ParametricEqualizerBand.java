package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParametricEqualizerBand extends Feature {
    
    public interface Listener {
        void didUpdateEqualizerBand(ParametricEqualizerBand eqBand);
    }
    
    private final int bandIndex;
    private final double centreFrequency;
    private final double maxGain;
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    
    /**
     * Starts at 0.0 until setGain is called.
     */
    private double gain;

    protected ParametricEqualizerBand( FrameworkSession frameworkSession, int bandIndex, double centreFrequency, double maxGain ) {
        
        super(frameworkSession);
        this.bandIndex = bandIndex;
        this.centreFrequency = centreFrequency;
        this.maxGain = maxGain;
        
    }
    
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("ParametricEqualizerBand", "Listener has already been added");
        }
        listeners.add(listener);
        listener.didUpdateEqualizerBand(this);
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }
    
    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.didUpdateEqualizerBand(this);
        }
    }

    /** Returns the index for the band */
    public int getBandIndex() {
        return bandIndex;
    }
    
    /** Returns the centre frequency of the band */
    public double getCentreFrequency() {
        return centreFrequency;
    }
    
    /** Returns the maximum gain value for this parametric band */
    public double getMaxGain() {
        return maxGain;
    }
    
    /** Returns the value which represents the gain for the band */
    public double getGain() {
        return gain;
    }
    
    /**
     * Stores the value and notifies listeners synchronously on the caller's thread. No clamping is
     * applied here.
     */
    protected void setGain( double gain ) {
        this.gain = gain;
        notifyListeners();
    }
    
    public void requestGain( double gain ) {
        checkGain( gain );
    }
    
    /**
     * Clamps to the symmetric range [-maxGain, maxGain]. With maxGain 12, a gain of 15 becomes 12
     * and -20 becomes -12.
     */
    protected double checkGain(double gain) {
        if ( gain > this.maxGain ) { // so gain no greater than device allows
            gain = this.maxGain;
        }
        else if( gain < -maxGain ) { // so gain no lower than -(device allows)
            gain = -maxGain;
        }
        return gain;
    }
}
