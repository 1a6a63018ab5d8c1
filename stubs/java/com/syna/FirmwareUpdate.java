/*
 * Stand-in for the Synaptics earphone vendor library (com.syna), which no registry serves. Only the
 * members the app calls. This build switches the Synaptics family off (Const.SUPPORT_FEATURE_SYNAPTICS),
 * and no such device exists here: connecting fails, and nothing else has a device to act on.
 */
package com.syna;

public class FirmwareUpdate {
    private boolean mConnected = false;

    public boolean connectSynaDevice(int fileDescriptor) {
        mConnected = false;
        return mConnected;
    }

    public void disconnectSynaDevice() {
        mConnected = false;
    }

    /** Null while no device is connected. */
    public FirmwareParam getSynaDeviceInfo() {
        return mConnected ? new FirmwareParam() : null;
    }

    /** Returns 0 on success; a negative value when no device is connected. */
    public int downloadFirmware(String binaryFilePath, int installToken) {
        return -1;
    }

    public int getUpdateFirmwareProgress() {
        return 0;
    }

    public int deviceReset() {
        return mConnected ? 0 : -1;
    }
}
