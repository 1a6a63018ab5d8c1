package com.cyravik.headsetframework.api;

/*
 * A class that holds the value(s) of one element of the firmware version.
 */

public class FirmwareVersion {
    /**
     * One labelled element of the firmware version; both values are set in the constructor and
     * never changed.
     */
    private String label;
    private String versionNumber;

    public FirmwareVersion(String label, String versionNumber)
    {
        this.label = label;
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public String getLabel()
    {
        return label;
    }
}
