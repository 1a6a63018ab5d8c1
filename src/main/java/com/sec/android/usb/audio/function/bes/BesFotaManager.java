/*
 * Runs the firmware update of a BES-based USB Type-C earphone. The updater reports a downloaded
 * folder, and a matching `.bin` is chosen from it or from a test folder. The device is then sent a
 * CDC command, and when the connection manager's callback sees it as a CDC device with a path set,
 * a worker thread runs the library download. The worker posts its results to
 * `mFotaProgressHandler`, which polls progress every 80 ms and forwards it to the updater.
 * `mOtaImpl`, `mBinaryFilePath`, `fotaState` and `mIsOtaMode` are shared between the callback, the
 * worker thread and the handler.
 */
package com.sec.android.usb.audio.function.bes;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bes.usblib.manager.BESImpl;
import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.connection.IConnectionManager;
import com.sec.android.usb.audio.connection.bes.BesConnectionManager;
import com.sec.android.usb.audio.eventhandler.BaseEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventListener;
import com.sec.android.usb.audio.eventhandler.ConnectionStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.EventHandlerId;
import com.sec.android.usb.audio.eventhandler.EventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.IFotaManager;
import com.sec.android.usb.audio.fota.bes.FwUpdaterBes;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.util.SLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

public class BesFotaManager extends HeadsetManager implements IFotaManager {
    private final String TAG = "BesFotaManager";
    private Context mContext;
    private int pId;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbManager mUsbManager;
    private BESImpl mOtaImpl;
    /**
     * True only while a CDC-mode device is connected; the progress polling in
     * `mFotaProgressHandler` does work only while it is set, and both the worker thread and
     * `stopFota` clear it.
     */
    private boolean mIsOtaMode = false;
    private XOtaThread mOtaThread;
    /**
     * Moves NONE to UPDATABLE in `changeDeviceToDownloadMode`, then UPDATING when the worker
     * starts, and back to NONE on success or ERROR on failure.
     */
    private int fotaState;
    /**
     * Absolute path of the chosen firmware file; a non-empty value when a CDC device connects is
     * what starts the download.
     */
    private String mBinaryFilePath;
    /**
     * Cached version string, filled on an audio-mode connection and returned first by
     * `getFwVersion`.
     */
    private String mCurrentVersion;
    private BesConnectionManager mUsbConnectionManager;
    /**
     * Message codes for `mFotaProgressHandler`; `OTA_FAILED` carries the library's return code in
     * `obj`.
     */
    private static final int UPDATE_UI = 1;
    private static final int OTA_DONE = 2;
    private static final int OTA_FAILED = 3;
    private static final int OTA_DONE_WITH_HAND = 4;

    /**
     * Receives every pair given to `registListener`, but only `mEventHandlerManager` is invoked in
     * this class.
     */
    private EventHandlerManager mFotaListener;
    private FwUpdaterBes mFwUpdater = null;
    private EventHandlerManager mEventHandlerManager;
    /** The test firmware folder, in the app's own storage, which other apps cannot write. */
    private final File mTestFwFolder;

    public BesFotaManager(Context context, int productId, UsbDevice device) {
        mContext = context;
        pId = productId;
        fotaState = FOTA_STATUS_NONE;
        mUsbDevice = device;
        // App-specific external folder checked by `checkTestBinFile`; a valid file here takes
        // priority over a downloaded one.
        mTestFwFolder = new File(context.getExternalFilesDir(null), "test_usbearphone_fw_update");
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        // Creates the connection manager now so the `onConnected` callback is registered before
        // any connect call.
        getConnectionManager();

        mFotaListener = new EventHandlerManager();

        // The updater gets its listener before `create`, so download completion always reaches
        // `onDownloadFileCompleted`.
        mFwUpdater = new FwUpdaterBes();
        mFwUpdater.setFwUpdaterBesListener(mFwUpdateBesListener);
        mFwUpdater.create(mContext);

        mEventHandlerManager = new EventHandlerManager();
    }

