/*
 * Holds one info reply converted from XML. The fields start as empty strings, so elements missing
 * from the reply read as "" rather than null, and the converter matches the field names, capitals
 * included, to the reply's elements.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

public class FirmwareInfo
{
    private String FWVersion = "";
    private String DownloadURL = "";
    private String Description = "";
    private String DescriptionKor = "";

    public String getFWVersion()
    {
        return this.FWVersion;
    }

    public String getDownloadURL()
    {
        return this.DownloadURL;
    }

    public String getDescription()
    {
        return this.Description;
    }

    public String getDescriptionKor() { return DescriptionKor;}

    public FirmwareInfo() {}
}
