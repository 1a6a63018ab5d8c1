/*
 * Defines the contract for a firmware updater: bind it to a context with create, register handler
 * and listener pairs, request an update check, start the update, and release everything with
 * destroy. The error codes 0 to 6 are the values passed with error messages, and FwUpdaterBes maps
 * its helper's download failures onto codes 4 to 6.
 */
package com.sec.android.usb.audio.fota;

import android.content.Context;

import java.util.ArrayList;

public interface FwUpdaterBase {

    public static final int ERROR_CODE_UNKNOWN = 0;
    public static final int ERROR_CODE_INTERNET_PERMISSION_DENIED = 1;
    public static final int ERROR_CODE_VARIFICATION_ERROR = 2;
    public static final int ERROR_CODE_DOWNLOAD_FILE_FROM_SERVER_INVALID = 3;
    public static final int ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_SERVER = 4;
    public static final int ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_VERSION = 5;
    public static final int ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_CANCELED = 6;

    public void create(Context context);
    public void destroy();
    public void registListener(FwUpdateEventHandler handler, IFwUpdaterBaseListener listener);
    public void unregistListener(FwUpdateEventHandler handler);
    public void requestCheckFwUpdateAvailable();
    public void startUpdate();
    public void enableTestServer(boolean enabled);

    public ArrayList<FwVersionInfo> getFwVersionInfo();
}
