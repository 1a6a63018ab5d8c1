/*
 * Concrete equalizer feature for a session. Each of the four switches (dynamic, playback,
 * crossfeed and sidetone EQ) takes an Enabled value and forwards it unchanged to the Equalizer
 * superclass.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.Equalizer;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class EqualizerImpl extends Equalizer {
    /**
     * Constructs a new Equalizer interface.
     */
    public EqualizerImpl(FrameworkSession session) {
        // Nothing besides the session is configured at construction.
        super(session);
    }

    @Override
    public void setDynamicEq(Enabled enabled){
        super.setDynamicEq(enabled);
    }

    @Override
    public void setPlaybackEq(Enabled enabled) {
        super.setPlaybackEq(enabled);
    }

    @Override
    public void setCrossfeedEq(Enabled enabled) {
        super.setCrossfeedEq(enabled);
    }

    @Override
    public void setSidetoneEq(Enabled enabled) {
        super.setSidetoneEq(enabled);
    }



}
