package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.diagnostics.OversightFlag;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the given OversightFlag list without copying it, so changes made through the caller's
 * reference show here. Updates reach listeners on the worker thread.
 */
public class ItemFeature extends FeatureActive {
    private final List<OversightFlag> items;
    private List<ItemFeature.Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean dirty = false;

    protected ItemFeature(FrameworkSession frameworkSession, List<OversightFlag> list) {
        super(frameworkSession);
        items = list;
    }

    @Override
    protected void sendDidUpdate() {
        mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
    }

    private void notifyListeners() {
        for (ItemFeature.Listener l : listeners) {
            l.onItemsUpdated(this);
        }
    }

    public interface Listener {
        void onItemsUpdated(ItemFeature itemFeature);
    }
}
