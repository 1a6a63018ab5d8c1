/*
 * Overrides the attached-state and impedance setters of Speakers with public methods that only
 * call the superclass, so their behaviour is as in Speakers.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.Attached;
import com.cyravik.headsetframework.api.Speakers;

public class SpeakersWrapper extends Speakers {
    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.Speakers#setAttached(com.cyravik.headsetframework.api.Attached)
     */
    @Override
    public void setAttached(Attached attached) {
        super.setAttached(attached);
    }

    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.Speakers#setSpeakerImpedance(double)
     */
    @Override
    public void setSpeakerImpedance(double speakerImpedance) {
        super.setSpeakerImpedance(speakerImpedance);
    }

    /**
     * Protected, so instances come only from subclasses or this package. Speakers is built with
     * null.
     */
    protected SpeakersWrapper() {
        super(null);
    }
}
