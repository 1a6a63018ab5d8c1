/*
 * Contract for a manager that connects to the device and runs a firmware update. Its status codes
 * run from 0 (none) through updatable, updating and updated to 4 (error).
 */
package com.sec.android.usb.audio.fota;

import android.content.Intent;

public interface IFotaManager {
    public static final int FOTA_STATUS_NONE = 0;
    public static final int FOTA_STATUS_UPDATABLE = 1;
    public static final int FOTA_STATUS_UPDATING = 2;
    public static final int FOTA_STATUS_UPDATED = 3;
    public static final int FOTA_STATUS_ERROR = 4;

    public boolean connectDevice();
    public boolean isConnectedDevice();
    public void startFota(Intent intent);
    public void stopFota();
    public void deviceChangeDownloadMode();
    public void onConfigurationChanged();
}
