/*
 * Runs a firmware update of a USB earphone through a Synaptics firmware library. startFota picks a
 * .hid image from the app's test folder, reuses a stored path, or asks FwUpdateSynaptics to
 * download one; the download callback then resolves the path and continues the same way.
 * changeDeviceToDownloadMode reconnects the device, marks the status as updating, starts an
 * AsyncTask that polls install progress, and posts a runnable on a dedicated HandlerThread that
 * performs the blocking install. The runnable and the poller share fotaStatus and mUpdateFirmware:
 * the runnable sets UPDATED or ERROR, which ends the poll, and onPostExecute resets the device.
 * Connection callbacks refresh the library handle and the cached firmware version.
 */
package com.sec.android.usb.audio.function.synaptics;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.sec.android.usb.audio.application.SecTypeCEarphone;
import com.sec.android.usb.audio.connection.IConnectionManager;
import com.sec.android.usb.audio.connection.synaptics.SynapticsConnectionManager;
import com.sec.android.usb.audio.eventhandler.BaseEventHandler;
import com.sec.android.usb.audio.eventhandler.BaseEventListener;
import com.sec.android.usb.audio.eventhandler.ConnectionStatusEventHandler;
import com.sec.android.usb.audio.eventhandler.EventHandlerId;
import com.sec.android.usb.audio.eventhandler.EventHandlerManager;
import com.sec.android.usb.audio.fota.FwUpdaterBase;
import com.sec.android.usb.audio.fota.IFotaManager;
import com.sec.android.usb.audio.fota.synaptics.FwUpdateSynaptics;
import com.sec.android.usb.audio.function.HeadsetManager;
import com.sec.android.usb.audio.service.LocalBroadcastConfig;
import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;
import com.syna.FirmwareUpdate;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

public class SynapticsFotaManager extends HeadsetManager implements IFotaManager {
    private final String TAG = "SynapticsFotaManager";
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private SynapticsConnectionManager mUsbConnectionManager;
    private FirmwareUpdate mUpdateFirmware;
    private String mCurrentVersion;
    /**
     * Written by the install runnable on the handler thread and read by the polling task on its
     * background thread; while it equals FOTA_STATUS_UPDATING the poll keeps running.
     */
    private int fotaStatus;
    private EventHandlerManager mEventHandlerManager;
    /**
     * Absolute path of the .hid image to install, set by checkTestFwFile or getBinaryFilePath; a
     * null or empty value makes startFota download from the server instead.
     */
    private String mBinaryFilePath;
    /**
     * Gets the same add and remove calls as mEventHandlerManager, but only mEventHandlerManager is
     * sent connection events here and cleared in destroy.
     */
    private final EventHandlerManager mFotaListener;
    private FwUpdateSynaptics mFwUpdater;
    /** The test firmware folder, in the app's own storage, which other apps cannot write. */
    private final File mTestFwFolder;

    /**
     * Runs the blocking downloadFirmware call on the "UpdateFirmware" thread so the calling thread
     * is not held for the whole install.
     */
    private Handler mUpdateFWHandler = null;
    private HandlerThread mUpdateFWHandlerThread = null;
    private static final int INSTALL_TOKEN = 1;

    /**
     * Callbacks from FwUpdateSynaptics for a finished download and for version queries.
     */
    private FwUpdateSynaptics.FwUpdaterSynapticsListener mFwUpdateSynaListener = new FwUpdateSynaptics.FwUpdaterSynapticsListener() {

        @Override
        public void onDownloadFileCompleted(String filePath) {

            // getBinaryFilePath takes an image from the downloaded folder, then checkTestFwFile
            // overwrites mBinaryFilePath when the test folder has a .hid, so a test image wins
            // over the download.
            getBinaryFilePath(filePath);

            checkTestFwFile();
            SLog.d(TAG, "download bin file path : " + mBinaryFilePath);

            // Only a non-empty path starts the install; otherwise the download ends with nothing
            // installed.
            if(mBinaryFilePath != null && mBinaryFilePath.length() > 0){

                changeDeviceToDownloadMode();
            }
            SLog.d(TAG,"mBinaryFilePath : "+mBinaryFilePath);

        }

        @Override
        public String getFwVersion() {

            // Reads the version from the device info only when none is cached yet, so a value set
            // in onConnected is reused.
            if((mCurrentVersion == null || mCurrentVersion.length() ==0) && mUpdateFirmware != null
                    && mUpdateFirmware.getSynaDeviceInfo() != null ){
                mCurrentVersion = mUpdateFirmware.getSynaDeviceInfo().getFirmware_version();
            }
            return mCurrentVersion;
        }
    };

