/*
 * Public controls of the firmware client: look up firmware info alone, run the full download
 * through to unzipped files, or stop the worker threads.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

public interface FotaControl
{
    void requestFirmwareInfo(String productModelName
            , String locationInfo
            , final FirmwareInfoListener firmwareInfoListener);

    void startDownloadFirmware(String productId
            , String locationInfo
            , String destinationPath
            , FirmwareDownloadListener firmwareDownloadListener);

    void stopDownloadFirmware();
}
