/*
 * Runs the BES firmware update flow. Call create first to set the context and handler manager,
 * then register handler and listener pairs. A version check or a binary download each runs a fresh
 * FwUpdateHelper, whose DownloadListener callbacks become MESSAGE_* events through the handler
 * manager. startUpdate only broadcasts a request to switch the device to download mode. The file
 * path of a finished download goes to the FwUpdaterBesListener, and the device-side methods then
 * report the write-to-chip phase and set the earphone state.
 */
package com.sec.android.usb.audio.fota.bes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.fota.FwUpdateEventHandler;
import com.sec.android.usb.audio.fota.FwUpdateEventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdateHelper;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.FwUpdaterUtil;
import com.sec.android.usb.audio.fota.FwVersionInfo;
import com.sec.android.usb.audio.fota.IFwUpdaterBaseListener;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.HashMap;

public class FwUpdaterBes implements FwUpdaterBase {

    private final static String TAG = "FwUpdaterBes";
    private Context mContext;
    private FwUpdateEventHandlerManager mFwUpdateEventHandlerManager;
    /**
     * Set through setCurrentVersion, or filled from the FwUpdaterBesListener when a version check
     * finds it null or empty.
     */
    private String mCurrentVersion;
    private FwUpdateHelper mFwUpdateHelper;
    private FwVersionInfo mCurrentFwVersionInfo;
    /**
     * Supplies the device's firmware version on demand and receives the path of each downloaded
     * file.
     */
    private FwUpdaterBesListener listener;

    public interface FwUpdaterBesListener {
        public void onDownloadFileCompleted(String filePath);
        public String getFwVersion();
    }

    public void setFwUpdaterBesListener(FwUpdaterBesListener listener) {
       this.listener = listener;
    }

    @Override
    public void create(Context context) {
        mContext = context;
        mFwUpdateEventHandlerManager = new FwUpdateEventHandlerManager();
    }

    /**
     * After destroy the handler manager is null. The register, unregister and device-side
     * callbacks check for that. requestCheckFwUpdateAvailable and downloadFileFromServer need
     * create to run again, because they use mContext.
     */
    @Override
    public void destroy() {
        SLog.d(TAG, "destroy");

        if (mFwUpdateEventHandlerManager != null) {
            mFwUpdateEventHandlerManager.removeAll();
            mFwUpdateEventHandlerManager = null;
        }

        if (mFwUpdateHelper != null) {
            if (mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                mFwUpdateHelper.cancel(true);
            }

            mFwUpdateHelper.setDownloadListener(null);
        }
        mContext = null;
    }

    @Override
    public void registListener(FwUpdateEventHandler handler,
            IFwUpdaterBaseListener listener) {
        SLog.d(TAG, "registListener");
        if (mFwUpdateEventHandlerManager != null && handler != null && listener != null) {
            mFwUpdateEventHandlerManager.add(handler, listener);
        }
    }

    @Override
    public void unregistListener(FwUpdateEventHandler handler) {
        SLog.d(TAG, "FwUpdateEventHandler");
        if (mFwUpdateEventHandlerManager != null && handler != null) {
            mFwUpdateEventHandlerManager.remove(handler);
        }

    }

    @Override
    public void requestCheckFwUpdateAvailable() {
        SLog.d(TAG, "requestCheckFwUpdateAvailable");
        checkServerVersion();
    }

