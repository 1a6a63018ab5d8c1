/*
 * Receives download progress, an error message, or the finished file's path.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.httpdownload;

public interface DownloadFileListener {
    public void onChangedProgress(int read, int max);
    public void onError(String errorMessage);
    public void onFinished(String filePath);

}
