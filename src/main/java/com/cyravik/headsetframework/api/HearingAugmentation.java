/*
 * Holds the hearing-augmentation configuration and state indices, checks requests against label
 * lists, and forwards them to the driver. Each configuration has its own state labels, so the
 * valid state range depends on the current configuration. Requests reach the driver on the
 * framework thread, while the stored values change only through the protected setters, which post
 * listener notifications to the worker thread. While at least one listener is registered, the
 * driver is asked to poll fast.
 */
package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HearingAugmentation extends FeatureActive {

    public interface Listener {
        void didUpdateHearingAugmentation( HearingAugmentation hearingAugmentation);
    }
    
    private List<ConfigurationStates> configurations;
    private List<String> configurationLabels;
    private int configuration = 0;
    private int state = 0;
    /**
     * Copy-on-write, so notification can iterate while listeners are added or removed.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Read and written only in onListenerCountChanged, which runs on the framework thread, so
     * driver start and stop calls stay paired.
     */
    private boolean driverRegistered = false;
    
    protected HearingAugmentation(FrameworkSession frameworkSession, List<ConfigurationStates> configurations) {
        super(frameworkSession);
        setConfigurations(configurations);
    }

    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("HearingAugmentation", "Listener has already been added");
        }
        listeners.add(listener);
        // Posts a full update, so existing listeners are called again along with the new one.
        sendDidUpdate();
        sendListenerCount();
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
        sendListenerCount();
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(this::notifyListenersUpdated);
    }

    private void notifyListenersUpdated() {
        for (Listener listener : listeners) {
            listener.didUpdateHearingAugmentation(this);
        }
    }
    
    private void sendListenerCount() {
        // The count is captured now, so each posted task acts on the size at the moment of the
        // change.
        int listenerCount = listeners.size();
        mFrameworkSession.getFrameworkThread()
            .post(() -> onListenerCountChanged(listenerCount));
    }
    
    /**
     * Only the change between zero and non-zero calls the driver. Going from 1 to 2 listeners does
     * nothing.
     */
    private void onListenerCountChanged(int listenerCount) {
        if (listenerCount > 0) {
            if (!driverRegistered) {
                driverRegistered = true;
                mDriver.startFastPolling( this );
            }
        } else {
            if (driverRegistered) {
                driverRegistered = false;
                mDriver.stopFastPolling( this );
            }
        }
    }


    // Augmentation Configuration
    public synchronized List<String> getConfigurationLabels() {
        return configurationLabels;
    }
    
    public synchronized int getConfiguration() {
        return configuration;
    }

    private synchronized void setConfigurationInternal(int configuration) {
        List<String> configurationLabels = getConfigurationLabels();
        // Changes the configuration without re-checking state against the new configuration's
        // labels.
        validateIndex(configuration, configurationLabels, "setConfigurationInternal: ");
        this.configuration = configuration;
    }

    protected void setConfigurationAndNotify(int configuration) {
        setConfigurationInternal(configuration);
        sendDidUpdate();
    }

    /**
     * Validates and posts to the driver but leaves the configuration unchanged. The stored value
     * changes only through setConfigurationAndNotify.
     */
    public synchronized void requestConfiguration(int newConfiguration) {
        List<String> configurationLabels = getConfigurationLabels();
        validateIndex(newConfiguration, configurationLabels, "requestConfiguration: ");
        mFrameworkSession.getFrameworkThread().post(()-> applyConfiguration(newConfiguration));
    }

    private void applyConfiguration(int newConfiguration) {
        mDriver.setHearingAugmentationConfiguration( newConfiguration );
    }

    /**
     * The valid range is 0 to size-1. With 3 labels the max is 2, so index 3 is reported. With an
     * empty list the max is -1, so every index is reported.
     */
    private void validateIndex(int index, List<String> labels, String prefix) {
        int maxIndex = labels.size() - 1;
        if ((index < 0) || (index > maxIndex)) {
            LogHelper.printFatal("HearingAugmentation", prefix + "index (" + index + ") out of range. Max=" + maxIndex);
        }
    }
    
    public synchronized List<String> getStateLabels() {
        // Picks the state labels of the configuration at the current index.
        ConfigurationStates state = configurations.get(getConfiguration());
        List<String> stateLabels = state.getStateLabels();
        return stateLabels;
    }

    public synchronized int getState() {
        return state;
    }
    
    private synchronized void setConfigurations(List<ConfigurationStates> configurations) {
        // Both lists are wrapped read-only, and the labels are derived from the configurations.
        this.configurations = Collections.unmodifiableList(configurations);
        this.configurationLabels = Collections.unmodifiableList(ConfigurationStates.createConfigurationLabels(configurations));
    }

    private synchronized void setStateInternal(int state) {
        List<String> stateLabels = getStateLabels();
        validateIndex(state, stateLabels, "setStateInternal: ");
        this.state = state;
    }

    protected void setStateAndNotify(int state) {
        setStateInternal(state);
        sendDidUpdate();
    }

    /**
     * Checked against the current configuration's state labels only.
     */
    public synchronized void requestState(int newState) {
        List<String> stateLabels = getStateLabels();
        validateIndex(newState, stateLabels, "requestState: ");
        mFrameworkSession.getFrameworkThread().post(()-> applyState(newState));
    }

    private void applyState(int newState) {
        mDriver.setHearingAugmentationState( newState );
    }
}
