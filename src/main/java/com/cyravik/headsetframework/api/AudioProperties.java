package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the other features, listener calls here are synchronous. sendDidUpdate and addListener
 * call listeners on the calling thread before returning.
 */
public class AudioProperties extends FeatureActive {

    public enum SampleRate {RATE_44_1_KBPS, RATE_48_KBPS, RATE_96_KBPS, RATE_192_KBPS}

    public enum WordLength {LENGTH_16_BITS, LENGTH_24_BITS}

    /**
     * wordLength, sampleRate and audioDriverClass stay null until their setters run.
     */
    private AudioProperties.WordLength wordLength;
    private AudioProperties.SampleRate sampleRate;
    private String audioDriverClass;
    private List<AudioProperties.Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void didUpdateAudioProperties(AudioProperties audioProperties);
    }

    protected AudioProperties(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Add a listener and notify when the state of Audio Properties changes.
     *
     * @param audioPropertiesListener Listener instance to add
     */
    public void addListener(AudioProperties.Listener audioPropertiesListener) {
        if (listeners.contains(audioPropertiesListener)) {
            LogHelper.printFatal("AudioProperties", "Listener has already been added");
        }
        listeners.add(audioPropertiesListener);
        // Only the new listener gets this initial callback, at once and on this thread, with null
        // values if nothing has been set yet.
        audioPropertiesListener.didUpdateAudioProperties(this);
    }

    /**
     * Remove a previously added listener.
     *
     * @param audioPropertiesListener Listener instance to remove
     */
    public void removeListener(AudioProperties.Listener audioPropertiesListener) {
        listeners.remove(audioPropertiesListener);
    }

    @Override
    protected void sendDidUpdate() {
        for (AudioProperties.Listener l : listeners) {
            l.didUpdateAudioProperties(this);
        }
    }

    /**
     * Get the android driver class currently in use
     *
     * @return String containing the android driver class currently in use
     */
    public String getAudioDriverClass() {
        return audioDriverClass;
    }

    protected void setAudioDriverClass(String audioDriverClass) {
        this.audioDriverClass = audioDriverClass;
        sendDidUpdate();
    }

    /**
     * Get the current word length in use
     *
     * @return Enumerator identifying the word length in use
     */
    public AudioProperties.WordLength getWordLength() {
        return wordLength;
    }

    /**
     * Each setter notifies all listeners even when the value is unchanged.
     */
    protected void setWordLength(WordLength wordLength) {
        this.wordLength = wordLength;
        sendDidUpdate();
    }

    /**
     * Get the current sample rate in use
     *
     * @return Enumerator identifying the sample rate in use
     */
    public AudioProperties.SampleRate getSampleRate() {
        return sampleRate;
    }

    protected void setSampleRate(SampleRate sampleRate) {
        this.sampleRate = sampleRate;
        sendDidUpdate();
    }
}
