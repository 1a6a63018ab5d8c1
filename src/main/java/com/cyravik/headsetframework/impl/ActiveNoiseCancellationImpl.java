/*
 * Exposes the active noise cancellation settings of a session as a concrete feature. Every
 * override here passes its argument unchanged to the ActiveNoiseCancellation superclass, so mute,
 * dynamic EQ, talkthrough, level and training state behave exactly as the superclass defines them.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.ActiveNoiseCancellation;
import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.api.TrainingState;
import com.cyravik.headsetframework.driver.FrameworkSession;

public class ActiveNoiseCancellationImpl extends ActiveNoiseCancellation {
    /**
     * The impl argument goes straight to the superclass constructor, which defines its meaning.
     */
    public ActiveNoiseCancellationImpl(FrameworkSession session, int impl) {
        super(session, impl);
    }

    @Override
    public void setMuted(Enabled isMuted){
        super.setMuted(isMuted);
    }

    @Override
    public void setDynamicEq(Enabled isEnabled){
        super.setDynamicEq(isEnabled);
    }

    @Override
    public void setTalkthrough(Enabled isEnabled){
        super.setTalkthrough(isEnabled);
    }

    @Override
    public void setLevel(int level){
        super.setLevel(level);
    }

    @Override
    public void setTrainingState(TrainingState newState){
        super.setTrainingState(newState);
    }

}
