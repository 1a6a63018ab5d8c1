package com.cyravik.headsetframework.firmware;

import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.net.Uri;

import com.cyravik.headsetframework.api.Feature;
import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.dispatch.DispatchTimer;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.impl.HeadsetImpl;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for Firmware Update drivers
 */

abstract public class FirmwareUpdateDriver {
    /**
     * Listener to report firmware update progress.
     */
    public interface UpdateListener {
        /**
         * Notification that a Firmware Update has completed.
         * @param driver Active instance of FirmwareUpdateDriver
         * @param success Whether the firmware update was successful. {@code true} if successful. {@code false} otherwise.
         */
        void didCompleteFirmwareUpdate(FirmwareUpdateDriver driver, boolean success);

        /**
         * Notification that a status update is available.
         * @param driver Active instance of FirmwareUpdateDriver
         * @param progress Percent update complete (0 - 100)
         */
        void didProgressFirmwareUpdate(FirmwareUpdateDriver driver, int progress);
    }

    protected HeadsetImpl headset;
    protected Map<Feature, EmptyRunnable> featureHandlers = new HashMap<>();
    protected FrameworkSession transport;

    protected UsbDevice usbDevice = null;
    protected ProductId productId = null;
    protected ProductId secondaryProductId = null;
    /**
     * Handlers run on each poll tick. They come from featureRunnables through startFastPolling, so
     * subclasses must fill featureRunnables or every feature counts as unknown.
     */
    protected ArrayList<EmptyRunnable> fastPollHandlers = new ArrayList<>();
    protected Map<Feature, EmptyRunnable> featureRunnables = new HashMap<>();
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();

    private DispatchTimer secondaryTimer = null;
    private boolean secondaryTimerRunning = false;

    private DispatchTimer pollTimer = null;

    /**
     * The most recently opened file containing firmware data
     */
    protected FileInputStream firmwareStream;
    /**
     * Set by openFile; it bounds the record loop in parseDfuFile.
     */
    protected long fileLength;
    /**
     * These drive reportProgress. totalPackets must be nonzero before reportProgress is called.
     */
    protected int completedPackets;
    protected int totalPackets;
    protected ArrayList<ByteBuffer> dfuPackets = new ArrayList<>();

    protected boolean sotpSupported = false;
    protected int siliconRevision = -1;
    protected int partNumber = -1;

    protected UpdateListener listener = null;

    /**
     * Gates all polling. Only start sets it and only stop clears it.
     */
    private boolean started = false;

    /**
     * Starts the driver for the given USB device.
     * @param transport Interface with the framework core
     * @param usbDevice Descriptor of the USB device
     * @param productId Current product ID
     * @param secondaryProductId Secondary product ID
     */
    public void start(FrameworkSession transport, UsbDevice usbDevice, ProductId productId,
                      ProductId secondaryProductId) {
        initialize(transport, usbDevice, productId, secondaryProductId);
    }

    /**
     * Must run on the framework thread. It clears handlers and tasks left over from a previous
     * run.
     */
    private void initialize(FrameworkSession transport, UsbDevice usbDevice, ProductId productId,
                            ProductId secondaryProductId) {
        LogHelper.printInfo("DriverBase", "Start");
        this.transport = transport;
        transport.assertFrameworkThread();
        this.usbDevice = usbDevice;
        this.productId = productId;
        this.secondaryProductId = secondaryProductId;
        fastPollHandlers.clear();
        pendingTasks.clear();
        started = true;
    }

    /**
     * Stops the driver and clears the fast polling handlers.
     */
    public void stop() {
        LogHelper.printInfo("DriverBase", "stop");
        // The poll timer is not cancelled here. Any tick still queued returns early in pollOnce
        // because started becomes false.
        transport.assertFrameworkThread();
        fastPollHandlers.clear();
        pendingTasks.clear();
        started = false;
    }

