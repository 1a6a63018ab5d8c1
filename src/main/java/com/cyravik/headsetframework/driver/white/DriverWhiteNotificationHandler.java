/*
 * Keeps, for each NotificationType, the runnables registered for it, and when a set of
 * notification types arrives, runs each matching runnable once.
 */
package com.cyravik.headsetframework.driver.white;

import com.cyravik.headsetframework.dispatch.HexFormatter;
import com.cyravik.headsetframework.dispatch.Logger;
import com.cyravik.headsetframework.hvci.NotificationType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DriverWhiteNotificationHandler {

    private final Map<NotificationType, ArrayList<Runnable>> listeners = new EnumMap<>(NotificationType.class);
    private final Logger logger;

    public DriverWhiteNotificationHandler(Logger logger) {
        this.logger = logger;
    }

    /**
     * Creates the list on first registration. The same runnable can be added more than once or
     * under several types, and dispatchNotifications collapses such repeats.
     */
    public void addNotificationListener(NotificationType type, Runnable runnable) {
        ArrayList<Runnable> runnables = listeners.get(type);
        if(runnables == null) {
            runnables = new ArrayList<>();
        }
        runnables.add(runnable);
        listeners.put(type, runnables);
    }

    public void dispatchNotifications(Set<NotificationType> notifications) {
        logger.info("DriverWhiteNotificationHandler", HexFormatter.join(", ", new ArrayList<>(notifications)));

        // Each listener runs at most once, even when registered for several notifications
        HashSet<Runnable> uniqueRunnables = new HashSet<>();
        // Types with no listeners and null entries are skipped. Runnables then run in HashSet
        // order, not registration order; an empty set only logs.
        for(NotificationType type : notifications) {
            final ArrayList<Runnable> runnables = listeners.get(type);
            if (runnables != null) {
                for (Runnable runnable : runnables) {
                    if (runnable != null) {
                        uniqueRunnables.add(runnable);
                    }
                }
            }
        }

        for(Runnable runnable : uniqueRunnables) {
            runnable.run();
        }
    }
}
