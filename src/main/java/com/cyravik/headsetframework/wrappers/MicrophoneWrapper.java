/*
 * Overrides Microphone's attached-state setter with a public method that only calls the
 * superclass.
 */
package com.cyravik.headsetframework.wrappers;

import com.cyravik.headsetframework.api.Attached;
import com.cyravik.headsetframework.api.Microphone;

public class MicrophoneWrapper extends Microphone {
    /* (non-Javadoc)
     * @see com.cyravik.headsetframework.api.Microphone#setAttached(com.cyravik.headsetframework.api.Attached)
     */
    @Override
    public void setAttached(Attached attached) {
        super.setAttached(attached);
    }

    /**
     * Protected constructor that passes null to Microphone.
     */
    protected MicrophoneWrapper() {
        super(null);
    }
}