    /**
     * Check whether the firmware update file format is valid.
     *
     * @param filePath  The path to a valid firmware update file.
     * @return The {@link FirmwareUpdate.Result} value FILE_VALID if the file seems valid;
     * otherwise FILE_NOT_VALID_FORMAT if the file seems the wrong format to be a firmware file,
     * or FILE_NOT_FOUND if the given path cannot be opened.
     */
    public FirmwareUpdate.Result validateFirmwareFile(String filePath) {
        // The base driver accepts no file, and it never opens the path.
        return FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT;
    }

    public ProductId getSecondaryProductId() {
        return secondaryProductId;
    }

    public boolean isSotpSupported() {
        return sotpSupported;
    }

    public int getSiliconRevision() {
        return siliconRevision;
    }

    public int getPartNumber() {
        return partNumber;
    }

    /**
     * Starts a firmware update. This base implementation reports a failed update to the
     * listener's {@link FirmwareUpdateDriver.UpdateListener#didCompleteFirmwareUpdate} method.
     *
     * @param path             Local path to updater file
     * @param listener         Upload progress callback
     * @param sRev             Silicon revision required for update
     * @param partNumber       Part number required for update
     * @param optionalFeatures Whether SOTP support is required for update
     */
    public void startFirmwareUpdate(String path, UpdateListener listener, int sRev, int partNumber,
                                    boolean optionalFeatures) {
        transport.assertFrameworkThread();
        // Failure is reported synchronously on the calling thread, so listener must be non-null.
        listener.didCompleteFirmwareUpdate(this, false);
    }

    /**
     * On any exception firmwareStream is set to null and false is returned; fileLength then keeps
     * its previous value.
     */
    protected boolean openFile(String path) {
        try {
            File file = new File(path);
            firmwareStream = new FileInputStream(file);
            fileLength = file.length();
        } catch (Exception ex) {
            firmwareStream = null;
            return false;
        }
        return true;
    }

    /**
     * Public synchronous method to close a firmware file.
     */
    public void closeFile() {
        // Repeated calls do nothing once the stream is null.
        if (firmwareStream == null) return;

        try {
            firmwareStream.close();
        } catch(Exception e) {
            // Do nothing
        }
        firmwareStream = null;
    }

    /**
     * Report the current progress with the firmware update
     */
    public void reportProgress() {
        // The percent is computed before the increment, so the first call reports 0. With
        // totalPackets 4, five calls report 0, 25, 50, 75, 100. A totalPackets of 0 throws
        // ArithmeticException.
        int completedPercent = 100 * completedPackets / totalPackets;

        // Clamps calls made beyond totalPackets.
        if (completedPercent > 100) completedPercent = 100;

        postProgress(completedPercent);

        completedPackets++;
    }

    private void postProgress(final int percentComplete) {
        // Progress always reaches the listener on the framework thread, even when it is reported
        // from another queue.
        transport.getFrameworkThread().post(() -> notifyProgress(percentComplete));
    }

    private void notifyProgress(int percentComplete) {
        listener.didProgressFirmwareUpdate(this, percentComplete);
    }

    public void postComplete(final boolean success) {
        // Completion is delivered later on the framework thread. The listener field is read when
        // the posted task runs.
        transport.getFrameworkThread().post(() -> notifyComplete(success));
    }

    private void notifyComplete(boolean success) {
        listener.didCompleteFirmwareUpdate(this, success);
    }

    /**
     * Every 500ms, the driver runs the polling handler registered for the given Feature.
     *
     * @param feature The feature that want updates, i.e, Buttons, Microphone, UsbConnection
     */
    public void startFastPolling(Feature feature) {
        transport.assertFrameworkThread();

        // Calls made before start or after stop are ignored.
        if (!started) return;

        EmptyRunnable runnable = featureRunnables.get(feature);
        if (runnable == null) {
            LogHelper.fatal("DriverBase", "startFastPollingUpdates requested for an unknown Feature - %s", feature.getClass().toString());
        }

        if (fastPollHandlers.contains(runnable)) {
            LogHelper.printFatal("DriverBase", "Same Feature handler added more than once");
        }

        // The handler is added even if already present. Each stopFastPolling call removes only one
        // occurrence.
        fastPollHandlers.add(runnable);
        updatePolling();
    }

