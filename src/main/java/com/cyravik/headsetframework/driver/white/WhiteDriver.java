/*
 * Drives a headset on the White HVCI protocol and routes most feature calls to a DriverMode chosen
 * from the firmware's ROM version. start opens the protocol, reads the firmware info, picks one of
 * two mode classes, and builds device information from the ROM and DSP version maps. It then
 * records silicon data for firmware upgrade, creates the headset and calls the mode's onStart.
 * start neither publishes the headset nor attaches firmware update; publishHeadset,
 * createFirmwareUpdate and the other package-private accessors expose the headset, protocol,
 * polling controls and feature map to the mode classes. Every feature setter forwards to the
 * current mode.
 */
package com.cyravik.headsetframework.driver.white;

import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.api.Feature;
import com.cyravik.headsetframework.api.FirmwareUpdate;
import com.cyravik.headsetframework.api.Headset;
import com.cyravik.headsetframework.api.ProductId;
import com.cyravik.headsetframework.dispatch.EmptyRunnable;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.firmware.FirmwareUpdateDriver;
import com.cyravik.headsetframework.impl.DeviceInformationImpl;
import com.cyravik.headsetframework.impl.FirmwareUpdateImpl;
import com.cyravik.headsetframework.impl.HeadsetImpl;
import com.cyravik.headsetframework.protocol.HvciProtocol;
import com.cyravik.headsetframework.hvci.ChipInfoCommand;
import com.cyravik.headsetframework.hvci.DspInfoCommand;
import com.cyravik.headsetframework.hvci.FwInfoCommand;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Driver for the HVCI-White protocol.
 *
 * Most behaviour is delegated to a {@link DriverMode}, chosen from the ROM version read at start.
 */
public class WhiteDriver extends FirmwareUpdateDriver {

    private static final String TAG = "DriverWhite";

    /**
     * Display labels for the DSP info and firmware info keys, passed to DeviceInformationImpl
     * along with the value maps. EnumMap keeps the keys in enum order, and the wrappers make both
     * maps read-only.
     */
    private static final Map<DspInfoCommand.DspInfoKey, String> dspPatchLabels = buildDspLabels();
    private static final Map<FwInfoCommand.FwInfoKey, String> romLabels = buildRomLabels();

    /**
     * Assigned in start before the protocol is opened, so it is null only if start has not run.
     * buildDeviceInformation, readSiliconInfo, stop and rebootForFirmwareUpdate check for that.
     */
    private HvciProtocol dspDevice; // Handle for communicating with the HVCI protocol
    private DeviceInformationImpl deviceInformation; // Holds device information

    /**
     * Set only by createFirmwareUpdate and only on SOTP-capable devices, so getFirmwareUpdate can
     * return null.
     */
    private FirmwareUpdateImpl firmwareUpdate;

    /**
     * Starts as the no-op default, so setters, the polling gates and stop all work before start
     * picks a mode or when opening the protocol fails.
     */
    private DriverMode mode = new DriverMode.DefaultDriverMode(this);

