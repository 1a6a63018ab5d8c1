package com.sec.android.usb.audio.util;

import com.samsung.android.sdk.applicativeapp.fotalib.unzip.UnzipThread;

import java.io.File;

/**
 * Unzips a file into a folder on the calling thread, through the FOTA library's UnzipThread.
 */
public class Decompress {
    private final String mZipPath;
    private final String mDestination;

    public Decompress(String zipPath, String destination) {
        mZipPath = zipPath;
        mDestination = destination;
    }

    public void unzip() {
        new File(mDestination).mkdirs();
        new UnzipThread(mZipPath, mDestination, null).run();
    }
}