    /**
     * Stop active fast polling on the given Feature
     *
     * @param feature The feature that want updates
     * @see #startFastPolling(Feature)
     */
    public void stopFastPolling(Feature feature) {
        transport.assertFrameworkThread();

        Runnable runnable = featureRunnables.get(feature);

        if (runnable == null) {
            LogHelper.printFatal("DriverBase", "stopFastPollingUpdates requested for an unknown Feature");
        }

        fastPollHandlers.remove(runnable);
        updatePolling();
    }

    protected void updatePolling() {
        if (!started) return;

        // An empty handler list cancels the timer.
        if (fastPollHandlers.isEmpty()) {
            stopPolling();
            return;
        }

        // Only the first feature creates the timer. It polls once immediately, then every 500 ms.
        // Features added later join the existing schedule without an immediate poll.
        if (pollTimer == null) {
            pollOnce();
            pollTimer = new DispatchTimer(500L, true, transport.getFrameworkThread(), this::pollOnce);
        }
    }

    /**
     * Stopping and then updating gives an immediate poll and a fresh 500 ms schedule, provided the
     * driver is started and handlers exist.
     */
    protected void restartPolling() {
        transport.assertFrameworkThread();
        stopPolling();
        updatePolling();
    }

    protected void stopPolling() {
        if (pollTimer != null) {
            pollTimer.stop();
            pollTimer = null;
        }
    }

    private void pollOnce() {
        transport.assertFrameworkThread();

        if (!started) return;
        // Lets a subclass skip a tick while the timer keeps running.
        if (!isSupported()) return;

        // run each fast polling handler from a copy of the list
        for(Runnable runnable : new ArrayList<Runnable>(fastPollHandlers)) {
            // Iterating a copy lets a handler call startFastPolling or stopFastPolling without a
            // ConcurrentModificationException. Such changes take effect from the next tick.
            runnable.run();
        }

        onPollTick();
    }

    private void onPollTick() { }

    /**
     * Also clears secondaryTimerRunning. Does nothing when no timer exists.
     */
    protected void stopSecondaryTimer() {
        if (secondaryTimer != null) {
            secondaryTimer.stop();
            secondaryTimer = null;
            secondaryTimerRunning = false;
        }
    }

    /**
     * These hooks do nothing by default, and the status queries return false unless a subclass
     * overrides them.
     */
    public void setHearingAugmentationState(int state) { }
    public void startAncTraining(Uri uri, int volume) { }

    public void setHearingAugmentationConfiguration(int configuration) { }
    public void setBinauralRecordingEnabled(boolean enabled) { }
    public boolean isReady() { return false; }

    public void setSidetoneState(int state) { }
    public void setAncMuted(boolean enabled) { }

    public void setSidetoneConfiguration(int configuration) { }
    public void setAncTalkthrough(boolean enabled) { }

    public void setAncLevel(int level) { }
    public void setDynamicEqEnabled(boolean enabled) { }

    public void setPowerState(int state) { }
    public void setPlaybackEqEnabled(boolean enabled) { }

    public void setPreset(int preset) { }
    public void setCrossfeedEqEnabled(boolean enabled) { }
    public boolean rebootForFirmwareUpdate() { return false; }

    public void setSidetoneEqEnabled(boolean enabled) { }
    public boolean isAvailable() { return false; }

    public void setPhoneCall(boolean enabled) { }
    public void setSoundclearBypass(boolean enabled) { }

    public void removeCustomForceTrain() { }
    public void setOffEarDetectEnabled(boolean enabled) { }
    public void requestForceTrainStatus() { }

    /**
     * Whether a polling pass may run; drivers may override this.
     */
    protected boolean isSupported() { return true; }

    /**
     * Reads a resource and returns it as a string
     * @param resources Reference to the application's resources
     * @param resourceId ID of the resource
     * @return String copy of the resource
     * @see Resources
     */
    public String readRawResourceString(Resources resources, int resourceId) {
        // Lines are joined without separators, so line breaks are lost. If reading fails, the text
        // read so far is returned, or an empty string if nothing was read.
        String output = "";

        InputStream in = resources.openRawResource(resourceId);
        Writer writer = new StringWriter();
        try {
            // Decoded as UTF-8 regardless of the platform charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            LogHelper.error("DriverBase", "Unhandled exception readRawResourceString - %s", e);
        } finally {
            try {
                in.close();
            } catch(Exception e) {
                LogHelper.error("DriverBase", "Unhandled exception while using readRawResourceString - %s", e);
            }
        }
        output = writer.toString();
        return output;
    }

