/*
 * A plain holder for the parameters of one firmware download request, with a getter and setter per
 * field. It does no checking: every field starts null, each setter stores the reference it is
 * given as is, and each getter returns null until its setter has been called.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.dataschema;

import com.samsung.android.sdk.applicativeapp.fotalib.FirmwareDownloadListener;
import com.samsung.android.sdk.applicativeapp.fotalib.FirmwareInfo;

public class DownloadFirmwareInfo {
    private FirmwareInfo firmwareInfo = null;
    /**
     * Same type as firmwareInfo but a separate slot; setting one never changes the other.
     */
    private FirmwareInfo hashInfo = null;
    private String productId = null;
    private String locationId = null;
    private String destinationFolderPath = null;
    /**
     * Stored together with the request data, so code that reads this object also gets the callback
     * target; it stays null unless set.
     */
    private FirmwareDownloadListener firmwareDownloadListener = null;
    private String hashKey = null;

    public FirmwareInfo getFirmwareInfo() {
        return firmwareInfo;
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }

    public FirmwareInfo getHashInfo() {
        return hashInfo;
    }

    public void setHashInfo(FirmwareInfo hashInfo) {
        this.hashInfo = hashInfo;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getDestinationFolderPath() {
        return destinationFolderPath;
    }

    public void setDestinationFolderPath(String destinationFolderPath) {
        this.destinationFolderPath = destinationFolderPath;
    }

    public FirmwareDownloadListener getFirmwareDownloadListener() {
        return firmwareDownloadListener;
    }

    public void setFirmwareDownloadListener(FirmwareDownloadListener firmwareDownloadListener) {
        this.firmwareDownloadListener = firmwareDownloadListener;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
