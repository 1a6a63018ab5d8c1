/*
 * Runs server version checks and firmware downloads on a background FwUpdateHelper task, and
 * passes their results to registered event handlers, along with chip-write progress that callers
 * report through the public callbacks. create must be called first: it builds the
 * FwUpdateEventHandlerManager that registration, downloads and callbacks use, and stores the
 * context that initFwUpdateHelper needs. Each check or download builds a fresh helper, cancelling
 * one that is still running. The shared downloadListener turns each result into a MESSAGE_END,
 * MESSAGE_ERROR or MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE event. The write-to-chip callbacks also
 * set the earphone state on the SecTypeCEarphone singleton, and destroy clears the handlers,
 * cancels a running helper and drops the context.
 */
package com.sec.android.usb.audio.fota.synaptics;

import android.content.Context;
import android.os.AsyncTask;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.fota.FwUpdateEventHandler;
import com.sec.android.usb.audio.fota.FwUpdateEventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdateHelper;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.FwUpdaterUtil;
import com.sec.android.usb.audio.fota.FwVersionInfo;
import com.sec.android.usb.audio.fota.IFwUpdaterBaseListener;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.HashMap;

public class FwUpdateSynaptics implements FwUpdaterBase{

    private static final String TAG = "FwUpdateSynaptics";

    /**
     * Optional. When set, it supplies the current firmware version if none is known and receives
     * the path of each completed download.
     */
    private FwUpdaterSynapticsListener listener = null;

    private FwUpdateHelper mFwUpdateHelper;

    private Context mContext;

    /**
     * Compared case-insensitively with the server version in onVersionChecked. If it is null or
     * empty there, it is filled from the listener and kept for later checks.
     */
    private String mCurrentVersion;

    private FwUpdateEventHandlerManager mFwUpdateEventHandlerManager;


    public void setFwVersion(String version) {
        this.mCurrentVersion = version;
    }

    /**
     * Sends the START event before the task runs, so handlers see START before the END or ERROR
     * that downloadListener sends later. Needs create to have run first.
     */
    public void downloadFileFromServer(){
        SLog.d(TAG, "downloadFileFromServer");

        initFwUpdateHelper();

        mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_START,
                IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER);

        mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_BINARY_DOWNLOAD);
        mFwUpdateHelper.execute();
    }

    public void setFwUpdaterSynapticsListener(FwUpdaterSynapticsListener listener){
        this.listener = listener;
    }

    /**
     * The context stored here is used for the external cache folder, for broadcasts and for
     * deleting the update folder.
     */
    @Override
    public void create(Context context){
        mContext = context;
        mFwUpdateEventHandlerManager = new FwUpdateEventHandlerManager();


    }
    /**
     * After this, the manager and the context are null. The chip-write callbacks check the manager
     * for null, but downloadListener's callbacks do not, which is why the helper's listener is
     * cleared here as well.
     */
    @Override
    public void destroy(){
        SLog.d(TAG, "destroy");

        if(mFwUpdateEventHandlerManager != null){
            mFwUpdateEventHandlerManager.removeAll();
            mFwUpdateEventHandlerManager = null;
        }

        if(mFwUpdateHelper != null){
            if(mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING){
                mFwUpdateHelper.cancel(true);
            }

            mFwUpdateHelper.setDownloadListener(null);
        }
        mContext = null;
    }

    /**
     * Registration is skipped when either argument is null, or before create or after destroy.
     */
    @Override
    public void registListener(FwUpdateEventHandler eventHandler, IFwUpdaterBaseListener listener){
        SLog.d(TAG, "registListener");
        if(mFwUpdateEventHandlerManager != null && eventHandler != null && listener != null){
            mFwUpdateEventHandlerManager.add(eventHandler, listener);
        }
    }
    @Override
    public void unregistListener(FwUpdateEventHandler eventHandler){
        SLog.d(TAG, "FwUpdateEventHandler");
        if(mFwUpdateEventHandlerManager != null && eventHandler != null){
            mFwUpdateEventHandlerManager.remove(eventHandler);
        }
    }

    @Override
    public void enableTestServer(boolean enable){

    }

    /**
     * Unlike a download, no START event is sent; the only reply is the event from
     * onVersionChecked.
     */
    private void checkServerVersion(){
        initFwUpdateHelper();

        mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_VERSION_CHECK);
        mFwUpdateHelper.execute();
    }

    @Override
    public void requestCheckFwUpdateAvailable(){
        SLog.d(TAG, "requestCheckFwUpdateAvailable");
        checkServerVersion();
    }

    /**
     * Always returns null; version details reach handlers through the VersionInfo event instead.
     */
    @Override
    public ArrayList<FwVersionInfo> getFwVersionInfo(){
        return null;
    }

    /**
     * Only sends the local broadcast. Progress and the result come back through updateFwProgress,
     * deviceWillRebootIntoFirmwareUpdateMode and didCompleteFirmwareUpdate.
     */
    @Override
    public void startUpdate() {
        CommonUtils.sendLocalBroadcastEvent(mContext, LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_START_FOTA);
    }
    /**
     * A new helper is built on every call because an AsyncTask instance can be executed only once.
     * A running helper is cancelled first; a finished one is simply replaced.
     */
    private void initFwUpdateHelper() {
        if (mFwUpdateHelper != null) {
            SLog.d(TAG, "mFwUpdateHelper is: " + mFwUpdateHelper.getStatus());
            if (mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                SLog.d(TAG, "mFwUpdateHelper is RUNNING. It should be initialize");
                mFwUpdateHelper.cancel(true);
                mFwUpdateHelper = null;
            }
        } else {
            SLog.d(TAG, "mFwUpdateHelper is null");
        }

        String updateFolder = mContext.getExternalCacheDir().getAbsolutePath();
        mFwUpdateHelper = new FwUpdateHelper(updateFolder);
        mFwUpdateHelper.setDownloadListener(downloadListener);
    }
    /**
     * Shared by every helper that initFwUpdateHelper creates, so results from checks and downloads
     * all arrive here.
     */
    private FwUpdateHelper.DownloadListener downloadListener = new FwUpdateHelper.DownloadListener() {
        @Override
        public void onDownloadCompleted(String downloadedFilePath) {
            // Sends END for the download with 1 as the last argument, the same value
            // didCompleteFirmwareUpdate sends for a finished chip write.
            mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_END,
                    IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER, 1);
            if (listener != null) {
                listener.onDownloadFileCompleted(downloadedFilePath);
            }
        }

        @Override
        public void onDownloadFailed(int errorCode) {
            // Other error codes send no event, but the update folder is still deleted.
            switch (errorCode) {
                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_SERVER:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_SERVER");
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_SERVER);
                    break;

                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_VERSION:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_VERSION");
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_VERSION);
                    break;

                case FwUpdaterUtil.DOWNLOAD_FAIL_ERROR_CODE_CANCEL:
                    SLog.d(TAG, "onDownloadFailed - DOWNLOAD_FAIL_ERROR_CODE_CANCEL");
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FAIL_ERROR_CODE_CANCELED);
                    break;

                default:
                    break;
            }

            FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_SYNAPTIC);
        }

        @Override
        public void onVersionChecked(String serverVersion, int bundleSize, ArrayList<HashMap<String, String>> description, ArrayList<String> nationType) {
            boolean updateAvailable = false;
            // The version is asked of the listener only while it is unknown. After that the cached
            // value is used, even if the device's firmware changes.
            if (listener != null && (mCurrentVersion == null || mCurrentVersion.length() == 0)) {
                mCurrentVersion = listener.getFwVersion();
            }

            SLog.d(TAG, "onVersionChecked : Current version :" + mCurrentVersion + "  Server version : " + serverVersion);
            // An unknown current version, or no server version from a failed check, only allows an
            // update when forced
            if ((mCurrentVersion != null) && (serverVersion != null) && !mCurrentVersion.equalsIgnoreCase(serverVersion)) {
                SLog.d(TAG, "onVersionChecked :  server version is lastest");
                updateAvailable = true;
            } else if (FwUpdaterUtil.forceUpdateTestFolderExist()) {
                SLog.d(TAG, "Force Update option!");
                updateAvailable = true;
            }
            SLog.d(TAG, "onVersionChecked update available : " + updateAvailable);

            // The event is sent whether or not an update is available, so every check gets a
            // reply.
            FwUpdateEventHandler.VersionInfo versionInfo = new FwUpdateEventHandler.VersionInfo(
                    updateAvailable, serverVersion, bundleSize, description, nationType);
            mFwUpdateEventHandlerManager.invokeSelfListener(
                    FwUpdateEventHandler.MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE, versionInfo);
        }
    };

    /**
     * Sets the downloading state on every call, even when the manager is gone. The percentage is
     * reported against a maximum of 100, so 40 means 40 of 100.
     */
    public void updateFwProgress(int percentage){
            SecTypeCEarphone.getInstance().setEarphoneState(
                    SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_DOWNLOADING);
            FwUpdateEventHandler.ProgressData object = new FwUpdateEventHandler.ProgressData(
                    IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP, 100, percentage);

            if(mFwUpdateEventHandlerManager != null){
                mFwUpdateEventHandlerManager.invokeSelfListener(
                        FwUpdateEventHandler.MESSAGE_PROGRESS, 0, 0, object);
            }
    }

    /**
     * Marks the write finished, sends END for the write-to-chip type, then deletes the downloaded
     * files. The failed-download path also deletes this folder.
     */
    public void didCompleteFirmwareUpdate(){
        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FINISHED);

        if(mFwUpdateEventHandlerManager != null){
            mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_END,
                    IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP, 1);
        }
        FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_SYNAPTIC);
    }

    /**
     * Sends the START that pairs with the END from didCompleteFirmwareUpdate for the write-to-chip
     * type.
     */
    public void deviceWillRebootIntoFirmwareUpdateMode(){
        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_READY_REBOOT_TO_DFU);

        if(mFwUpdateEventHandlerManager != null){
            mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_START,
                    IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP);
        }
    }

    /**
     * getFwVersion is called only while mCurrentVersion is null or empty.
     */
    public interface  FwUpdaterSynapticsListener{
        public void onDownloadFileCompleted(String path);
        public String getFwVersion();
    }


}