    private void sendLocalBroadcastEvent(Context context, int eventId) {
        SLog.d(TAG, "sendLocalBroadcastEvent : " + eventId);
        Intent intent = new Intent(LocalBroadcastConfig.LOCAL_INTENT_FILTER);
        intent.putExtra(LocalBroadcastConfig.MESSAGE_KEY, eventId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only the broadcast is sent here. The download itself starts when downloadFileFromServer is
     * called.
     */
    @Override
    public void startUpdate() {
        sendLocalBroadcastEvent(mContext, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_CHANGE_DOWNLOAD_MODE_FOTA);
    }

    private void checkServerVersion() {
        initFwUpdateHelper();
        mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_VERSION_CHECK);
        mFwUpdateHelper.execute();
    }

    /**
     * A new helper is built on every call because an AsyncTask can be executed only once. A
     * running helper is cancelled first, and a finished one is simply replaced. mContext must be
     * set, so create has to run before this method.
     */
    private void initFwUpdateHelper() {
        if (mFwUpdateHelper != null) {
            SLog.d(TAG, "mFwUpdateHelper is: "+mFwUpdateHelper.getStatus());
            if (mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                SLog.d(TAG, "mFwUpdateHelper is RUNNING. It should be initialize");
                mFwUpdateHelper.cancel(true);
                mFwUpdateHelper = null;
            }
        } else {
            SLog.d(TAG, "mFwUpdateHelper is null");
        }

        String path = mContext.getExternalCacheDir().getAbsolutePath();
        mFwUpdateHelper = new FwUpdateHelper(path);
        mFwUpdateHelper.setDownloadListener(new FwUpdateHelper.DownloadListener() {

            @Override
            public void onDownloadFailed(int errorCode) {
                // Example: DOWNLOAD_FAIL_ERROR_CODE_VERSION (1) becomes
                // ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_VERSION (5). An unknown code sends no error,
                // but the folder below is still deleted.
                switch (errorCode) {
                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_SERVER");
                    mFwUpdateEventHandlerManager.invokeSelfListener(
                            FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_SERVER);
                    break;
                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_VERSION:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_VERSION");
                    mFwUpdateEventHandlerManager.invokeSelfListener(
                            FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_VERSION);
                    break;
                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_CANCEL:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_CANCEL");
                    mFwUpdateEventHandlerManager.invokeSelfListener(
                            FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_CANCELED);
                    break;
                default:
                    break;
                }

                // Partial downloads are cleared on every failure path.
                FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_BES_FMR);
            }

            @Override
            public void onDownloadCompleted(String filePath) {
                // The download phase ends with success flag 1. The file stays in the cache folder
                // until didCompleteFirmwareUpdate deletes it.
                mFwUpdateEventHandlerManager.invokeSelfListener(
                        FwUpdateEventHandler.MESSAGE_END,
                        IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER, 1);
                if (listener != null) listener.onDownloadFileCompleted(filePath);
            }

            @Override
            public void onVersionChecked(String serverVersion, int fileSize,
                    ArrayList<HashMap<String, String>> description,
                    ArrayList<String> nationType) {

                if (listener != null) {
                    // The lookup runs only when a listener is set. If the value is still empty
                    // afterwards, the else branch below is taken, because "".contains("1.0.4") is
                    // false, and the update is offered.
                    if(mCurrentVersion == null || mCurrentVersion.length() == 0)
                        mCurrentVersion = listener.getFwVersion();
                }

                boolean versionUpdate = false;
                SLog.d(TAG, "onVersionChecked : Current version :"+mCurrentVersion+"  Server version : "+serverVersion);

                // contains is used rather than equals. Current "V1.0.4" with server "1.0.4" counts
                // as up to date, while current "1.0.3" with server "1.0.4" offers the update. With
                // no current version, only the force-update marker folder enables it. A failed check
                // has no server version.
                if(mCurrentVersion == null || serverVersion == null || mCurrentVersion.contains(serverVersion)) {
                    if(FwUpdaterUtil.forceUpdateTestFolderExist()) {
                        SLog.d(TAG, "Force Update option!");
                        versionUpdate = true;
                    }
                }
                else {
                    SLog.d(TAG, "onVersionChecked :  server version is lastest");
                    versionUpdate = true;
                }

                SLog.d(TAG, "onVersionChecked update available : "+versionUpdate);
                // The decision is sent with the server version, file size, descriptions and locale
                // list, the same values that onCheckedFotaUpdateAvailable takes.
                FwUpdateEventHandler.VersionInfo versionInfo =
                        new FwUpdateEventHandler.VersionInfo(versionUpdate,
                                            serverVersion, fileSize, description, nationType);

                mFwUpdateEventHandlerManager.invokeSelfListener(
                        FwUpdateEventHandler.MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE,
                        versionInfo);
            }
        });
    }

    public void setCurrentVersion(String version) {
        mCurrentVersion = version;
    }

    /**
     * The total is fixed at 100, so progress is treated as a percentage: a value of 40 reports 40
     * of 100. The earphone state is set on every call, even after destroy, when no event can be
     * sent.
     */
    public void updateFwProgress(int progress) {
        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_DOWNLOADING);
        FwUpdateEventHandler.ProgressData progressData =
                new FwUpdateEventHandler.ProgressData(
                        IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP,
                        100,
                        progress);

        if (mFwUpdateEventHandlerManager != null) {
            mFwUpdateEventHandlerManager.invokeSelfListener(
                    FwUpdateEventHandler.MESSAGE_PROGRESS,
                    0, 0, progressData);
        }
    }

    /**
     * The write-to-chip phase ends with success flag 1, and then the cached BES download folder is
     * removed.
     */
    public void didCompleteFirmwareUpdate() {
        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FINISHED);
        if(mFwUpdateEventHandlerManager != null) {
            mFwUpdateEventHandlerManager.invokeSelfListener(
                    FwUpdateEventHandler.MESSAGE_END,
                    IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP, 1);
        }
        FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_BES_FMR);
    }

    /**
     * Marks the start of the write-to-chip phase. updateFwProgress and didCompleteFirmwareUpdate
     * then report the same phase.
     */
    public void deviceWillRebootIntoFirmwareUpdateMode() {
        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_READY_REBOOT_TO_DFU);
        if(mFwUpdateEventHandlerManager != null) {
            mFwUpdateEventHandlerManager.invokeSelfListener(
                    FwUpdateEventHandler.MESSAGE_START,
                    IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP);
        }
    }

    /**
     * The download phase's start is sent before the helper runs. Its end or failure arrives later
     * through the DownloadListener that initFwUpdateHelper installed.
     */
    public void downloadFileFromServer() {
        SLog.d(TAG, "downloadFileFromServer");
        initFwUpdateHelper();
        mFwUpdateEventHandlerManager.invokeSelfListener(
            FwUpdateEventHandler.MESSAGE_START,
            IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER);

        mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_BINARY_DOWNLOAD);
        mFwUpdateHelper.execute();
    }

    /**
     * Callers get null rather than a list from this class and must handle that.
     */
    @Override
    public ArrayList<FwVersionInfo> getFwVersionInfo() {
        return null;
    }

    @Override
    public void enableTestServer(boolean enableTestServer) {

    }
}