    private static Map<DspInfoCommand.DspInfoKey, String> buildDspLabels() {
        Map<DspInfoCommand.DspInfoKey, String> map = new EnumMap<>(DspInfoCommand.DspInfoKey.class);
        map.put(DspInfoCommand.DspInfoKey.PATCH_VERSION_LEFT, "Left DSP Patch Version");
        map.put(DspInfoCommand.DspInfoKey.PATCH_INCREMENT_LEFT, "Left DSP Patch Increment");
        map.put(DspInfoCommand.DspInfoKey.PATCH_CRC_LEFT, "Left DSP Patch CRC");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_1_LEFT, "Left DSP Tune Info 1");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_2_LEFT, "Left DSP Tune Info 2");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_3_LEFT, "Left DSP Tune Info 3");
        map.put(DspInfoCommand.DspInfoKey.PATCH_VERSION_RIGHT, "Right DSP Patch Version");
        map.put(DspInfoCommand.DspInfoKey.PATCH_INCREMENT_RIGHT, "Right DSP Patch Increment");
        map.put(DspInfoCommand.DspInfoKey.PATCH_CRC_RIGHT, "Right DSP Patch CRC");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_1_RIGHT, "Right DSP Tune Info 1");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_2_RIGHT, "Right DSP Tune Info 2");
        map.put(DspInfoCommand.DspInfoKey.TUNE_INFO_3_RIGHT, "Right DSP Tune Info 3");
        return Collections.unmodifiableMap(map);
    }

    private static Map<FwInfoCommand.FwInfoKey, String> buildRomLabels() {
        Map<FwInfoCommand.FwInfoKey, String> map = new EnumMap<>(FwInfoCommand.FwInfoKey.class);
        map.put(FwInfoCommand.FwInfoKey.ROM, "ROM Version");
        map.put(FwInfoCommand.FwInfoKey.PATCH1, "Patch 1 Version");
        map.put(FwInfoCommand.FwInfoKey.PATCH2, "Patch 2 Version");
        map.put(FwInfoCommand.FwInfoKey.PRE_PATCH_XML, "Pre Patch XML Version");
        map.put(FwInfoCommand.FwInfoKey.POST_PATCH_XML, "Post Patch XML Version");
        map.put(FwInfoCommand.FwInfoKey.POST_INIT_XML, "Post Init XML Version");
        map.put(FwInfoCommand.FwInfoKey.MISC1_XML, "Misc 1 XML Version");
        map.put(FwInfoCommand.FwInfoKey.MISC2_XML, "Misc 2 XML Version");
        map.put(FwInfoCommand.FwInfoKey.NVDB, "NVDB Version");
        map.put(FwInfoCommand.FwInfoKey.NVDB_CRC, "NVDB CRC");
        return Collections.unmodifiableMap(map);
    }

    @Override
    public void start(FrameworkSession session, UsbDevice usbDevice, ProductId usbProductId, ProductId frameworkProductId) {
        LogHelper.info(TAG, "start");
        super.start(session, usbDevice, usbProductId, frameworkProductId);

        /* Initialise HVCI protocol */
        dspDevice = new HvciProtocol(transport, usbDevice, this::onDspLoaded);
        // onDspLoaded is passed to the protocol as its callback and forwards to mode.onReset, so
        // whichever mode is current when the callback fires handles the DSP reload. If open fails,
        // start returns with the default mode, no headset and no device information, and feature
        // calls stay no-ops.
        if (!dspDevice.open()) {
            return; // No point continuing
        }

        /* Read firmware version to determine behaviour */
        Map<FwInfoCommand.FwInfoKey, Integer> romMap = dspDevice.getFirmwareInfo();
        // The mode has to be chosen before buildDeviceInformation, because the DSP version map
        // comes from mode.getRomMap.
        mode = createMode(romMap);

        deviceInformation = buildDeviceInformation(romMap, mode.getRomMap());
        readSiliconInfo();

        /* Create headset */
        headset = new HeadsetImpl(transport, productId, Headset.Mode.NORMAL);

        // onStart runs last, after the headset exists, so the mode can reach it through
        // getHeadset.
        mode.onStart();
    }

    private void onDspLoaded() {
        mode.onReset();
    }

    /**
     * Fills in the protocol name and version, the USB descriptor strings and both labelled version
     * maps. When dspDevice is null it returns an object with none of these set.
     */
    private DeviceInformationImpl buildDeviceInformation(Map<FwInfoCommand.FwInfoKey, Integer> romMap, Map<DspInfoCommand.DspInfoKey, Integer> dspInfoMap) {
        DeviceInformationImpl deviceInformation = new DeviceInformationImpl(transport);
        if (dspDevice != null) {
            deviceInformation.setProtocolType(dspDevice.getProtocolName());
            deviceInformation.setProtocolVersion(dspDevice.readVersion());

            // Record details about the model required for firmware upgrade
            deviceInformation.setManufacturerName(usbDevice.getManufacturerName());
            deviceInformation.setModelName(usbDevice.getProductName());
            deviceInformation.setSerialNumber(usbDevice.getSerialNumber());

            deviceInformation.addFirmwareVersions(romMap, romLabels);
            deviceInformation.addDspVersions(dspInfoMap, dspPatchLabels);
        }
        return deviceInformation;
    }

    /**
     * Picks the ANC mode class when isA0Rom matches, and the async mode class for any other ROM,
     * including when the ROM entry is missing.
     */
    private DriverMode createMode(Map<FwInfoCommand.FwInfoKey, Integer> romMap) {
        if (isA0Rom(romMap)) {
            LogHelper.info(TAG, "A0 ROM Detected");
            return new DriverWhiteAncDriver(this);
        } else {
            LogHelper.info(TAG, "A1 ROM Detected");
            return new DriverWhiteAsyncDriver(this);
        }
    }

    /**
     * The null check avoids an unboxing exception when the ROM key is absent. The comparison then
     * unboxes rom and compares it with the constant by value, not by Integer identity.
     */
    private static boolean isA0Rom(Map<FwInfoCommand.FwInfoKey, Integer> map) {
        Integer rom = map.get(FwInfoCommand.FwInfoKey.ROM);
        return rom != null && rom == -1370823449;
    }

    /**
     * Fills the inherited silicon revision, part number and SOTP flag used for firmware upgrade.
     * createFirmwareUpdate reads sotpSupported, so this has to run before it.
     */
    private void readSiliconInfo() {
        if (dspDevice == null) {
            return;
        }

        // Record device info for firmware upgrade
        ChipInfoCommand.ChipInfo chipInfo = dspDevice.getChipInfo();
        siliconRevision = chipInfo.getRevision();
        partNumber = chipInfo.getChipId();
        sotpSupported = dspDevice.isSotpSupported();
        LogHelper.info(TAG, "Device: Silicon revision 0x%X, Part number 0x%X, SOTP supported %b", siliconRevision, partNumber, sotpSupported);
    }

    /**
     * The mode is stopped first, then the protocol is closed if it was created, and only then does
     * the superclass stop run.
     */
    @Override
    public void stop() {
        LogHelper.info(TAG, "Stop");
        mode.onStop();

        if (dspDevice != null) {
            dspDevice.close();
        }

        super.stop();
    }

    /**
     * Opens and parses the DFU file only to validate it, clearing the parsed packets and closing
     * the file on both outcomes. It returns FILE_NOT_FOUND when the file cannot be opened and
     * FILE_NOT_VALID_FORMAT when parsing fails.
     */
    @Override
    public FirmwareUpdate.Result validateFirmwareFile(String path)
    {
        if (!openFile(path)) {
            LogHelper.error(TAG, "validateFirmwareUpdateFile: Could not open file '%s'", path);
            return FirmwareUpdate.Result.FILE_NOT_FOUND;
        }

        if (!parseDfuFile()) {
            LogHelper.error(TAG, "validateFirmwareUpdateFile: File '%s' is not valid", path);
            dfuPackets.clear();
            closeFile();
            return FirmwareUpdate.Result.FILE_NOT_VALID_FORMAT;
        }

        dfuPackets.clear();
        closeFile();
        return FirmwareUpdate.Result.FILE_VALID;
    }

    /**
     * Returns false when there is no protocol handle, when the published headset is not in NORMAL
     * mode, or when the DFU reboot command fails; only the last two cases are logged.
     */
    @Override
    public boolean rebootForFirmwareUpdate() {
        if (dspDevice == null) {
            return false;
        }

        // Check if we have fw-info headset mode
        if (transport.getHeadsetService().getHeadset().getMode() != Headset.Mode.NORMAL) {
            LogHelper.error(TAG, "rebootForFirmwareUpdate: Device is not in NORMAL mode");
            return false;
        }

        // Issue a reboot command
        if (!dspDevice.rebootToDfu()) {
            LogHelper.error(TAG, "rebootForFirmwareUpdate: Failed to reboot device to DFU mode");
            return false;
        }

        return true;
    }

    /*
     * Mode implementations interface
     */

    HeadsetImpl getHeadset() {
        return headset;
    }

    HvciProtocol getDspDevice() {
        return dspDevice;
    }

    /**
     * Puts the headset on the transport's headset service; rebootForFirmwareUpdate reads the
     * headset mode from that published headset.
     */
    void publishHeadset() {
        transport.getHeadsetService().setHeadset(headset);
    }

    DeviceInformationImpl getDeviceInformation() {
        return deviceInformation;
    }

    FirmwareUpdateImpl getFirmwareUpdate() {
        return firmwareUpdate;
    }

    /**
     * Does nothing unless readSiliconInfo found SOTP support. Otherwise it creates the DFU feature
     * and attaches it to the headset, so the headset must already exist.
     */
    void createFirmwareUpdate() {
        if (sotpSupported) {
            firmwareUpdate = new FirmwareUpdateImpl(transport, "DFU");
            headset.setFirmwareUpdate(firmwareUpdate);
        }
    }

    /**
     * Give mode classes direct access to the inherited feature map and the fast-poll handler list.
     */
    Map<Feature, EmptyRunnable> getFeatures() { return featureRunnables; }
    void addFeatureListener(EmptyRunnable f) { fastPollHandlers.add(f); }
    void removeFeatureListener(EmptyRunnable f) { fastPollHandlers.remove(f); }

    /**
     * Thin package-private aliases onto the inherited polling and timer methods, for use by mode
     * classes.
     */
    void startPolling() { updatePolling(); }
    void cancelPolling() { stopPolling(); }
    void release() { stopSecondaryTimer(); }
    void schedulePoll() { restartPolling(); }

    /*
     * Feature getters / setters
     */

    @Override
    public void startFastPolling(Feature caller) {
        // While the mode is not ready the request is dropped rather than deferred, so a caller has
        // to ask again once the mode becomes ready.
        if (mode.isReady()) { /* Only register when feature is ready */
            super.startFastPolling(caller);
        }
    }

    @Override
    public void stopFastPolling(Feature caller) {
        // Unregistration is gated in the same way, so a caller that registered while the mode was
        // ready cannot unregister here once it reports not ready.
        if (mode.isReady()) { /* Only unregister when feature is ready */
            super.stopFastPolling(caller);
        }
    }

    /**
     * This setter and each one below pass their argument unchanged to the current mode, so before
     * start selects a mode they do nothing.
     */
    @Override
    public void setSidetoneState(int rawLevel) {
        mode.setSidetoneState(rawLevel);
    }

    @Override
    public void setSidetoneConfiguration(int rawLevel) {
        mode.setSidetoneConfiguration(rawLevel);
    }

    @Override
    public void setHearingAugmentationState(int rawLevel) {
        mode.setHearingAugmentationState(rawLevel);
    }

    @Override
    public void setHearingAugmentationConfiguration(int rawLevel) {
        mode.setHearingAugmentationConfiguration(rawLevel);
    }

    @Override
    public void setAncMuted(boolean enabled) {
        mode.setAncMuted(enabled);
    }

    @Override
    public void setAncTalkthrough(boolean enabled) {
        mode.setAncTalkthrough(enabled);
    }

    @Override
    public void setAncLevel(int rawLevel) {
        mode.setAncLevel(rawLevel);
    }

    @Override
    public void startAncTraining(@NonNull Uri uri, int dataType) {
        mode.startAncTraining(uri, dataType);
    }

    @Override
    public void setPhoneCall(boolean enabled) {
        mode.setPhoneCall(enabled);
    }

    @Override
    public void setSoundclearBypass(boolean enabled) {
        mode.setSoundclearBypass(enabled);
    }

    @Override
    public void setBinauralRecordingEnabled(boolean enabled) {
        mode.setBinauralRecordingEnabled(enabled);
    }

    @Override
    public void setOffEarDetectEnabled(boolean enabled) {
        mode.setOffEarDetectEnabled(enabled);
    }

    @Override
    public void setPowerState(int rawLevel) {
        mode.setPowerState(rawLevel);
    }

    @Override
    public void setPreset(int rawLevel) {
        mode.setPreset(rawLevel);
    }

    @Override
    public void removeCustomForceTrain() {
        mode.removeCustomForceTrain();
    }

    @Override
    public void requestForceTrainStatus() {
        mode.requestForceTrainStatus();
    }

    /**
     * Always true for the driver itself, regardless of mode.isReady, which only gates fast
     * polling.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}
