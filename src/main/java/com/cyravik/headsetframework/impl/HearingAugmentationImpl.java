package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.ConfigurationStates;
import com.cyravik.headsetframework.api.HearingAugmentation;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;

/**
 * These methods expose the base class's notifying setters under Internal names. The indexes refer
 * to positions in the configurations list given to the constructor, and the base class decides any
 * bounds checks.
 */
public class HearingAugmentationImpl extends HearingAugmentation {
    /**
     * Constructs a new hearing augmentation model.
     *
     * @param configurations Valid configurations to set or read from
     */
    public HearingAugmentationImpl(FrameworkSession session, List<ConfigurationStates> configurations) {
        super(session, configurations);
    }

    /**
     * Sets the configuration index and notifies listeners.
     *
     * @param index The index of a configuration to select
     */
    public void setConfigurationInternal(int index) {
        super.setConfigurationAndNotify(index);
    }

    /**
     * Sets the state index and notifies listeners.
     *
     * @param state The index of a state to set
     */
    public void setStateInternal(int state) {
        super.setStateAndNotify(state);
    }

}
