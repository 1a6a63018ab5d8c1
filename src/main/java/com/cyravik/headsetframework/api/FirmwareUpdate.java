package com.cyravik.headsetframework.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The FirmwareUpdate provides access to firmware update features of the headset.
 */

public class FirmwareUpdate extends FeatureActive implements FirmwareUpdateDriver.UpdateListener
{
    /**
     * Result codes for firmware update operations
     */
    public enum Result
    {
        // Battery level is too low to allow the update to safely continue.
        BATTERY_LEVEL_TOO_LOW,
        // The connected device can only update in NORMAL mode
        DEVICE_CANNOT_START_UPDATE_IN_THIS_MODE,
        // The file cannot be opened
        FILE_NOT_FOUND,
        // The file is not a valid firmware image
        FILE_NOT_VALID_FORMAT,
        // The file is valid firmware for the connected headset
        FILE_VALID,
        // Update succeeded
        UPDATE_COMPLETED,
        // Update failed
        UPDATE_FAILED
    }

    /**
     * Listener interface for firmware update progress and completion.
     */
    public interface UpdateListener
    {
        /**
         * Reboot required notification
         * <p>
         * The current firmware update process needs to reboot the device into firmware update mode
         * to continue.
         * @param fwUpdate The updating FirmwareUpdate object
         */
        void deviceWillRebootIntoFirmwareUpdateMode (FirmwareUpdate fwUpdate);

        /**
         * Progress notification
         * @param progress The update progress as a percentage 0..100
         */
        void didProgressFirmwareUpdate (FirmwareUpdate fwUpdate, int progress);

        /**
         * Completed notification
         * @param result The result of the update
         */
        void didCompleteFirmwareUpdate (FirmwareUpdate fwUpdate, Result result);
    }

    /**
     * Listener interface.
     */
    public interface Listener
    {
        void didUpdateFirmwareUpdate (FirmwareUpdate firmwareUpdate);
    }

    private List<Listener> listeners = new CopyOnWriteArrayList<> ();
    /**
     * Read and written only inside updateDriverRegistration, which runs on the FrameworkThread. It
     * keeps every startFastPolling paired with one stopFastPolling.
     */
    private boolean driverAttached = false;

    private final String fileExtension;

    protected UpdateListener mUpdateListener;

    /**
     * fileExtension is stored once at construction and returned unchanged by getFileExtension.
     */
    protected FirmwareUpdate (FrameworkSession frameworkSession, String extension)
    {
        super (frameworkSession);

        fileExtension = extension;
    }

    public void addListener (Listener listener)
    {
        if (listeners.contains (listener))
        {
            LogHelper.printFatal ("FirmwareUpdate", "Listener has already been added");
        }

        listeners.add (listener);
        // A new listener gets an initial didUpdate, queued on the WorkerThread rather than called
        // inline.
        sendDidUpdate ();
        scheduleDriverUpdate ();
    }

    public void removeListener (Listener listener)
    {
        listeners.remove (listener);
        scheduleDriverUpdate ();
    }

    @Override
    protected void sendDidUpdate ()
    {
        mFrameworkSession.getWorkerThread ().post (this::notifyListeners);
    }

    private void notifyListeners ()
    {
        // Runs on the WorkerThread, while addListener and removeListener change the list on the
        // caller's thread; the copy-on-write list iterates a snapshot.
        for (Listener l : listeners)
        {
            l.didUpdateFirmwareUpdate (this);
        }
    }

    private void scheduleDriverUpdate ()
    {
        // The count is taken on the caller's thread before posting, so the FrameworkThread acts on
        // the size as of this call.
        int size = listeners.size ();

        // Perform the driver registration on the FrameworkThread
        mFrameworkSession.getFrameworkThread ().post (() -> updateDriverRegistration (size));
    }

    /**
     * Only acts on the edge between zero and non-zero listeners. For sizes 1, 2, 1 it calls
     * startFastPolling once, and a later 0 calls stopFastPolling once.
     */
    private void updateDriverRegistration (int size)
    {
        // At this point we're on the FrameworkThread
        if (size > 0)
        {
            if (!driverAttached)
            {
                driverAttached = true;
                mDriver.startFastPolling (this);
            }
        }
        else
        {
            if (driverAttached)
            {
                driverAttached = false;
                mDriver.stopFastPolling (this);
            }
        }
    }

    public String getFileExtension ()
    {
        return fileExtension;
    }

    /**
     * Validate that a file contains valid firmware for the connected headset.
     *
     * @param filename Path of the firmware file
     * @return FILE_VALID, or the reason the file can't be used
     */
    public Result validateFile (String filename)
    {
        Result result;

        // Battery is checked before the file, so low battery reports BATTERY_LEVEL_TOO_LOW even
        // for a missing or invalid file.
        if (!isBatteryLevelOk ())
        {
            result = Result.BATTERY_LEVEL_TOO_LOW;
        }
        else
        {
            result = mDriver.validateFirmwareFile(filename);
        }
        return result;
    }