    /**
     * Sends an app-local broadcast whose only extra is the event code under `MESSAGE_KEY`.
     */
    private void sendLocalBroadcastEvent(int event) {
        SLog.d(TAG, "sendLocalBroadcastEvent : " + event);
        Intent intent = new Intent(LocalBroadcastConfig.LOCAL_INTENT_FILTER);
        intent.putExtra(LocalBroadcastConfig.MESSAGE_KEY, event);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onConfigurationChanged() {
    }

    @Override
    public void onSyncCompleted(boolean fromBt) {
    }

    @Override
    public void sendCommand(int cmd, ArrayList<Object> param) {
    }

    @Override
    public void sendCommand(int cmd, boolean set) {
    }

    @Override
    public void destroy() {
        SLog.i(TAG, "destroy");

        if (mEventHandlerManager != null) {
            // Listeners are told of the disconnect before `removeAll`; reversing the two would
            // leave nobody to hear it.
            mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                    ConnectionStatusEventHandler.MESSAGE_DISCONNECTED);
            mEventHandlerManager.removeAll();
        }

        if (mFwUpdater != null) {
            // After this, `getFwUpdater` builds a fresh updater on its next call.
            mFwUpdater.destroy();
            mFwUpdater = null;
        }

        mEventHandlerManager = null;
    }

    @Override
    public void registListener(BaseEventHandler handler, BaseEventListener listener) {
        // A pair is ignored when either side is null; a valid pair goes into both managers.
        if (handler != null && listener != null) {
            mFotaListener.add(handler, listener);
        }

        if (handler != null && listener != null) {
            mEventHandlerManager.add(handler, listener);
        }
    }

    @Override
    public void unregistListener(BaseEventHandler handler) {
        if (handler != null) {
            mFotaListener.remove(handler);
        }

        if (handler != null) {
            mEventHandlerManager.remove(handler);
        }
    }

    private void setNoiseCancellingEnable(boolean enable) {

    }

    @Override
    public boolean isHeadsetConnected() {
        return false;
    }

    @Override
    public FwUpdaterBase getFwUpdater() {
        // Recreates the updater after `destroy`, wiring the same listener as the constructor.
        if (mFwUpdater == null) {
            mFwUpdater = new FwUpdaterBes();
            mFwUpdater.setFwUpdaterBesListener(mFwUpdateBesListener);
            mFwUpdater.create(mContext);
        }

        return mFwUpdater;
    }

    private FwUpdaterBes.FwUpdaterBesListener mFwUpdateBesListener = new FwUpdaterBes.FwUpdaterBesListener() {

        @Override
        public void onDownloadFileCompleted(String path) {
            // The reported path is treated as a directory; `checkTestBinFile` runs afterwards, so
            // a test-folder file overrides the downloaded one.
            getBinaryFilePath(path);
            checkTestBinFile();
            // Nothing happens when neither source gave a file; otherwise
            // `deviceChangeDownloadMode` checks the test folder once more before switching the
            // device.
            if (mBinaryFilePath != null && mBinaryFilePath.length() > 0) {
                deviceChangeDownloadMode();
            }
            SLog.d(TAG, "mBinaryFilePath : " + mBinaryFilePath);
        }

        @Override
        public String getFwVersion() {
            // Returns the cached version when non-empty. Otherwise it reads the version from
            // `mOtaImpl` only if the device is not in CDC mode, so it can still return null.
            if (mCurrentVersion != null && mCurrentVersion.length() > 0) {
                return mCurrentVersion;
            }
            else {
                if (mOtaImpl != null) {
                    if (mOtaImpl.isCdcDevice() == false) {
                        mCurrentVersion = mOtaImpl.getTypeCVersionString();
                    }
                }
            }

            return mCurrentVersion;

        }
    };

    private void startOtaThread() {
        SLog.d(TAG, "startOtaThread set binPath = ");
        // Any running worker is signalled first, so at most one thread is referenced at a time.
        if (mOtaThread != null) {
            mOtaThread.signalShutdown();
            mOtaThread = null;
            SLog.d(TAG, "mOtaThread  signalShutdown ");
        }
        mOtaThread = new XOtaThread();
        mOtaThread.start();
        // This first `UPDATE_UI` starts the self-reposting progress loop.
        mFotaProgressHandler.sendEmptyMessage(UPDATE_UI);
        fotaState = FOTA_STATUS_UPDATING;
    }

