package com.cyravik.headsetframework.api;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides access to custom actions.
 */
public class CustomActions extends Feature {
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered = false;

    protected CustomActions(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    /**
     * Register for custom action updates.
     *
     * @param listener The listener.
     */
    public void addListener(Listener listener) {
        if (listeners.contains(listener)) {
            LogHelper.printFatal("CustomActions", "Listener has already been added");
        }
        listeners.add(listener);
        updateListenerCount();
    }

    /**
     * Unregister for custom action updates.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        updateListenerCount();
    }

    /**
     * The count is taken on the caller's thread, and only that number goes to the framework
     * thread.
     */
    private void updateListenerCount() {
        final int size = listeners.size();
        mFrameworkSession.getFrameworkThread().post(() -> updateDriverRegistration(size));
    }

    /**
     * Fast polling starts when the count rises from zero and stops when it falls back to zero.
     * Other counts change nothing.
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
     * Each action value is captured per post, so rapid actions reach listeners in posting order on
     * the worker thread.
     */
    protected void notifyReceiveCustomAction(int customAction) {
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners(customAction));
    }

    private void notifyListeners(int customAction) {
        for (Listener listener : listeners) {
            listener.didReceiveCustomAction(this, customAction);
        }
    }

    /**
     * Interface to allow a class to be notified of custom actions.
     */
    public interface Listener {
        /**
         * Called when a custom action has been received.
         *
         * @param customActions The CustomActions object.
         * @param customAction  The custom action.
         */
        void didReceiveCustomAction(CustomActions customActions, int customAction);
    }
}
