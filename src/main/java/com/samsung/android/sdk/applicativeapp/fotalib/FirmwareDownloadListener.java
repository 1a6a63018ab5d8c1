/*
 * The caller's callbacks for a firmware download: a start event, progress with the total size
 * first, the unzipped file paths, or an error with its stage.
 */
package com.samsung.android.sdk.applicativeapp.fotalib;

import java.util.List;

public interface FirmwareDownloadListener {
    void onStartDownload();
    void onChangedProgress(int totalFileSize, int downloadedFileSize);
    void onFinishedFirmwareDownload(List<String> unzippedfilePathList);
    void onError(ApplicativeAppFota.ErrorType errorType, String errorMessage);
}
