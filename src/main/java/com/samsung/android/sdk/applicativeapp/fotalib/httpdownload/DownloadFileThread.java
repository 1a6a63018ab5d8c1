/*
 * Copies an already opened input stream into a file on a thread of its own, reporting to a
 * DownloadFileListener. The caller supplies the stream and the expected length, starts the thread,
 * and may call stopDownloading from another thread. run reports the running byte total after each
 * chunk, and at end of stream closes both streams and reports the file's absolute path; failures
 * go to onError instead.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.httpdownload;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadFileThread extends Thread {


    private String TAG = "Fota_DownloadFileThread";

    private String destinationFolderPath = null;
    private String fileName = null;
    private InputStream inputStream = null;
    private DownloadFileListener downloadFileListener = null;
    /**
     * Only passed on as the max in progress reports. Reading stops at end of stream whatever this
     * value is, and 0 is passed through unchanged.
     */
    private int lengthOfFile = 0;
    /**
     * Written by stopDownloading on the caller's thread and read by run. Being volatile lets the
     * loop see the write.
     */
    private volatile boolean stopDownloadingFlag = false;

    public DownloadFileThread(int lengthOfFile, String destinationFolderPath,
                              String fileName, InputStream inputStream,
                              DownloadFileListener downloadFileListener) {

        this.lengthOfFile = lengthOfFile;
        this.destinationFolderPath = destinationFolderPath;
        this.fileName = fileName;
        this.inputStream = inputStream;
        this.downloadFileListener = downloadFileListener;
    }

    public void stopDownloading() {
        stopDownloadingFlag = true;
    }

    @Override
    public void run() {
        try {
            File myFile = new File(this.destinationFolderPath, this.fileName);
            Log.d(TAG, "destination" + this.destinationFolderPath + this.fileName);

            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(myFile));


            byte[] buffer = new byte[4096];
            int length = 0;
            int total = 0;
            try {
                // The stop flag is checked before each read. Stopping leaves the loop the same way
                // as end of stream, so the streams are still closed, but a stopped download is not
                // reported as finished.
                while (!stopDownloadingFlag && (length = inputStream.read(buffer)) != -1) {
                    Log.d("FotaTest","read Data" + length);
                    // A read can return fewer bytes than the buffer holds, so total counts the
                    // bytes actually read. A 10000-byte stream read as 4096, 4096, 1808 reports
                    // 4096, 8192 and 10000.
                    total += length;
                    outStream.write(buffer, 0, length);
                    if (downloadFileListener != null) {
                        downloadFileListener.onChangedProgress(total, lengthOfFile);
                    }
                }
                outStream.flush();
                outStream.close();
                inputStream.close();
                if (downloadFileListener != null && !stopDownloadingFlag) {
                    downloadFileListener.onFinished(myFile.getAbsolutePath());
                }
                Log.d("FotaTest",total + " Close");
            } catch (IOException e) {
                e.printStackTrace();
                if (downloadFileListener != null) {
                    downloadFileListener.onError(e.toString());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            if (downloadFileListener != null) {
                downloadFileListener.onError(e.toString());
            }
        }
    }
}
