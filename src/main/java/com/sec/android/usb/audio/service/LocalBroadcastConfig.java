/*
 * Holds the constants for the app's local broadcasts: an intent filter string, an extra key, and
 * integer event codes from 1 to 11. EarphoneStateManager sends the attached, detached, start FOTA
 * service and start FOTA events when USB devices come and go.
 */
package com.sec.android.usb.audio.service;

public class LocalBroadcastConfig {
    public static final String LOCAL_INTENT_FILTER = "bq_earphone_setting_service";
    public static final String MESSAGE_KEY = "message";

    // event definition.
    public final static int LOCAL_BROADCAST_EVENT_SERVICE_STARTED = 1;
    public final static int LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY = 2;
    public final static int LOCAL_BROADCAST_EVENT_EARPHONE_ATTACHED = 3;
    public final static int LOCAL_BROADCAST_EVENT_EARPHONE_DETACHED = 4;
    public final static int LOCAL_BROADCAST_EVENT_SERVICE_END = 5;
    public final static int LOCAL_BROADCAST_EVENT_PERMISSION_DENY = 6;
    public final static int LOCAL_BROADCAST_EVENT_FOTA_FAILED = 7;
    public static final int LOCAL_BROADCAST_EVENT_START_FOTA_SERVICE = 8;
    public final static int LOCAL_BROADCAST_EVENT_START_FOTA = 9;
    public final static int LOCAL_BROADCAST_EVENT_CHANGE_DOWNLOAD_MODE_FOTA = 10;
    public final static int LOCAL_BROADCAST_EVENT_CANCEL_FOTA = 11;
}