    /**
     * Reports install progress to mFwUpdater on the main thread while the runnable installs, then
     * resets the device when polling stops.
     */
    private class UpdateFwAsyncTask extends AsyncTask<Void,Integer,Integer> {
        @Override
        protected void onPreExecute() {
            SLog.d(TAG, "onPreExecute: ");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            SLog.d(TAG, "doInBackground: ");
            int progress = 0;
            try {
                // Poll the install progress while the update is running
                while (progress >= 0 && progress <= 99 && fotaStatus == FOTA_STATUS_UPDATING) {
                    // Polls every 50 ms; the loop also stops once progress leaves 0..99, for
                    // example a value of 100 or a negative value, or once fotaStatus is no longer
                    // UPDATING.
                    Thread.sleep(50);
                    // The install runnable leaves no updater when the library is not ready.
                    FirmwareUpdate updateFirmware = mUpdateFirmware;
                    if (updateFirmware == null) break;
                    progress = updateFirmware.getUpdateFirmwareProgress();
                    publishProgress(progress);
                }
                // The returned value is not read by onPostExecute, which decides from fotaStatus
                // alone.
                return 1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if(mFwUpdater != null) mFwUpdater.updateFwProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer response) {
            SLog.d(TAG, "onPostExecute: ");
            // The reset runs whenever an updater exists, after success or error, but completion is
            // reported only if the status is already UPDATED when this runs.
            if(mUpdateFirmware != null) SLog.i(TAG,"deviceReset () : " + mUpdateFirmware.deviceReset());

            if(fotaStatus == FOTA_STATUS_UPDATED){
                if(mFwUpdater != null) mFwUpdater.didCompleteFirmwareUpdate();
            }
        }
    }

    private UpdateFwAsyncTask mUpdateFwAsyncTask;

