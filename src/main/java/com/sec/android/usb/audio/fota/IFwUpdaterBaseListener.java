/*
 * Callbacks for firmware update events. onStart, onProgress, onEnd and onError each receive a
 * phase type, 1 for downloading from the server or 2 for writing to the chip, and
 * onCheckedFotaUpdateAvailable carries the result of a version check.
 */
package com.sec.android.usb.audio.fota;

import java.util.ArrayList;
import java.util.HashMap;

public interface IFwUpdaterBaseListener {

    public static final int UPDATE_TYPE_DOWNLOAD_FROM_SERVER = 1;
    public static final int UPDATE_TYPE_WRITE_TO_CHIP = 2;

    public void onCheckedFotaUpdateAvailable(boolean updateAvailable, String version,
                        int fileSize, ArrayList<HashMap<String, String>> description,
                        ArrayList<String> locale);
    public void onStart(int type);
    public void onProgress(int type, int total, int progress);
    public void onEnd(int type, boolean success);
    public void onError(int type, int errorcode);
}
