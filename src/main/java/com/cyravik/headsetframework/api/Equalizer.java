package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Four independent EQ states share a single callback, so a listener cannot tell which one changed
 * and should read all four getters. Each stays NOT_SUPPORTED until set.
 */
public class Equalizer extends FeatureActive {
    private Enabled dynamicEq = Enabled.NOT_SUPPORTED;
    private Enabled sidetoneEq = Enabled.NOT_SUPPORTED;
    private Enabled playbackEq = Enabled.NOT_SUPPORTED;
    private Enabled crossfeedEq = Enabled.NOT_SUPPORTED;
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered = false;

    protected Equalizer(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Register for equalizer change updates. Listeners will be
     * notified of the current equalizer state after being
     * added.
     *
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("Equalizer", "Listener has already been added");
        }
        listeners.add(listener);
        // Every listener is notified, later on the worker thread, not only the one just added.
        sendDidUpdate();
        updateListenerCount();
    }

    /**
     * Unregister for equalizer change updates.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        updateListenerCount();
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(this::notifyListeners);
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.didUpdateEqualizer(this);
        }
    }

    /**
     * Only the size is passed to the framework thread, so the list itself is not read there.
     */
    private void updateListenerCount() {
        final int size = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverRegistration(size));
    }

    /**
     * start and stop are called only when the count crosses zero. For example, counts 1, 2, 1, 0
     * give one start and one stop.
     */
    private void updateDriverRegistration(int numListeners) {
        if (numListeners > 0) {
            if (!registered) {
                registered = true;
                mDriver.startFastPolling(this);
            }
        } else {
            if (registered) {
                registered = false;
                mDriver.stopFastPolling(this);
            }
        }
    }

    /**
     * Gets the dynamic equalization state.
     *
     * @return dynamicEq
     */
    public synchronized Enabled getDynamicEq() {
        return dynamicEq;
    }

    /**
     * Sets the dynamic equalization state and notifies listeners.
     */
    protected synchronized void setDynamicEq(Enabled dynamicEq) {
        this.dynamicEq = dynamicEq;
        sendDidUpdate();
    }

    /**
     * Posts a request on the framework thread to set dynamic equalization.
     *
     * @param enabled the requested dynamic equalization state
     */
    public void requestDynamicEq(final Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> applyDynamicEq(enabled));
    }

    private void applyDynamicEq(Enabled enabled) {
        mDriver.setDynamicEqEnabled(enabled.toBoolean());
    }

    public synchronized Enabled getPlaybackEq() {
        return playbackEq;
    }

    /**
     * Sets the playback equalization state and notifies listeners.
     */
    protected synchronized void setPlaybackEq(Enabled playbackEq) {
        this.playbackEq = playbackEq;
        sendDidUpdate();
    }

    /**
     * Posts a request on the framework thread to set playback equalization.
     *
     * @param enabled the requested playback equalization state
     */
    public void requestPlaybackEq(final Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> applyPlaybackEq(enabled));
    }

    private void applyPlaybackEq(Enabled enabled) {
        mDriver.setPlaybackEqEnabled(enabled.toBoolean());
    }


    public synchronized Enabled getCrossfeedEq() {
        return crossfeedEq;
    }

    /**
     * Sets the crossfeed equalization state and notifies listeners.
     */
    protected synchronized void setCrossfeedEq(Enabled crossfeedEq) {
        this.crossfeedEq = crossfeedEq;
        sendDidUpdate();
    }

    /**
     * Posts a request on the framework thread to set crossfeed equalization.
     *
     * @param enabled the requested crossfeed equalization state
     */
    public void requestCrossfeedEq(final Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> applyCrossfeedEq(enabled));
    }

    private void applyCrossfeedEq(Enabled enabled) {
        mDriver.setCrossfeedEqEnabled(enabled.toBoolean());
    }

    public synchronized Enabled getSidetoneEq() {
        return sidetoneEq;
    }

    /**
     * Sets the sidetone equalization state and notifies listeners.
     *
     * @param sidetoneEq the sidetone equalization state
     */
    protected synchronized void setSidetoneEq(Enabled sidetoneEq) {
        this.sidetoneEq = sidetoneEq;
        sendDidUpdate();
    }

    /**
     * Posts a request on the framework thread to set sidetone equalization.
     *
     * @param enabled the requested sidetone equalization state
     */
    public void requestSidetoneEq(final Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> applySidetoneEq(enabled));
    }

    private void applySidetoneEq(Enabled enabled) {
        mDriver.setSidetoneEqEnabled(enabled.toBoolean());
    }

    /**
     * Interface to allow a class to be notified of changes to equalization states.
     */
    public interface Listener {
        /**
         * Called when the headset updates an equalization (EQ) mode.
         *
         * @param equalizer the EQ Object
         */
        void didUpdateEqualizer(Equalizer equalizer);
    }
}