    /**
     * Builds the connection manager, the install thread and the updater once; the install thread
     * is started here and reused by every install.
     */
    public SynapticsFotaManager(Context context, int i, UsbDevice usbDevice) {
        SLog.d(TAG, "SynapticsFotaManager()");
        mContext = context;
        mUsbDevice = usbDevice;
        // Test images are looked up in a fixed subfolder of the app's external files directory.
        mTestFwFolder = new File(context.getExternalFilesDir(null), "test_usbearphone_fw_update");

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mUsbConnectionManager = new SynapticsConnectionManager(mContext, mUsbDevice, mUsbManager);

        // The callback is set before any connect so that onConnected can refresh the library
        // handle and version.
        mUsbConnectionManager.setOnConnectionChangeCallBack(mOnConnectionListener);

        mUpdateFirmware = mUsbConnectionManager.getmUpdateFirmware();

        mUpdateFWHandlerThread = new HandlerThread("UpdateFirmware");
        mUpdateFWHandlerThread.start();
        mUpdateFWHandler = new Handler(mUpdateFWHandlerThread.getLooper());

        fotaStatus = FOTA_STATUS_NONE;

        mFotaListener = new EventHandlerManager();
        mFwUpdater = new FwUpdateSynaptics();
        // The listener is attached before create so callbacks raised from then on reach this
        // class.
        mFwUpdater.setFwUpdaterSynapticsListener(mFwUpdateSynaListener);
        mFwUpdater.create(mContext);
        mEventHandlerManager = new EventHandlerManager();
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void onSyncCompleted(boolean success) {

    }

    @Override
    public void sendCommand(int command, boolean arg) {

    }

    @Override
    public void sendCommand(int command, ArrayList<Object> args) {

    }

    @Override
    public boolean connectDevice() {
        SLog.d(TAG,"connectDevice()");
        if (mUsbDevice != null) {
            // Returns the result of the connection manager's own connect; with no device nothing
            // is attempted.
            return mUsbConnectionManager.connect();
        } else {
            SLog.e("SynapticsFotaManager", "usbDevice == null");
            return false;
        }
    }

    @Override
    public boolean isConnectedDevice() {
        return mUsbConnectionManager.isConnected();
    }

    @Override
    public void stopFota() {
        SLog.d(TAG,"stopFota()");
        mUsbConnectionManager.destroyConnection();
        mUsbDevice = null;
        mContext = null;
    }

    @Override
    public void startFota(Intent intent) {
        SLog.d(TAG,"startFota()");

        // Choice order: a test image first, then a server download when no path is stored, else
        // the stored path; for example, an empty test folder and a null path lead to
        // downloadFileFromServer, and the install continues in onDownloadFileCompleted.
        boolean testFile = checkTestFwFile();
        if(testFile){
            changeDeviceToDownloadMode();
        }else if(mBinaryFilePath == null || mBinaryFilePath.length() == 0){
            SLog.d(TAG,"startFota  mBinaryFilePath null");
            if(mFwUpdater != null){
                mFwUpdater.downloadFileFromServer();
                SLog.d(TAG,"startFota  dowload file from server");
            }
        }else {
            changeDeviceToDownloadMode();
        }
    }

    private void changeDeviceToDownloadMode() {
        // Uses the device currently held by the SecTypeCEarphone singleton rather than the one
        // given to the constructor.
        mUsbDevice = SecTypeCEarphone.getInstance().getmUsbDevice();
        mUsbConnectionManager.setUsbDevice(mUsbDevice);
        if (mUsbConnectionManager.connect()) {
            SecTypeCEarphone.getInstance().setEarphoneState(
                    SecTypeCEarphone.EARPHONE_PHYSICALLY_STATE_FIRMWARE_UPDATE_FULL_SEQUENCE_STARTED);
            mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                    ConnectionStatusEventHandler.MESSAGE_CONNECTED);
            SLog.d(TAG,"mUsbConnectionManager == reconnection");
            // Must be set before the task starts, otherwise its poll loop sees a status other than
            // UPDATING and exits at once.
            fotaStatus = FOTA_STATUS_UPDATING;
            mUpdateFwAsyncTask = new UpdateFwAsyncTask();
            mUpdateFwAsyncTask.execute();
            // Removing a pending runnable first keeps a repeated call from queuing two installs.
            mUpdateFWHandler.removeCallbacks(mUpdateFWRunnable);
            mUpdateFWHandler.post(mUpdateFWRunnable);

        } else {
            SLog.d(TAG,"reConnection is fail");
        }
    }

