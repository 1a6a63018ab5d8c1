/*
 * Records notification packets from the headset and builds the status packet that acknowledges
 * each one. handle maps the opcode and parameter to a NotificationType and stores valid ones in
 * one of two sets guarded by this object's lock. It runs the callback only when both sets were
 * empty beforehand. drain then copies and empties the sets, so the next notification fires the
 * callback again. Custom action notifications are kept by parameter value and all others by type,
 * so repeats before a drain collapse into one entry.
 */
package com.cyravik.headsetframework.hvci;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

/**
 * An HVCI notifications handler
 */
public class HvciNotificationHandler {
    private final Set<NotificationType> notifications = new HashSet<>();
    private final Set<Integer> customActionIds = new HashSet<>();
    private final Runnable callback;

    /**
     * Constructor
     * @param callback A function to be called if a notification is received when the
     * notification list was previously empty.
     */
    HvciNotificationHandler(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Handles a notification packet
     * @param notification A notification packet.
     * @return A notification response packet (to be sent in acknowledgement).
     * @throws InvalidParameterException inPacket is not a notification.
     */
    HvciRequestPacket handle(HvciInPacket notification) {
        if (notification.getPacketType() != HvciInPacket.PacketType.NOTIFICATION) {
            throw new InvalidParameterException(
                    "inPacket is not a notification: " + notification.toString());
        }

        final NotificationType notificationType =
                NotificationType.fromCode(notification.getOpcode(), notification.getParameter());

        final HvciRequestPacket response;
        // Unknown codes are acknowledged with status 0xFFFD, which as a short is -3 and reads
        // INVALID_PARAM in HvciStatusCodes. Valid ones get 0x0001, which reads SUCCESS.
        if (notificationType == NotificationType.INVALID) {
            response =
                    HvciRequestPacket.buildStatus(notification.getOpcode(), notification.getParameter(),
                            (short) (0xFFFD));
        } else {
            DispatchResult dispatchResult = register(notificationType, notification.getParameter());

            // The callback runs after register has released the lock, on the thread that called
            // handle.
            if(dispatchResult == DispatchResult.CALLBACK) {
                dispatch();
            }

            response =
                    HvciRequestPacket.buildStatus(notification.getOpcode(), notification.getParameter(),
                            (short) (0x0001));
        }

        return response;
    }

    private synchronized DispatchResult register(NotificationType notificationType, int parameter) {
        // Emptiness is tested before the add. Of several notifications arriving before a drain,
        // only the first returns CALLBACK.
        boolean notificationListWasEmpty = customActionIds.isEmpty() && notifications.isEmpty();
        DispatchResult dispatchResult = notificationListWasEmpty
                ? DispatchResult.CALLBACK
                : DispatchResult.NO_CALLBACK;

        if(notificationType == NotificationType.HVCI_D2H_CUSTOM_ACTION_NOTIFICATION) {
            customActionIds.add(parameter);
        } else {
            notifications.add(notificationType);
        }

        return dispatchResult;
    }

    private void dispatch() {
        callback.run();
    }

    synchronized Snapshot drain() {
        // Snapshot copies both sets, so clearing them afterwards leaves the returned snapshot
        // intact.
        Snapshot snapshot = new Snapshot(notifications, customActionIds);
        customActionIds.clear();
        notifications.clear();
        return snapshot;
    }

    synchronized void clear() {
        notifications.clear();
        customActionIds.clear();
    }

    public static class Snapshot {
        private final Set<NotificationType> notifications;
        private final Set<Integer> customActionIds;

        /**
         * Copies are taken so the snapshot is unaffected by later adds or clears on the handler.
         * The getters hand out these copies directly.
         */
        public Snapshot(Set<NotificationType> notifications, Set<Integer> customActionIds) {
            this.notifications = new HashSet<>(notifications);
            this.customActionIds = new HashSet<>(customActionIds);
        }

        public Set<NotificationType> getNotifications() {
            return this.notifications;
        }

        public Set<Integer> getCustomActionIds() {
            return this.customActionIds;
        }
    }

    private enum DispatchResult {
        CALLBACK,
        NO_CALLBACK
    }
}