    /**
     * Each record is a 4-byte command, then a 4-byte little-endian word count, then that many
     * 4-byte words. Each record becomes one packet holding both header and data. Returns false on
     * an unknown command, an oversized count, a file that ends inside a record or an IOException; dfuPackets then holds the records
     * parsed so far.
     */
    protected boolean parseDfuFile() {
        byte[] fileBuffer1 = new byte[4];
        byte[] fileBuffer2 = new byte[4];
        byte[] fileBuffer3 = new byte[4];
        long cmdSize = 0;
        int packetSize = 0;

        // Cleared so that packets from an earlier file never mix with this one.
        dfuPackets.clear();

        try {
            LogHelper.info("DriverBase", "parseDfuFile: Size to read %d bytes", fileLength);

            for (int offset = 0; offset < fileLength; offset += packetSize) {

                // command
                if (firmwareStream.read(fileBuffer1, 0, 4) != 4) {
                    throw new EOFException();
                }
                String cmd = new String(fileBuffer1, "UTF-8");

                // Only these two command tags are accepted.
                if (!cmd.equals("HSAB") && !cmd.equals("NRUB")) {
                    LogHelper.error("DriverBase", "parseFileContents: invalid command '%s' found", cmd);
                    return false;
                }

                if (firmwareStream.read(fileBuffer2, 0, 4) != 4) {
                    throw new EOFException();
                }

                cmdSize = readLittleEndianUnsigned(fileBuffer2, 0);

                LogHelper.printInfo("DriverBase", "parseFileContents: cmdSize = " + cmdSize);

                // command size must be within 0..1022 words
                if ((cmdSize < 0) || (cmdSize > 1022)) {
                    LogHelper.error("DriverBase", "parseFileContents: invalid command size %d", cmdSize);
                    return false;
                }

                LogHelper.info("DriverBase", "Got %s record of length %d", cmd, cmdSize);

                // Header plus data, in bytes. A cmdSize of 3 gives (3 + 2) * 4 = 20.
                packetSize = (int) (cmdSize + 2) * 4;
                ByteBuffer dfuPacket = ByteBuffer.allocate(packetSize);

                dfuPacket.put(fileBuffer1, 0, 4);
                dfuPacket.put(fileBuffer2, 0, 4);

                int dataIndex;
                for (dataIndex = 0; dataIndex != cmdSize; dataIndex++) {
                    if (firmwareStream.read(fileBuffer3, 0, 4) != 4) {
                        throw new EOFException();
                    }

                    dfuPacket.put(fileBuffer3, 0, 4);
                }

                dfuPackets.add(dfuPacket);
            }
        } catch (IOException e) {
            LogHelper.printError("DriverBase", "Unexpected end of file");
            return false;
        }

        return true;
    }

    /**
     * Reads an unsigned 32-bit little-endian value
     * @param buffer given byte array
     * @param offset given offset
     * @return combined bytes
     */
    private long readLittleEndianUnsigned(byte[] buffer, int offset) {
        // Masking with 0xFF stops sign extension of negative bytes, and the long keeps values
        // above 0x7FFFFFFF positive. The bytes 03 00 00 80 give 0x80000003.
        long integerByte3 = (long)(buffer[offset + 3] & 0xFF) << 24;
        long integerByte2 = (long)(buffer[offset + 2] & 0xFF) << 16;
        long integerByte1 = (long)(buffer[offset + 1] & 0xFF) << 8;
        long integerByte0 = (long)(buffer[offset] & 0xFF);
        return integerByte3 | integerByte2 | integerByte1 | integerByte0;
    }

    /**
     * Returns the USB device representation
     * @return UsbDevice
     */
    public UsbDevice getUsbDevice() { return usbDevice; }
    public FrameworkSession getDispatcher() { return transport; }
}
