/*
 * Receives unzip progress per chunk, an error message, or the extracted file paths.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.unzip;

import java.util.List;

public interface UnzipListener {
    public void onFinishedUnzip(List<String> listOfFiles);
    public void onError(String errorMessage);
    public void onProgress(String fileName, int readBytes);
}
