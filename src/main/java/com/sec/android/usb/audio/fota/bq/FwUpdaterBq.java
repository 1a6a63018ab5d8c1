/*
 * Runs firmware-over-the-air updates for a USB headset. It reads the device's current firmware
 * version through the headset framework and runs an FwUpdateHelper task that either checks the
 * server version or downloads a binary into the external cache directory. A downloaded .dfu file
 * is checked with FirmwareUpdate.validateFile before the framework writes it to the chip. Results
 * go back to registered handlers through FwUpdateEventHandlerManager as START, PROGRESS, END,
 * ERROR and version-checked messages, and SecTypeCEarphone's earphone state is moved along at each
 * stage. create must run before listeners are registered or a helper is built, and
 * requestCheckFwUpdateAvailable and startUpdate do nothing until setCirrusHeadsetFramework has
 * supplied a headset.
 */
package com.sec.android.usb.audio.fota.bq;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyravik.headsetframework.api.DeviceInformation;
import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.FirmwareVersion;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.PendingFirmwareUpdate;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.fota.FwUpdateEventHandler;
import com.sec.android.usb.audio.fota.FwUpdateEventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdateHelper;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.FwUpdaterUtil;
import com.sec.android.usb.audio.fota.FwVersionInfo;
import com.sec.android.usb.audio.fota.IFwUpdaterBaseListener;
import com.sec.android.usb.audio.util.SLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FwUpdaterBq implements FwUpdaterBase {
    private static final String TAG = "FwUpdaterBq";
    private static final String PRODUCT_NAME = "White USB Headset_";
    private static final String PRODUCT_NAME_FOR_TEST_SERVER = "Test-White USB Headset_";
    private static final String LOCALE_NAME = "global";
    private static final String ERROR_MSG_VERIFICATION_ERROR = "Verification";
    private static final String ERROR_MSG_INTERNET_PERMISSION_DENIED = "java.lang.SecurityException: Permission denied (missing INTERNET permission?)";


    private static final String[] LOCAL_FOTA_TEST_DESCRIPTION = {
            " Update detail 1",
            " Update detail 2",
            " Update detail 3",
            " Update detail 4"
    };

    private Context mContext;
    private Headset mHeadset;
    /**
     * Filled from the first entry of getFwVersionInfo by requestCheckFwUpdateAvailable;
     * onVersionChecked reads its version string when comparing against the server.
     */
    private FwVersionInfo mCurrentFwVersionInfo = null;
    /**
     * Taken from the headset in setCirrusHeadsetFramework and used to validate binaries and to
     * start or continue the chip write.
     */
    private FirmwareUpdate mCirrusFirmwareUpdate;
    private FwUpdateEventHandlerManager mFwUpdateEventHandlerManager;
    private FwUpdateHelper mFwUpdateHelper;
    /**
     * Built once in create and passed to both startUpdate and continueUpdate on the framework, so
     * a fresh update and a resumed one report through the same callbacks.
     */
    private FirmwareUpdate.UpdateListener mCirrusLibFwUpdateListener;
    /**
     * Set only after a downloaded binary passes validation, and reset to null whenever a version
     * check reports an update, so startUpdate downloads again instead of reusing an older file.
     */
    private String mFirmwareFilePath = null;

    @Override
    public void create(Context context) {
        SLog.d(TAG, "create");
        mContext = context;
        // registListener and unregistListener return without effect while this manager is null,
        // that is, before create or after destroy.
        mFwUpdateEventHandlerManager = new FwUpdateEventHandlerManager();

        // The listener has to exist before any update starts, because jumpToDownloadMode and
        // continueUpdate hand it to the framework.
        initCirrusLibEventListener();
    }

    @Override
    public void destroy() {
        SLog.d(TAG, "destroy");
        if (mFwUpdateEventHandlerManager != null) {
            // Handlers are dropped first; the chip-update callbacks check the manager for null, so
            // events arriving after destroy are not forwarded.
            mFwUpdateEventHandlerManager.removeAll();
            mFwUpdateEventHandlerManager = null;
        }
        if (mFwUpdateHelper != null) {
            // Only a task still running is cancelled; the listener is detached either way so the
            // helper no longer holds a callback into this object.
            if (mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
                mFwUpdateHelper.cancel(true);
            }
            mFwUpdateHelper.setDownloadListener(null);
        }
        mContext = null;
    }

    @Override
    public void registListener(FwUpdateEventHandler handler, IFwUpdaterBaseListener listener) {
        SLog.d(TAG, "registListener");
        if (mFwUpdateEventHandlerManager == null || handler == null || listener == null) {
            return;
        }

        mFwUpdateEventHandlerManager.add(handler, listener);
    }
    @Override
    public void unregistListener(FwUpdateEventHandler handler) {
        SLog.d(TAG, "FwUpdateEventHandler");
        if (mFwUpdateEventHandlerManager == null || handler == null) {
            return;
        }
        mFwUpdateEventHandlerManager.remove(handler);
    }

    @Override
    public void requestCheckFwUpdateAvailable() {
        SLog.d(TAG, "requestCheckFwUpdateAvailable");

        if(mHeadset == null) {
            SLog.d(TAG, "mHeadset==null error");
            return;
        }
        // When no version can be read, listeners still get a version-checked message marked not
        // available, and the server is never queried.
        if(mCurrentFwVersionInfo == null) {
            mCurrentFwVersionInfo = new FwVersionInfo();
        }
        ArrayList<FwVersionInfo> currentFwVerList = getFwVersionInfo();
        if (currentFwVerList == null || currentFwVerList.size() == 0) {
            FwUpdateEventHandler.VersionInfo version = new FwUpdateEventHandler.VersionInfo(false, null, 0, null, null);
            mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE, version);
            return;
        }
        // getFwVersionInfo builds a one-element list, so only this entry matters.
        mCurrentFwVersionInfo = currentFwVerList.get(0);
        SLog.d(TAG, "requestCheckFwUpdateAvailable  Current Fw Version = " + mCurrentFwVersionInfo.version);
        checkServerVersion();
    }

    private void checkServerVersion() {
        // A fresh helper is made for every check because an AsyncTask instance can be executed
        // only once.
        initFwUpdateHelper();
        mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_VERSION_CHECK);
        mFwUpdateHelper.execute();
    }

    private String getBinaryFilePath(String folderPath) {
        String filePath = null;
        File binaryFolder = new File(folderPath);
        File[] binaryFile = binaryFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                SLog.d(TAG, "pathName : " + pathName);
                // Matching is case-insensitive under Locale.US, so "FW.DFU" is accepted on any
                // device locale.
                return pathName.getName().toLowerCase(Locale.US).endsWith(".dfu");
            }
        });

        // If the folder holds several .dfu files the last one listed wins; with none, null is
        // returned and validation of that path decides the outcome.
        for (File file : binaryFile) {
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }

    private void initFwUpdateHelper() {
        // A task still running is cancelled before being replaced, so a new check or download does
        // not wait behind an old one.
        if (mFwUpdateHelper != null && mFwUpdateHelper.getStatus() == AsyncTask.Status.RUNNING) {
            SLog.d(TAG, "mFwUpdateHelper is RUNNING. It should be initialize");
            mFwUpdateHelper.cancel(true);
            mFwUpdateHelper = null;
        }
        String updateFilePath = null;

        // Both the version check and the binary download use the app's external cache directory as
        // their base path.
        File f = mContext.getExternalCacheDir();
        updateFilePath = f.getAbsolutePath();

        mFwUpdateHelper = new FwUpdateHelper(updateFilePath);
        mFwUpdateHelper.setDownloadListener(new FwUpdateHelper.DownloadListener() {

            @Override
            public void onDownloadCompleted(String folderPath) {
                String binaryPath = getBinaryFilePath(folderPath);
                SLog.d(TAG, "onDownloadCompleted - " + binaryPath);

                // On success the path is kept, listeners get END for the download with 1 meaning
                // success, and the chip write starts at once; on failure the download folder is
                // deleted and ERROR is sent while mFirmwareFilePath stays as it was.
                if (mCirrusFirmwareUpdate.validateFile(binaryPath) == FirmwareUpdate.Result.FILE_VALID) {
                    SLog.d(TAG, "binary file is valid");
                    mFirmwareFilePath = binaryPath;
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_END,
                            IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER, 1);
                    jumpToDownloadMode(mFirmwareFilePath);
                }
                else {
                    SLog.d(TAG, "binary file is not valid");
                    FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_BQ);
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_ERROR,
                            ERROR_CODE_DOWNLOAD_FILE_FROM_SERVER_INVALID);
                }
            }

            @Override
            public void onDownloadFailed(int code) {
                // Each helper failure code maps to this class's matching error code; an unknown
                // code sends no message, but the download folder is still deleted below.
                switch (code) {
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
                    default :
                        break;
                }
                FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_BQ);
            }

            @Override
            public void onVersionChecked(String serverVersion, int binarySize,
                    ArrayList<HashMap<String, String>> description, ArrayList<String> nationType) {
                SLog.d(TAG, "onVersionChecked - current version : " + mCurrentFwVersionInfo.version +
                        " / server version : 0x" + serverVersion +
                        " / size : " + binarySize);

                boolean updateAvailableResult = false;
                if (serverVersion != null) {
                    try {
                        // Integer.decode reads the "0x" prefix as hex, so the device string parses
                        // directly and the bare server string gets the prefix added. Example:
                        // server "1A" gives 26 and device "0x00000019" gives 25, so 26 > 25 marks
                        // an update available. A value above 0x7FFFFFFF throws
                        // NumberFormatException and leaves the result false.
                        int currentVersion = Integer.decode(mCurrentFwVersionInfo.version);
                        int serverVersionNumber = Integer.decode("0x" + serverVersion);
                        SLog.d(TAG, "onVersionChecked check - server: " + serverVersionNumber + " device: " + currentVersion);
                        if (serverVersionNumber > currentVersion) {
                            SLog.d(TAG, "onVersionChecked :  server version is lastest");
                            mFirmwareFilePath = null;
                            updateAvailableResult = true;
                        } else {
                            // An equal or older server version is still offered when the
                            // force-update test folder exists.
                            if (FwUpdaterUtil.forceUpdateTestFolderExist()) {
                                SLog.d(TAG, "Force Update option!");
                                mFirmwareFilePath = null;
                                updateAvailableResult = true;
                            }
                        }

                    } catch (NumberFormatException e) {
                        SLog.d(TAG, "NumberFormatException - update is not available " + e.toString());
                    } catch (Exception e) {
                        SLog.d(TAG, "Exception - update is not available " + e.toString());
                    }
                }
                SLog.d(TAG, "onVersionChecked update available : " + updateAvailableResult);

                // A version-checked message always goes out, marked not available when
                // serverVersion is null or parsing failed.
                FwUpdateEventHandler.VersionInfo version =
                        new FwUpdateEventHandler.VersionInfo(updateAvailableResult, serverVersion, binarySize, description, nationType);
                mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_CHECKED_FOTA_UPDATE_AVAILABLE, version);
            }
        });
    }

    @Override
    public void startUpdate(){
        SLog.d(TAG, "startUpdate");
        if(mHeadset == null) {
            SLog.d(TAG, "mHeadset==null error");
            return;
        }
        // In local test mode the binary comes from FwUpdaterUtil; if it fails validation only a
        // log line is written and listeners hear nothing.
        if (FwUpdaterUtil.fwUpdateTestAvailable(mCurrentFwVersionInfo)) {
            String testBinaryFilePath = null;
            SLog.d(TAG, "Local fota test available");
            testBinaryFilePath = FwUpdaterUtil.getLocalBinaryPath(mCurrentFwVersionInfo);
            if (mCirrusFirmwareUpdate.validateFile(testBinaryFilePath) == FirmwareUpdate.Result.FILE_VALID) {
                SLog.d(TAG, "binary file is valid");
                SecTypeCEarphone.getInstance().setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED);
                jumpToDownloadMode(testBinaryFilePath);
            }
            else {
                SLog.d(TAG, "binary file is not valid");
            }
        } else {

            SLog.d(TAG, "Server fota");
            // On the server path the earphone state is set before either the direct write or the
            // download begins.
            SecTypeCEarphone.getInstance().setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED);
            // A binary already validated by an earlier download is written directly; otherwise a
            // download runs and onDownloadCompleted continues into jumpToDownloadMode.
            if (mFirmwareFilePath != null) {
                jumpToDownloadMode(mFirmwareFilePath);
            } else {
                SLog.d(TAG, "mFirmwareFilePath is null");
                // A new helper is needed because the one used by the version check has already
                // been executed.
                initFwUpdateHelper();

                mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_START,
                        IFwUpdaterBaseListener.UPDATE_TYPE_DOWNLOAD_FROM_SERVER);
                mFwUpdateHelper.setOption(FwUpdateHelper.HELPER_OPTION_BINARY_DOWNLOAD);
                mFwUpdateHelper.execute();
            }
        }
    }

    @Override
    public ArrayList<FwVersionInfo> getFwVersionInfo() {
        if (mHeadset == null) {
            SLog.d(TAG, "mHeadset==null error");
            return null;
        }
        ArrayList<FwVersionInfo> currentFirmwareInfoList = null;
        try {
            DeviceInformation deviceInformation = mHeadset.getDeviceInformation();
            if (deviceInformation != null) {
                ArrayList<FirmwareVersion> firmwareVersions
                        = deviceInformation.getFirmwareVersions();
                // The firmware and DSP version lists are only logged here; the result uses a
                // single firmware entry.
                for (int i = 0; i < firmwareVersions.size(); i++) {
                    SLog.d(TAG, "fw version[" + i + "]=" + firmwareVersions.get(i).getVersionNumber() +
                            "  label : " + firmwareVersions.get(i).getLabel());
                }

                ArrayList<FirmwareVersion> dspVersions
                        = deviceInformation.getDspVersions();
                for (int i = 0; i < dspVersions.size(); i++) {
                    SLog.d(TAG, "dspVersion[" + i + "]=" + dspVersions.get(i).getVersionNumber() +
                            "  label : " + dspVersions.get(i).getLabel());
                }
                // The version comes from index 8 of the firmware list; a shorter list throws, the
                // catch below swallows it, and null is returned, which
                // requestCheckFwUpdateAvailable reports as not available.
                String dfuVersion = firmwareVersions.get(8).getVersionNumber();
                currentFirmwareInfoList = new ArrayList<FwVersionInfo>();
                FwVersionInfo fwVersionInfo = new FwVersionInfo();
                // A version that FwUpdaterUtil.isOTPVersion accepts is replaced with "0x00000000",
                // so any positive server version compares as newer.
                if (FwUpdaterUtil.isOTPVersion(dfuVersion)) {
                    fwVersionInfo.version = "0x00000000";
                } else {
                    fwVersionInfo.version = dfuVersion;
                }
                // When device information is present and reading succeeds, the list holds exactly
                // one entry.
                currentFirmwareInfoList.add(fwVersionInfo);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return currentFirmwareInfoList;
    }


    public void setCirrusHeadsetFramework(Headset headset) {
        this.mHeadset = headset;
        // A null headset clears mHeadset, which makes the public update methods return early, but
        // the earlier FirmwareUpdate object is kept.
        if (headset != null) {
            mCirrusFirmwareUpdate = this.mHeadset.getFirmwareUpdate();
        }
    }

    public void continueUpdate() {
        SLog.d(TAG, "continueUpdate");
        // Resumes an update the framework reports as pending; when nothing is pending the call
        // does nothing.
        PendingFirmwareUpdate pendingFirmwareUpdate =
                mCirrusFirmwareUpdate.getPendingFirmwareUpdate();
        if (pendingFirmwareUpdate != null) {
            // A zero delay still defers the call to the main thread until after the current
            // message. An exception from the framework ends the update as failed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SLog.d(TAG, "continueUpdate continueUpdate");
                    try {
                        mCirrusFirmwareUpdate.continueUpdate(pendingFirmwareUpdate,
                                mCirrusLibFwUpdateListener);
                    }catch (Exception e){
                        e.getStackTrace();
                        mCirrusLibFwUpdateListener.didCompleteFirmwareUpdate(mCirrusFirmwareUpdate,
                                FirmwareUpdate.Result.UPDATE_FAILED);
                    }
                }
            }, 0);
        }
    }

    private void jumpToDownloadMode(final String path) {
        SLog.d(TAG, "jumpToDownloadMode");
        // Posting to the main looper makes the framework's startUpdate run on the main thread
        // whatever thread asked for the write.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The FirmwareUpdate object exists only once setCirrusHeadsetFramework
                            // has received a non-null headset.
                            if (mCirrusFirmwareUpdate != null) {
                                mCirrusFirmwareUpdate.startUpdate(path, mCirrusLibFwUpdateListener);
                            } else {
                                SLog.e(TAG, "jumpToDownloadMode : mCirrusFirmwareUpdate is null");
                            }
                        } catch (NullPointerException e) {
                            SLog.e(TAG, "jumpToDownloadMode : NullPointerException - " + e);
                        }
                    }
                }, 0);
    }

    private void initCirrusLibEventListener() {
        mCirrusLibFwUpdateListener = new FirmwareUpdate.UpdateListener() {
            @Override
            public void deviceWillRebootIntoFirmwareUpdateMode(FirmwareUpdate firmwareUpdate) {
                // Marks the earphone as about to reboot into update mode and reports the start of
                // the write-to-chip phase.
                SLog.d(TAG, "CirrusFirmwareUpdateEvent deviceWillRebootIntoFirmwareUpdateMode");
                SecTypeCEarphone.getInstance().setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_READY_REBOOT_TO_DFU);
                if (mFwUpdateEventHandlerManager != null) {
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_START,
                            IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP);
                }
            }

            @Override
            public void didProgressFirmwareUpdate(FirmwareUpdate firmwareUpdate, int progress) {
                SLog.d(TAG, "CirrusFirmwareUpdateEvent didProgressFirmwareUpdate index = " +
                        progress + "%");
                SecTypeCEarphone.getInstance().setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_DOWNLOADING);
                // The total is fixed at 100, so the framework's progress value is passed on as a
                // percentage; arg1 and arg2 are sent as zero.
                FwUpdateEventHandler.ProgressData data =
                        new FwUpdateEventHandler.ProgressData(
                                IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP, 100, progress);
                if (mFwUpdateEventHandlerManager != null) {
                    mFwUpdateEventHandlerManager.invokeSelfListener(
                            FwUpdateEventHandler.MESSAGE_PROGRESS,
                            0,
                            0,
                            data);
                }
            }

            @Override
            public void didCompleteFirmwareUpdate(
                    FirmwareUpdate firmwareUpdate,
                    FirmwareUpdate.Result result) {
                SLog.d(TAG, "CirrusFirmwareUpdateEvenet didCompleteFirmwareUpdate result=" + result);
                boolean comp = false;
                // Only UPDATE_COMPLETED deletes the download folder and reports 1; any other
                // result reports 0 and keeps the files, while the earphone state moves to finished
                // in both cases.
                if (result == FirmwareUpdate.Result.UPDATE_COMPLETED) {
                    FwUpdaterUtil.deleteUpdateFolder(mContext, FwUpdaterUtil.FW_FILE_FOLDER_BQ);
                    comp = true;
                }
                SecTypeCEarphone.getInstance().setEarphoneState(SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FINISHED);
                // Callbacks can arrive after destroy has cleared the manager, hence the null check
                // in each one.
                if (mFwUpdateEventHandlerManager != null) {
                    mFwUpdateEventHandlerManager.invokeSelfListener(FwUpdateEventHandler.MESSAGE_END,
                            IFwUpdaterBaseListener.UPDATE_TYPE_WRITE_TO_CHIP,
                            (comp ? 1 : 0));
                }
            }
        };
    }

    @Override
    public void enableTestServer(boolean on) {

    }
}