    /**
     * Start a firmware update.
     *
     * @param filename Name of the firmware file to load
     * @param listener Callback object to receive progress notifications
     */
    public void startUpdate (String filename, UpdateListener listener)
    {
        // Returns at once; every outcome, including validation failure, reaches the listener
        // through the WorkerThread.
        mFrameworkSession.getFrameworkThread ().post (
                () -> beginFileUpdate (listener, filename));
    }

    private void beginFileUpdate (UpdateListener listener, String filename)
    {
        // Stored before any check so each failure path below can report through
        // completeFirmwareUpdateWithResult.
        mUpdateListener = listener;

        Result result = validateFile(filename);
        if (result != Result.FILE_VALID)
        {
            // Queue the completion handler, so it's called nice and easily
            completeFirmwareUpdateWithResult (result);
            return;
        }

        FirmwareUpdateDriver driver = mFrameworkSession.getDriver ();
        if (driver == null)
        {
            LogHelper.printError ("FirmwareUpdate", "No driver present");
            completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
            return;
        }

        // A ready driver takes the reboot path: save a pending update, reboot, then resume with
        // continueUpdate.
        if (driver.isReady ())
        {
            // An update that needs a reboot has to be started in NORMAL mode
            Headset.Mode mode = mFrameworkSession.getHeadsetService ().getHeadset ().getMode ();
            if (mode == Headset.Mode.NORMAL)
            {
                // Saved before the reboot notification so the update can be recovered with
                // getPendingFirmwareUpdate once the headset comes back.
                PendingFirmwareUpdate fwUpdate = new PendingFirmwareUpdate (
                        filename,
                        driver.getSecondaryProductId (),
                        driver.getSiliconRevision (),
                        driver.getPartNumber (),
                        driver.isSotpSupported ());

                // Save the pending update to allow us to resume as soon as the headset reboots
                mFrameworkSession.setPendingFirmwareUpdate (fwUpdate);

                // Get the driver to reboot.
                LogHelper.printInfo ("FirmwareUpdate", "Reboot device into firmware update mode");
                mFrameworkSession.getWorkerThread ().post(this::notifyRebootRequired);

                if (!driver.rebootForFirmwareUpdate ())
                {
                    // The driver didn't reboot. Signal an error.
                    completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
                }
            }
            else
            {
                // Any mode other than NORMAL lands here, TELEPHONY as well as FIRMWARE_UPDATE.
                LogHelper.printError ("FirmwareUpdate",
                        "Device is in FIRMWARE_UPDATE mode - continueUpdate method should be called after a reboot not startUpdate");
                completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
            }
        }
        else
        {
            // No reboot needed, so get the headset to start updating
            driver.startFirmwareUpdate (filename, this,
                    driver.getSiliconRevision (),
                    driver.getPartNumber (),
                    driver.isSotpSupported ());
        }
    }

    /**
     * Runs on the WorkerThread and assumes mUpdateListener is still set.
     */
    private void notifyRebootRequired ()
    {
        mUpdateListener.deviceWillRebootIntoFirmwareUpdateMode (this);
    }

    /**
     * Access a pending firmware update.
     *
     * @return A PendingFirmwareUpdate object, or null - the stored update is cleared by this call.
     */
    public PendingFirmwareUpdate getPendingFirmwareUpdate ()
    {
        // Read and clear: a second call returns null until a new pending update is saved.
        LogHelper.printInfo ("FirmwareUpdate", "Get pending firmware update");
        PendingFirmwareUpdate update = mFrameworkSession.getPendingFirmwareUpdate ();
        mFrameworkSession.setPendingFirmwareUpdate ((PendingFirmwareUpdate) null);
        return update;
    }

    /**
     * Whether the connected device supports flash.
     *
     * @return true if the device supports flash
     */
    public boolean getDeviceSupportsFlash ()
    {
        // Same driver flag that the reboot-free path of startUpdate passes as the last argument to
        // startFirmwareUpdate.
        return mDriver.isSotpSupported();
    }

    /**
     * Resume a firmware update that a driver defers until the headset reboot to complete.
     *
     * @param pendingUpdate A PendingFirmwareUpdate object
     */
    public void continueUpdate (PendingFirmwareUpdate pendingUpdate, UpdateListener listener)
    {
        mFrameworkSession.getFrameworkThread ().post (
                () -> resumePendingUpdate (listener, pendingUpdate));
    }

    /**
     * Checks run in order: missing pending update, driver not ready, headset still in NORMAL mode.
     * Only a ready driver in a non-NORMAL mode goes on to validate and flash.
     */
    private void resumePendingUpdate (UpdateListener listener, PendingFirmwareUpdate pendingUpdate)
    {
        mUpdateListener = listener;

        if (pendingUpdate == null)
        {
            LogHelper.printError ("FirmwareUpdate", "There was no pending update to run");
            completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
        }
        else if (!mDriver.isReady ())
        {
            LogHelper.printError ("FirmwareUpdate",
                    "Device does not require reboots for updates - only the startUpdate method should be called");
            completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
        }
        else if (mFrameworkSession.getHeadsetService().getHeadset().getMode() == Headset.Mode.NORMAL)
        {
            LogHelper.printError ("FirmwareUpdate", "Device is in NORMAL_MODE - continueUpdate should only be called once device reboots");
            completeFirmwareUpdateWithResult (Result.UPDATE_FAILED);
        }
        else
        {
            LogHelper.printInfo ("FirmwareUpdate", "Continue firmware update");

            ProductId productId = mFrameworkSession.getHeadsetService().getHeadset().getProductId();
            // The firmware path is chosen per the product id the headset reports after the reboot.
            String filename = pendingUpdate.getPendingUpdatePath (productId);

            // Battery and file are validated again here, since conditions may have changed across
            // the reboot.
            Result result = validateFile(filename);
            if (result != Result.FILE_VALID)
            {
                completeFirmwareUpdateWithResult (result);
            }
            else
            {
                mDriver.startFirmwareUpdate (
                        filename, this,
                        pendingUpdate.getSiliconRevision (),
                        pendingUpdate.getPartNumber (),
                        pendingUpdate.isEraseFlashRequired ());
            }
        }
    }