    private IConnectionManager.OnConnectionListener mOnConnectionListener = new IConnectionManager.OnConnectionListener() {
        /**
         * Checks whether the USB device is BES and, if so, opens a USB connection to it.<br>
         * return false : the device is not BES, could not be opened or initialised, or has no profile
         * version.
         */
        @Override
        public boolean onConnected() {
            SLog.d(TAG, "onConnected()");
            boolean ret = false;

            // A non-BES device falls through and `onConnected` returns false without opening
            // anything.
            if (mUsbConnectionManager.isBESDevie(mUsbDevice)) {
                // Closes a connection left from an earlier attach before opening a new one for the
                // same field.
                if (mUsbDeviceConnection != null) {
                    mUsbDeviceConnection.close();
                    mUsbDeviceConnection = null;
                }

                mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);

                if (mUsbDeviceConnection == null) {
                    SLog.e(TAG, "mManager.openDevice(mDevice) is null ret false");
                    return false;
                }

                mOtaImpl = new BESImpl();

                // A zero result means the library initialised; any other value is logged and the
                // callback returns false.
                int responseMsg = mOtaImpl.init(mContext, mUsbDeviceConnection, mUsbDevice);
                if (responseMsg == 0) {
                    // CDC means the device is in download mode; hand mode is cleared before any
                    // download.
                    if (mOtaImpl.isCdcDevice()) {
                        SLog.d(TAG, "onConnected : CDC connected");
                        mIsOtaMode = true;
                        mOtaImpl.setHandModeFlag(false);

                        // For example, a device that enumerates as CDC before any file was chosen
                        // just logs and returns true without updating.
                        if (mBinaryFilePath == null || mBinaryFilePath.length() == 0) {
                            SLog.d(TAG, "Always CDC mode Earphone connected!");
                        } else {
                            // Marks the full update sequence on the shared earphone state and
                            // tells listeners the device is connected before the download thread
                            // starts.
                            SecTypeCEarphone.getInstance().setEarphoneState(
                                    SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED);
                            mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                                    ConnectionStatusEventHandler.MESSAGE_CONNECTED);
                            startOtaThread();
                        }
                    } else if (!mOtaImpl.isCdcDevice()) {
                        // this device bq audio type c
                        sendLocalBroadcastEvent(LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY);
                        // In audio mode the versions are read and the current one is passed to the
                        // updater so it can compare against the server.
                        SLog.d(TAG, "onConnected : Audio connected");

                        mIsOtaMode = false;
                        String profileVersion = mOtaImpl.getProfileVersion();
                        mCurrentVersion = mOtaImpl.getTypeCVersionString();
                        SLog.d(TAG, "onConnected : >>>> AUDIO_CONNECTED and getTypeCVersionString = " + mCurrentVersion);

                        if (mFwUpdater != null) {
                            mFwUpdater.setCurrentVersion(mCurrentVersion);
                        }

                        SLog.d(TAG, "onConnected : >>>> AUDIO_CONNECTED and profileVersion = " + profileVersion);
                        // An empty profile version makes the manager disconnect and the callback
                        // return false; either way the USB connection is closed but `mOtaImpl` is
                        // kept for `changeDeviceToDownloadMode` and `isValidBinaryPath`.
                        if (profileVersion == null || "".equals(profileVersion)) {
                            SLog.e(TAG, "(profileVersion == null || equals(profileVersion)");
                            mUsbConnectionManager.disConnect();
                        } else {
                            SLog.d(TAG, "MESSAGE_CONNECTED");
                            ret = true;
                        }
                        mUsbDeviceConnection.close();
                        return ret;
                    }
                } else {
                    SLog.e(TAG, "mOtaImpl.init() is error > " + responseMsg);
                    return false;
                }
                // Only the CDC branch reaches here, and it returns true whether or not a download
                // was started.
                ret = true;
            } else {
                SLog.e(TAG, "onConnected : This device is not BES ");
            }

