package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Index checks run on the caller's thread, driver calls on the framework thread and listener
 * callbacks on the worker thread.
 */
public class AdaptiveSidetone extends FeatureActive {

    private int configuration = 0;
    private int state = 0;

    private List<ConfigurationStates> configurations;
    private List<String> configurationLabels;
    private List<AdaptiveSidetone.Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean driverActive = false;

    public interface Listener {
        void didUpdateAdaptiveSidetone(AdaptiveSidetone advs);
    }

    /**
     * Both lists are wrapped read-only, so callers of getConfigurationLabels cannot change them.
     * The wrapper is a view, and the given list itself is not copied.
     */
    protected AdaptiveSidetone(FrameworkSession frameworkSession, List<ConfigurationStates> configurationStates) {
        super(frameworkSession);
        updateConfigurations(configurationStates);
    }

    /**
     * Add a listener and notify when the state of Adaptive Sidetone changes
     */
    public void addListener(AdaptiveSidetone.Listener l) {
        if (listeners.contains(l)) {
            LogHelper.printFatal("AdaptiveSidetone", "Listener has already been added");
        }
        listeners.add(l);
        sendDidUpdate();

        scheduleListenerCheck();
    }

    /**
     * Remove a previously added listener
     */
    public void removeListener(AdaptiveSidetone.Listener l) {
        listeners.remove(l);

        scheduleListenerCheck();
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
    }

    private void notifyListeners() {
        for (AdaptiveSidetone.Listener l : listeners) {
            l.didUpdateAdaptiveSidetone(this);
        }
    }

    /**
     * The count is captured now. Monitoring starts with the first listener and stops when none
     * remain; extra listeners cause no driver call.
     */
    private void scheduleListenerCheck() {
        int numberOfListeners = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverState(numberOfListeners));
    }

    private void updateDriverState(int numberOfListeners) {
        if (numberOfListeners > 0) {
            if (!driverActive) {
                driverActive = true;
                mDriver.startFastPolling(this);
            }
        } else { /* numberOfListeners == 0 */
            if (driverActive) {
                driverActive = false;
                mDriver.stopFastPolling(this);
            }
        }
    }

    public synchronized List<String> getConfigurationLabels() {
        return configurationLabels;
    }

    public synchronized int getConfiguration() {
        return configuration;
    }

    /** Validate and set the configuration index under the object lock.
     * Listeners are not notified here.
     *
     * @param configurationIndex New configuration selection, 0 is the first one.
     */
    synchronized private void applyConfiguration(int configurationIndex) {
        validateIndex(configurationIndex, getConfigurationLabels(), "setConfigurationInternal: ");
        configuration = configurationIndex;
    }

    /**
     * Set the given configuration and notify listeners.
     *
     * @param configurationIndex As setConfigurationInternal.
     */
    protected void setConfigurationAndNotify(int configurationIndex) {
        // Validation and assignment happen under the lock. Notification is posted after the lock
        // is released.
        applyConfiguration(configurationIndex);
        sendDidUpdate();
    } /* setConfigurationAndNotify */

    /** Store the configurations and build the list of labels describing them.
     *
     * @param configurationStates Configurations to store
     */
    synchronized private void updateConfigurations(List<ConfigurationStates> configurationStates) {
        configurations = Collections.unmodifiableList(configurationStates);
        configurationLabels = Collections.unmodifiableList(ConfigurationStates.createConfigurationLabels(configurationStates));
    }

    /** Request the given configuration from the driver.
     *
     * @param configurationIndex Index of the selected configuration
     */
    synchronized public void requestConfiguration(final int configurationIndex) {

        // configuration itself is unchanged here; it changes only when setConfigurationAndNotify
        // runs.
        validateIndex(configurationIndex, getConfigurationLabels(), "requestConfiguration: ");

        mFrameworkSession.getFrameworkThread().post(() -> sendConfigurationToDriver(configurationIndex));
    }

    private void sendConfigurationToDriver(final int configurationIndex) {
        mDriver.setSidetoneConfiguration(configurationIndex);
    }

    /**
     * The list checked is either the configuration labels or the state labels. maxIndex is size
     * minus 1, so an empty list gives -1 and every index is out of range.
     */
    private void validateIndex(int configurationIndex, List<String> configurationLabels, String caller) {
        // An out-of-range index is only logged, not rejected
        int maxIndex = configurationLabels.size() - 1;
        if (configurationIndex < 0 || configurationIndex > maxIndex) {
            LogHelper.printFatal("AdaptiveSidetone", caller+"index ("+configurationIndex+") out of range. Max="+maxIndex);
        }
    }

    /**
     * State labels belong to the current configuration, so a state index is only meaningful for
     * it. An out-of-range configuration makes get throw.
     */
    synchronized public List<String> getStateLabels() {
        return configurations.get(getConfiguration()).getStateLabels();
    }

    synchronized public int getState() {
        return state;
    }

    /**
     * Validate and set the state index under the object lock.
     * Listeners are not notified here.
     */
    synchronized private void applyState(int stateIndex) {
        // Checked against the current configuration's state count, e.g. 3 state labels allow 0 to
        // 2.
        validateIndex(stateIndex, getStateLabels(), "setStateInternal: ");
        state = stateIndex;
    }

    /** Set the state and notify listeners.
     *
     * @param stateIndex State index. As setStateInternal
     */
    protected void setStateAndNotify(int stateIndex) {
        applyState(stateIndex);
        sendDidUpdate();
    }

    /** Request a new state
     *
     * @param stateIndex New state
     */
    synchronized public void requestState(final int stateIndex) {

        validateIndex(stateIndex, getStateLabels(), "requestState: ");

        mFrameworkSession.getFrameworkThread().post(() -> sendStateToDriver(stateIndex));
    }

    private void sendStateToDriver(int stateIndex) {
        mDriver.setSidetoneState(stateIndex);
    }
}
