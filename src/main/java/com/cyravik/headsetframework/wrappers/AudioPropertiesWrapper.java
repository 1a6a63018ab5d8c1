/*
 * Overrides the audio driver class, word length and sample rate setters of AudioProperties with
 * public methods that only delegate to the superclass, so their behaviour is exactly that of
 * AudioProperties.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.AudioProperties;

public class AudioPropertiesWrapper extends AudioProperties {
    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.AudioProperties#setAudioDriverClass(java.lang.String)
     */
    @Override
    public void setAudioDriverClass(String audioDriverClass) {
        super.setAudioDriverClass(audioDriverClass);
    }

    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.AudioProperties#setWordLength(com.cyravik.headsetframework.api.AudioProperties.WordLength)
     */
    @Override
    public void setWordLength(WordLength wordLength) {
        super.setWordLength(wordLength);
    }

    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.AudioProperties#setSampleRate(com.cyravik.headsetframework.api.AudioProperties.SampleRate)
     */
    @Override
    public void setSampleRate(SampleRate sampleRate) {
        super.setSampleRate(sampleRate);
    }

    /**
     * Protected, so only subclasses or classes in this package can build one. The superclass
     * receives null as its single argument.
     */
    protected AudioPropertiesWrapper() {
        super(null);
    }
}