            return ret;
        }

        @Override
        public void onDisConnected(boolean isFirstConnectedinProduct) {
            SLog.d(TAG, "onDisConnected");
            // Closes the connection but leaves the field set; `onConnected` closes it again on the
            // next attach.
            if (mUsbDeviceConnection != null)
                mUsbDeviceConnection.close();
        }

        @Override
        public void onConnectionFailed(int reason) {
            // Only these two reasons are logged; any other reason is ignored.
            if (reason == BesConnectionManager.CONNECTION_FAILED_CONNECTION_NULL) {
                SLog.e(TAG, "onConnectionFailed : CONNECTION_FAILED_CONNECTION_NULL ");
            } else if(reason == BesConnectionManager.CONNECTION_FAILED_NO_PERMISSION) {
                SLog.e(TAG, "onConnectionFailed : CONNECTION_FAILED_NO_PERMISSION ");
            }
        }
    };

    @Override
    public boolean connectDevice() {
        if (mUsbDevice != null) {
            SLog.d(TAG, "connectDevice()");
            // The outcome of the connection is reported later through `mOnConnectionListener`, not
            // only through this return value.
            return getConnectionManager().connect();
        }
        SLog.e(TAG, "usbDevice == null");
        return false;
    }

    @Override
    public boolean isConnectedDevice() {
        return getConnectionManager().isConnected();
    }

    /** stopFota drops the connection manager; a later start makes a new one. */
    private BesConnectionManager getConnectionManager() {
        // The callback is registered only when a manager is created, so each new manager after
        // `stopFota` is wired the same way.
        if (mUsbConnectionManager == null) {
            mUsbConnectionManager = new BesConnectionManager(mContext, mUsbDevice, mUsbManager);
            mUsbConnectionManager.setOnConnectionChangeCallBack(mOnConnectionListener);
        }
        return mUsbConnectionManager;
    }

    @Override
    public void startFota(Intent intent) {
        SLog.d(TAG, "startFota");
        // Takes the device currently held by the earphone singleton, so a device attached after
        // construction is the one connected.
        mUsbDevice = SecTypeCEarphone.getInstance().getmUsbDevice();
        getConnectionManager().setmUsbDevice(mUsbDevice);
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (connectDevice()) {
            SLog.i(TAG, "startFota() : Finish to connected for device");
        } else {
            SLog.e(TAG, "startFota() : do not connected to device");
        }
    }

    private void changeDeviceToDownloadMode() {
        // Requires an `mOtaImpl` from an earlier connection. For example, with state NONE it
        // proceeds, while with state UPDATING it logs, sets ERROR and returns; that ERROR then
        // lets the next call proceed.
        SLog.d(TAG, "resetDevice IsFwUpdateAvailable = " + ", fotaState : " + fotaState);
        // A finished or failed update (state 4) may be tried again.
        if (mOtaImpl == null || (fotaState != FOTA_STATUS_NONE && fotaState != FOTA_STATUS_ERROR)) {

            SLog.e(TAG, "Err startUpdate()" + " + fotaState : " + fotaState);
            fotaState = FOTA_STATUS_ERROR;
            return;
        }

        SecTypeCEarphone.getInstance().setEarphoneState(
                SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED);

        // Stays UPDATABLE on success until the CDC reconnect starts the worker and sets UPDATING.
        fotaState = FOTA_STATUS_UPDATABLE;

        mUsbDevice = SecTypeCEarphone.getInstance().getmUsbDevice();
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
        if (mUsbDeviceConnection == null) {
            SLog.e(TAG, "mManager.openDevice(mDevice) is null");
            fotaState = FOTA_STATUS_ERROR;
            return;
        }

        // A fresh library instance is bound to the newly opened connection, replacing the one from
        // the audio connection.
        mOtaImpl = new BESImpl();
        mOtaImpl.init(mContext, mUsbDeviceConnection, mUsbDevice);

        // The CDC command is sent only to an audio-mode device; a device already in CDC mode gets
        // no command, and the state stays UPDATABLE.
        if(!mOtaImpl.isCdcDevice()) {
            boolean isSuccessCdcCmd = mOtaImpl.sendCdcCmd();
            SLog.d(TAG, "resetDevice isSuccessCdcCmd = " + isSuccessCdcCmd);
            if (isSuccessCdcCmd == false) {
                SLog.e(TAG, "isSuccessCdcCmd is false");
                fotaState = FOTA_STATUS_ERROR;
            }
        }

        // Every path that opened the device closes it here.
        mUsbDeviceConnection.close();
    }

    @Override
    public void deviceChangeDownloadMode() {
        boolean enableTest = false;
        // Priority is test file, then an already chosen path, then a server download. For example,
        // with no test folder and an empty path, the server download later calls
        // `onDownloadFileCompleted`, which comes back here with a path.
        enableTest = checkTestBinFile();

        if (enableTest) {
            SLog.d(TAG, "startFota with test binary file");
            changeDeviceToDownloadMode();
        } else if (mBinaryFilePath == null || mBinaryFilePath.length() == 0) {
            SLog.d(TAG, "startFota  mBinaryFilePath null");
            if (mFwUpdater != null) {
                mFwUpdater.downloadFileFromServer();
                SLog.d(TAG, "startFota  dowload file from server");
            }
        } else {
            changeDeviceToDownloadMode();
        }
    }

    @Override
    public void stopFota() {
        SLog.d(TAG, "destroy");

        // Cleared first so the polling loop stops re-posting on its next `UPDATE_UI`.
        mIsOtaMode = false;

        if (mUsbConnectionManager != null)
            mUsbConnectionManager.disConnect();

        SLog.d(TAG, "destroyOtaImpl");
        if (mOtaThread != null) {
            mOtaThread.signalShutdown();
            mOtaThread = null;
        }

        if (mOtaImpl != null) {
            mOtaImpl.finalize();
            mOtaImpl = null;
        }

        // Dropped so the next `getConnectionManager` call creates and wires a new manager.
        mUsbConnectionManager = null;
    }

    /**
     * Runs one blocking library download and reports its result to `mFotaProgressHandler`;
     * `signalShutdown` sets a flag and interrupts the thread.
     */
    private class XOtaThread extends Thread {
        boolean shouldDie = false;
        void signalShutdown() {
            SLog.d(TAG, "signalShutdown()");
            // this is not protected by synchronization, but that isn't really a big deal
            shouldDie = true;
            interrupt();
        }

        @Override
        public void run() {
            if (mOtaImpl != null) {
                SLog.d(TAG, "XOtaThread download new bin = " + mBinaryFilePath);
                if (mBinaryFilePath != null) {
                    // A result of 0 means done in auto mode and 1 means done in hand mode; any
                    // other value is a failure code, sent boxed as `msg.obj`.
                    int ret = mOtaImpl.download(mBinaryFilePath);
                    SLog.d(TAG, "XOtaThread download ret = " + ret);
                    if (ret == 0) {
                        SLog.d(TAG, "ret == mOtaImpl.DOWNLAOD_DONE_IN_AUTO_MODE");
                        mFotaProgressHandler.obtainMessage(OTA_DONE).sendToTarget();
                    } else if (ret == 1) {
                        SLog.d(TAG, "ret == mOtaImpl.DOWNLAOD_DONE_IN_HAND_MODE");
                        mFotaProgressHandler.obtainMessage(OTA_DONE_WITH_HAND).sendToTarget();
                    } else {
                        SLog.e(TAG, "ret == mOtaImpl.DOWNLAOD_FIALED ret ="+ ret);
                        mFotaProgressHandler.obtainMessage(OTA_FAILED, ret).sendToTarget();
                    }
                } else {
                    SLog.e(TAG, "mBinaryFilePath == null");
                }

                // Clearing the mode stops the handler's progress polling after the download
                // returns.
                mIsOtaMode = false;
            } else {
                SLog.e(TAG, "XOtaThreadod  mOtaImpl is null");
            }
        }
    }

    private Runnable mProgressRunnableUpdateUi = new Runnable() {
        @Override
        public void run() {
            // Re-arms the polling loop through the handler rather than polling directly.
            mFotaProgressHandler.sendEmptyMessage(UPDATE_UI);
        }
    };

    /**
     * `Handler()` binds to the looper of the thread that creates this manager, so results from the
     * worker are handled on that thread.
     */
    private Handler mFotaProgressHandler = new Handler() {
        private int mProgress = 0;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_UI) {
                SLog.d(TAG, "msg.what == UPDATE_UI ");
                if(mIsOtaMode) {
                    SLog.d(TAG, "handleMessage mOtaImpl != null && isOtaMode true");
                    if (mOtaImpl != null) {
                        int tempProgress = mOtaImpl.getProcessPerCent();
                        // Progress is only forwarded when it does not go down. For example, after
                        // 40 a reading of 35 is neither forwarded nor re-posted, which ends the
                        // polling loop.
                        if (mProgress <= tempProgress) {
                            mProgress = tempProgress;
                            SLog.i(TAG, "handleMessage progress = " + tempProgress + " %");
                            if (mFwUpdater != null) {
                                mFwUpdater.updateFwProgress(tempProgress);
                            }
                            // Polls again after 80 ms; the loop continues only while OTA mode is
                            // set.
                            mFotaProgressHandler.postDelayed(mProgressRunnableUpdateUi, 80);

                        } else {
                            SLog.e(TAG, "mOtaImpl is null");
                        }
                    } else {
                        SLog.e(TAG, "isOtaMode false");
                    }
                }
            } else if (msg.what == OTA_DONE){
                SLog.d(TAG, "msg.what == OTA_DONE ");
                // Resets the stored progress so the next update starts comparing from 0.
                mProgress = 0;
                fotaState = FOTA_STATUS_NONE;
                if (mFwUpdater != null) {
                    // Only an auto-mode completion reports to the updater; a hand-mode completion
                    // just resets the state.
                    mFwUpdater.didCompleteFirmwareUpdate();
                }
            } else if (msg.what == OTA_DONE_WITH_HAND){
                SLog.d(TAG, "msg.what == OTA_DONE_WITH_HAND ");
                mProgress = 0;
                fotaState = FOTA_STATUS_NONE;
            } else if (msg.what == OTA_FAILED){
                // Unboxes the `Integer` result code that the worker put in `obj`.
                int failedReason = (int) msg.obj;
                mProgress = 0;
                fotaState = FOTA_STATUS_ERROR;
                SLog.e(TAG, "msg.what == OTA_FAILED (Code name : " + failedReason);
            }
        }
    };

    private void getBinaryFilePath(String fileName) {
        // The argument is a directory; the filter keeps `.bin` files whose names contain the
        // device's AB info.
        File dir = new File(fileName);

        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                SLog.d(TAG, "pathName : " + pathName);
                return isValidBinaryPath(pathName);
            }
        });

        // The last accepted file in listing order wins; with no match the earlier
        // `mBinaryFilePath` is left unchanged.
        for (File file : files) {
            mBinaryFilePath = file.getAbsolutePath();
        }
    }

    private boolean isValidBinaryPath(File file) {
        // Without a library instance from a connection no file can match, so both folder scans
        // find nothing.
        if (mOtaImpl == null) {
            return false;
        }
        String pidVid = mOtaImpl.getFirmwareABInfo();
        // The name match is case-sensitive, while the extension check is not; for example, a name
        // containing the info and ending in `.BIN` is accepted.
        return file.getName().contains(pidVid) && file.getName().toLowerCase(Locale.US).endsWith(".bin");
    }

    private boolean checkTestBinFile() {
        boolean result = false;
        String baseDir = mTestFwFolder.getAbsolutePath();

        File dir = mTestFwFolder;

        // A missing folder returns false and leaves `mBinaryFilePath` untouched.
        if (dir.exists()) {
            SLog.d(TAG, "onCheckFotaAvailable : USER_EXTERNAL_STORAGE_FOLDER");
            File[] list = dir.listFiles();

            if (list == null) {
                SLog.d(TAG, "list == null");
                SLog.d(TAG, "checkTestBinFile result : " + result);
                return false;
            }

            for (File binFile : list) {
                String fileName = binFile.getName();
                if (isValidBinaryPath(binFile)) {
                    // Each valid file overwrites the path, so the last one listed is used, and a
                    // single match is enough for true.
                    mBinaryFilePath = baseDir + File.separator + fileName;
                    SLog.d(TAG, "checkTestBinFile mBinaryFilePath : " + mBinaryFilePath);
                    result = true;
                }
            }
        }

        SLog.d(TAG, "checkTestBinFile result : " + result);

        return result;
    }
}
