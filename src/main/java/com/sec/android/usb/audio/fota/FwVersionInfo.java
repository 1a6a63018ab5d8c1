package com.sec.android.usb.audio.fota;

public class FwVersionInfo {
    public String version1;

    public FwVersionInfo() {
    }

    /**
     * Copies version1. Strings are immutable, so the copy shares nothing mutable.
     */
    public FwVersionInfo(FwVersionInfo other) {
        version1 = other.version1;
    }
}
