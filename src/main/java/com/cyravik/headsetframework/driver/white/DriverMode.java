/*
 * Base behaviour for the White driver's modes: every feature setter and lifecycle hook is a no-op,
 * isReady is false and the ROM map is empty, so subclasses override only what their firmware
 * supports. getRomMap loads the map through loadRomMap on first use and caches it.
 * DefaultDriverMode adds nothing to the base and serves as the inert mode used before a real mode
 * is chosen.
 */
package com.cyravik.headsetframework.driver.white;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.cyravik.headsetframework.hvci.DspInfoCommand;

import java.util.Collections;
import java.util.Map;

class DriverMode {
    private Map<DspInfoCommand.DspInfoKey, Integer> cachedRomMap;
    private final WhiteDriver driver;

    DriverMode(WhiteDriver driver) {
        this.driver = driver;
    }

    WhiteDriver getDriver() {
        return driver;
    }

    /**
     * Lazy cache. A null result from loadRomMap is not kept, so loadRomMap is called again on the
     * next request.
     */
    public Map<DspInfoCommand.DspInfoKey, Integer> getRomMap() {
        if (cachedRomMap == null) {
            cachedRomMap = loadRomMap();
        }
        return cachedRomMap;
    }

    Map<DspInfoCommand.DspInfoKey, Integer> loadRomMap() {
        return Collections.emptyMap();
    }

    void onStart() { }
    void onStop() { }
    public void onReset() { }
    public void removeCustomForceTrain() { }
    public void requestForceTrainStatus() { }

    public void setAncTalkthrough(boolean enabled) { }
    public void setSidetoneState(int rawLevel) {}

    public void setHearingAugmentationState(int rawLevel) { }
    public void setAncMuted(boolean enabled) { }
    public void setHearingAugmentationConfiguration(int index) { }
    public void setPhoneCall(boolean enabled) { }
    public void setSoundclearBypass(boolean enabled) { }

    public void setBinauralRecordingEnabled(boolean enabled) { }
    public void setAncLevel(int id) { }
    public void setOffEarDetectEnabled(boolean enabled) { }
    public void setPowerState(int level) { }
    public void setPreset(int level) { }
    public void setSidetoneConfiguration(int id) { }

    public void startAncTraining(@NonNull Uri uri, int dataType) {}

    /**
     * Returning false here makes WhiteDriver ignore fast-polling registration requests until a
     * mode reports that it is ready.
     */
    public boolean isReady() {
        return false;
    }

    static class DefaultDriverMode extends DriverMode {
        DefaultDriverMode(WhiteDriver driver) {
            super(driver);
        }
    }
}
