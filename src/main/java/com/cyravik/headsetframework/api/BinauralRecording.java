package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class provides access to turn binaural recording on and off.
 */
public class BinauralRecording extends FeatureActive {
    /**
     * The state stays NOT_SUPPORTED until setEnabledAndNotify stores a value reported for the
     * headset.
     */
    private Enabled enabledState = Enabled.NOT_SUPPORTED;
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered = false;

    protected BinauralRecording(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Register for binaural recording updates. Listeners will be notified
     * of the current binaural recording state after being added.
     *
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("BinauralRecording", "Listener has already been added");
        }
        listeners.add(listener);
        // This notifies every registered listener, not only the new one. The callbacks run later
        // on the worker thread, not before this method returns.
        sendDidUpdate();
        updateListenerCount();
    }

    /**
     * Unregister for binaural recording updates.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        // Removing a listener that was never added only reposts the current count.
        listeners.remove(listener);
        updateListenerCount();
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(this::notifyListeners);
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.didUpdateBinauralRecording(this);
        }
    }

    /**
     * The count is read here, on the caller's thread, so the framework thread gets a number and
     * never reads the listener list itself.
     */
    private void updateListenerCount() {
        final int size = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverRegistration(size));
    }

    /**
     * The registered flag makes start and stop fire only when the count crosses zero. For example,
     * counts 1, 2, 1 start fast polling once, and a later 0 stops it once.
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
     * Gets the binaural recording state.
     *
     * @return the current binaural recording state.
     */
    public synchronized Enabled getEnabled() {
        return enabledState;
    }

    private synchronized void setEnabled(Enabled enabled) {
        this.enabledState = enabled;
    }

    /**
     * Sets the binaural recording state and notifies listeners.
     */
    protected void setEnabledAndNotify(Enabled enabled) {
        setEnabled(enabled);
        sendDidUpdate();
    }

    /**
     * Posts a request on the framework thread to write the given value to
     * the driver.
     *
     * @param enabled The enabled state to set.
     */
    public void requestEnabled(final Enabled enabled) {
        mFrameworkSession.getFrameworkThread().post(() -> applyEnabled(enabled));
    }

    private void applyEnabled(Enabled enabled) {
        mDriver.setBinauralRecordingEnabled(enabled.toBoolean());
    }

    /**
     * Interface to allow a class to be notified of binaural recording changes.
     */
    public interface Listener {
        /**
         * Triggered when the binaural recording state has been updated.
         *
         * @param binauralRecording The binaural recording object.
         */
        void didUpdateBinauralRecording(BinauralRecording binauralRecording);
    }
}