    /**
     * Return TRUE if this device's battery level allows an update
     *
     * @return TRUE if there is no battery, it is charging or plugged in, or its level is high enough
     */
    private boolean isBatteryLevelOk()
    {
        // Percent of full charge; the comparison below is inclusive, so exactly 15% passes.
        final double SAFE_ALTERNATIVE_BATTERY_LEVEL_THRESHOLD = 15.0;
        double low = SAFE_ALTERNATIVE_BATTERY_LEVEL_THRESHOLD;

        Context rxContext = mFrameworkSession.getContext();

        IntentFilter ifilter = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
        // intent, or null.
        Intent batteryStatus = rxContext.registerReceiver (null, ifilter);
        // No battery intent, or no battery present, counts as OK.
        if (batteryStatus != null ? !batteryStatus.getBooleanExtra (BatteryManager.EXTRA_PRESENT, false) : true)
        {
            LogHelper.printInfo ("FirmwareUpdate", "batteryLevelCheck: no battery present, return OK");
            return true;
        }

        int status = batteryStatus.getIntExtra (BatteryManager.EXTRA_STATUS, -1);
        // A full battery is treated the same as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        if (isCharging)
        {
            LogHelper.printInfo ("FirmwareUpdate", "batteryLevelCheck: battery charging, return OK");
            return true;
        }
        int charger = batteryStatus.getIntExtra (BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count as plugged; any other source falls through to the level check.
        boolean chargerPlugged = charger == BatteryManager.BATTERY_PLUGGED_AC ||
                charger == BatteryManager.BATTERY_PLUGGED_USB;
        if (chargerPlugged)
        {
            LogHelper.printInfo ("FirmwareUpdate", "batteryLevelCheck: plugged into power, return OK");
            return true;
        }

        double level = batteryStatus.getIntExtra (BatteryManager.EXTRA_LEVEL, -1);
        double scale = batteryStatus.getIntExtra (BatteryManager.EXTRA_SCALE, -1);
        // Example: level 30 on scale 200 gives 15.0%, which passes. If both extras are missing, -1
        // / -1 gives 100%.
        double pct = (level / scale) * 100.0;
        if (pct >= low)
        {
            LogHelper.printInfo ("FirmwareUpdate", "batteryLevelCheck: battery at %.0f%%, return OK", pct);
            return true;
        }
        else
        {
            LogHelper.printInfo ("FirmwareUpdate", "batteryLevelCheck: battery at %.0f%%, too low to proceed", pct);
            return false;
        }
    }

    /**
     * Completion is always posted to the WorkerThread, never called inline.
     */
    protected void completeFirmwareUpdateWithResult (FirmwareUpdate.Result result)
    {
        // Call the completion handler on the WorkerThread
        mFrameworkSession.getWorkerThread ()
                .post (() -> notifyUpdateCompleted (result));
    }

    private void notifyUpdateCompleted (FirmwareUpdate.Result result)
    {
        // The listener is cleared after the first result, so any later completion for the same
        // update is dropped.
        if (mUpdateListener != null)
        {
            mUpdateListener.didCompleteFirmwareUpdate (this, result);
            mUpdateListener = null;
        }
    }

    //
    //
    // Implemented methods of the driver's UpdateListener
    //
    //
    @Override
    public void didProgressFirmwareUpdate (FirmwareUpdateDriver driver, int progress)
    {
        // Call the progress handler on the WorkerThread
        mFrameworkSession.getWorkerThread().post(() -> notifyProgress (progress));
    }

    /**
     * Runs on the WorkerThread.
     */
    private void notifyProgress (int progress)
    {
        LogHelper.printInfo ("FirmwareUpdate", "Firmware update progress %d percent", progress);
        mUpdateListener.didProgressFirmwareUpdate (this, progress);
    }

    @Override
    public void didCompleteFirmwareUpdate (FirmwareUpdateDriver driver, boolean success)
    {
        // The completion is queued before isAvailable is called on a ready driver.
        if (success)
        {
            completeFirmwareUpdateWithResult(Result.UPDATE_COMPLETED);

            if (driver.isReady())
            {
                driver.isAvailable();
            }
        }
        else
        {
            completeFirmwareUpdateWithResult(Result.UPDATE_FAILED);
        }
    }
}
