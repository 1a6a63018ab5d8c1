/*
 * Publishes the headset's DSP preset selection: the preset count, the current preset and whether a
 * saved force-train exists. dspPresetSelect(0) serves as the query, and attachDevice uses it to
 * probe support. Preset numbers are translated between the API and the device by a fixed offset.
 * Each request writes to the device and then re-reads through applyPresetState; there are no
 * notifications and update is empty.
 */
package com.cyravik.headsetframework.driver.white.feature;

import com.cyravik.headsetframework.api.Enabled;
import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.white.DriverWhiteRequestHandler.PresetsRequest;
import com.cyravik.headsetframework.impl.PresetsImpl;
import com.cyravik.headsetframework.hvci.DspPresetSelectCommand.PresetInfo;
import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Attaches only if the headset answers a preset query. Otherwise preset stays null, and setActive
 * and the preset requests check for that.
 */
public class PresetsFeature extends FeatureBase implements PresetsRequest {

    private PresetsImpl preset;

    public PresetsFeature(FeatureContext context) {
        super(context);
    }

    @Override
    public void attachDevice(FrameworkSession context) {
        // Argument 0 acts as a query; a null reply means the headset does not support presets, and
        // the method returns before the control is created.
        PresetInfo p = deviceReader.dspPresetSelect(0);
        if (p == null) {
            logger.info("PresetsWhite", "dspFixedFilterPresetSelect is not supported by this headset");
            return;
        }

        preset = new PresetsImpl(context);
        deviceState.setPresetsImpl(preset);
        applyPresetState(true);
    }

    @Override
    protected void registerRequests() {
        requestHandler.setPresetsRequest(this);
    }

    @Override
    public void setActive(boolean isActive) {
        if (preset != null) {
            preset.setIsActive(isActive);
        }
    }

    @Override
    protected void subscribeEvents() {
    }

    @Override
    public void update() {
        // Preset state is refreshed by the request methods instead.
    }

    @Override
    public void selectPreset(int index) {
        // The index is encoded for the device, for example 3 is sent as 5. After the re-read, a
        // mismatch is only logged and not retried.
        int encIndex = presetToDevice(index);
        logger.info("PresetsWhite", "Preset %d requested, Sending preset argument %d", index, encIndex);
        deviceReader.dspPresetSelect(encIndex);
        applyPresetState(false);
        if (preset != null && preset.getPreset() != index) {
            LogHelper.error("PresetsWhite", "Requested preset %d, but preset %d was set", index, preset.getPreset());
        }
    }

    @Override
    public void savePreset() {
        logger.info("PresetsWhite", "Request saved force train is removed");
        // Clears the saved force-train, then re-reads so customForceTrainPresent follows the
        // device.
        deviceReader.clearSavedForceTrain();
        applyPresetState(false);
    }

    @Override
    public void resetPresets() {
        logger.info("PresetsWhite", "Request update force train status");
        // force set to true pushes all three values to the control even when they have not
        // changed.
        applyPresetState(true);
    }

    private void applyPresetState(boolean force) {
        // A headset without presets has nothing to apply.
        if (preset == null) {
            return;
        }
        // Queries the device again with the same argument 0 used for probing.
        PresetInfo presetInfo = deviceReader.dspPresetSelect(0);
        int currentPreset = presetFromDevice(presetInfo.getCurrentPreset());
        // The device reports one less than the published count, so a reported 3 becomes 4.
        int presetCount = presetInfo.getPresetCount()+1;

        logger.info("PresetsWhite", "Max presets %d, current preset %d, saved force train %b", presetCount, currentPreset, presetInfo.isForceTrain());

        // Without force, each setter runs only when its value differs from the control's.
        if ((force || preset.getPresetCount() != presetCount)) {
            preset.setPresetCount(presetCount);
        }
        if (force || preset.getPreset() != currentPreset) {
            preset.setPreset(currentPreset);
        }

        Enabled forceTrain = Enabled.fromBoolean(presetInfo.isForceTrain());
        if (force || preset.getCustomForceTrainPresent() != forceTrain) {
            preset.setCustomForceTrainPresent(forceTrain);
        }
    }

    /**
     * Maps a device value back to an API index: 5 becomes 3, and both 1 and 2 become 0. A 0 from
     * the device is logged and returned as 0.
     */
    private int presetFromDevice(int devicePreset) {
        if (devicePreset == 0) {
            LogHelper.error("PresetsWhite", "Preset 0 returned which should not happen");
            return 0;
        }
        if (devicePreset == 1 || devicePreset == 2) {
            // Device values 1 and 2 both report as preset 0.
            return 0;
        }

        // Removes the device offset; the inverse of presetToDevice.
        return devicePreset - 2;
    }

    /**
     * Index 0 maps to 2, and any other index adds 2. For any index of 0 or more, presetFromDevice
     * undoes this mapping.
     */
    private int presetToDevice(int preset) {
        if (preset == 0) {
            return 2;
        }
        return preset + 2;
    }
}
