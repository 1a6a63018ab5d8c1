/*
 * Groups integer-pair items and long items in two lists and notifies listeners on the worker
 * thread when sendDidUpdate is called.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of Validated Items.
 */
public class ValidatedItemSet extends FeatureActive {

    private List<IntPairItem> integerItems = new ArrayList<>();
    private List<LongValidatedItem> longItems = new ArrayList<>();
    private List<ValidatedItemSet.Listener> listeners = new CopyOnWriteArrayList<>();

    private boolean dirty = false;

    protected ValidatedItemSet(FrameworkSession frameworkSession) {
        super(frameworkSession);
    }

    public interface Listener {
        void onValidatedItemsUpdated(ValidatedItemSet itemFeature);
    }

    @Override
    protected void sendDidUpdate() {
        // Posting means listeners run later on the worker thread, after the caller has returned.
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            l.onValidatedItemsUpdated(this);
        }
    }

    /**
     * Returns the live list, not a copy, so the lock covers only fetching the reference and
     * changes the caller makes show up here.
     */
    public synchronized List<IntPairItem> getIntegerItems() {
        return integerItems;
    }

    /**
     * As with getIntegerItems, the caller gets the list itself.
     */
    public synchronized List<LongValidatedItem> getLongItems() {
        return longItems;
    }

}
