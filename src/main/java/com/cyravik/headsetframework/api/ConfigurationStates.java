/*
 * Holds one configuration label together with its state labels, and builds the list of
 * configuration labels from a list of such holders.
 */
package com.cyravik.headsetframework.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigurationStates {
    private final String configurationLabel;
    private final List<String> stateLabels;

    public ConfigurationStates(String configurationLabel, List<String> stateLabels) {
        this.configurationLabel = configurationLabel;
        // The unmodifiableList view blocks writes through the getter, but later changes to the
        // caller's list still show through, and a null list throws NullPointerException.
        this.stateLabels = Collections.unmodifiableList(stateLabels);
    }

    public String getConfigurationLabel() {
        return configurationLabel;
    }

    public List<String> getStateLabels() {
        return stateLabels;
    }

    /**
     * Returns a new mutable list in input order, with duplicates kept; an empty input gives an
     * empty list.
     */
    public static List<String> createConfigurationLabels(List<ConfigurationStates> configStateLabels) {
        List<String> configurationLabels = new ArrayList<>();
        for (ConfigurationStates configurationStates : configStateLabels) {
            configurationLabels.add(configurationStates.getConfigurationLabel());
        }
        return configurationLabels;
    }
}