    private void getBinaryFilePath(String firmwareFilePath) {
        File[] filesList = null;
        File fileFolder = new File(firmwareFilePath);
        filesList = fileFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                SLog.d(TAG,"pathName : "+pathName);
                // Lowercasing with Locale.US makes a name such as "FW.HID" match whatever the
                // device locale is.
                return pathName.getName().toLowerCase(Locale.US).endsWith(".hid");
            }
        });

        // Each match overwrites the previous one, so the last file in listFiles order, which that
        // method does not define, is used.
        for(File file : filesList) {
            mBinaryFilePath = file.getAbsolutePath();
        }
    }

    private Runnable mUpdateFWRunnable = new Runnable() {
        @Override
        public void run() {
            // Fetches the handle again at run time because a reconnect may have replaced it; a
            // null handle sets ERROR, which also ends the poll loop.
            mUpdateFirmware = mUsbConnectionManager.getmUpdateFirmware();
            if(mUpdateFirmware == null){
                SLog.e(TAG,"mUpdateFirmware is not prepare well");
                fotaStatus = FOTA_STATUS_ERROR;
                return;
            }
            int updateRtr = mUpdateFirmware.downloadFirmware(mBinaryFilePath, INSTALL_TOKEN);
            SLog.i(TAG, "updateFirmware: updateRtr: " + updateRtr);
            // A return of 0 counts as success; any other value is treated as an error.
            if (updateRtr == 0) {
                fotaStatus = FOTA_STATUS_UPDATED;
            } else {
                fotaStatus = FOTA_STATUS_ERROR;
            }

        }
    };

    private boolean checkTestFwFile(){
        String testFilePath = mTestFwFolder.getAbsolutePath();
        File directory = mTestFwFolder;
        boolean fileList = false;

        if (directory.exists()) {
            SLog.d(TAG, "onCheckFotaAvailable : USER_EXTERNAL_STORAGE_FOLDER");
            File[] list = directory.listFiles(); // All files in the directory.
            if (list == null) {
                SLog.d(TAG, "list == null");
                return fileList;
            }
            for (File file : list) {
                String name = file.getName();
                // This match is case-sensitive and checks only that ".hid" appears somewhere in
                // the name, unlike getBinaryFilePath; the last match wins.
                if (name.contains(".hid")) {
                    mBinaryFilePath = testFilePath + File.separator + name;
                    fileList = true;
                }
            }
        }
        return fileList;
    }

    @Override
    public void deviceChangeDownloadMode() {
        SLog.d(TAG,"deviceChangeDownloadMode()");
    }

    @Override
    public void destroy() {
        SLog.i(TAG, "destroy");

        if(mEventHandlerManager != null) {
            // Listeners are sent DISCONNECTED before removeAll, so they still receive it.
            mEventHandlerManager.invokeSelfListener(EventHandlerId.EVENT_ID_CONNECTION_STATUS,
                    ConnectionStatusEventHandler.MESSAGE_DISCONNECTED);
            mEventHandlerManager.removeAll();
        }

        if(mFwUpdater != null){
            mFwUpdater.destroy();
            mFwUpdater = null;
        }

        mEventHandlerManager = null;
    }

    @Override
    public void registListener(BaseEventHandler handler, BaseEventListener listener) {

        if (handler != null && listener != null)
            mFotaListener.add(handler, listener);

        if (handler != null && listener != null)
            mEventHandlerManager.add(handler, listener);
    }

    @Override
    public void unregistListener(BaseEventHandler handler) {

        if (handler != null)
            mFotaListener.remove(handler);

        if(handler != null)
            mEventHandlerManager.remove(handler);
    }

    @Override
    public FwUpdaterBase getFwUpdater() {

        // Builds a new updater when destroy has cleared it, wired the same way as in the
        // constructor.
        if(mFwUpdater == null) {
            mFwUpdater = new FwUpdateSynaptics();
            mFwUpdater.setFwUpdaterSynapticsListener(mFwUpdateSynaListener);
            mFwUpdater.create(mContext);
        }

        return mFwUpdater;
    }

    @Override
    public boolean isHeadsetConnected() {
        return false;
    }

    private IConnectionManager.OnConnectionListener mOnConnectionListener = new IConnectionManager.OnConnectionListener() {
        @Override
        public boolean onConnected() {

            // Broadcasts readiness, then refreshes the handle and pushes the device's firmware
            // version to the updater.
            CommonUtils.sendLocalBroadcastEvent(mContext,
                    LocalBroadcastConfig.LOCAL_BROADCAST_EVENT_HEADSET_MANAGER_READY);
            mUpdateFirmware = mUsbConnectionManager.getmUpdateFirmware();
            if (mUpdateFirmware != null && mUpdateFirmware.getSynaDeviceInfo() != null ) {
                mCurrentVersion = mUpdateFirmware.getSynaDeviceInfo().getFirmware_version();  //update mCurrentVerion when connected
                mFwUpdater.setFwVersion(mCurrentVersion);
                SLog.d(TAG,"Earphone Firmware version : "+ mUpdateFirmware.getSynaDeviceInfo().getFirmware_version());
            }
            SLog.d(TAG,"onConnected() ");
            return true;
        }

        @Override
        public void onDisConnected(boolean toDownloadMode) {
            mUsbConnectionManager.destroyConnection();
        }

        @Override
        public void onConnectionFailed(int errorCode) {
            SLog.e(TAG,"onConnectionFailed() ");
        }
    };
}
