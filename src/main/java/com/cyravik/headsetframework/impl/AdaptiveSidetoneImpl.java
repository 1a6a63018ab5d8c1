/*
 * Concrete adaptive sidetone feature built from a session and a list of configuration states. Its
 * two public methods forward indices to the superclass's set-and-notify methods.
 */
package com.cyravik.headsetframework.impl;

import com.cyravik.headsetframework.api.AdaptiveSidetone;
import com.cyravik.headsetframework.api.ConfigurationStates;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;

public class AdaptiveSidetoneImpl extends AdaptiveSidetone {


    public AdaptiveSidetoneImpl(FrameworkSession session, List<ConfigurationStates> configurations)
    {
        super(session,configurations);
    }

    /**
     * The index selects among the configurations given to the constructor; this method does no
     * range check of its own.
     */
    public void applyConfiguration(int configurationIndex)
    {
        super.setConfigurationAndNotify(configurationIndex);
    }


    public void applyState(int stateIndex) {
        super.setStateAndNotify(stateIndex);
    }
}
