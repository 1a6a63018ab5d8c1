package com.sec.android.usb.audio.fota;

public class FwVersionInfo {
    public String version;

    public FwVersionInfo() {
    }

    /**
     * Copies version. Strings are immutable, so the copy shares nothing mutable.
     */
    public FwVersionInfo(FwVersionInfo other) {
        version = other.version;
    }
}
