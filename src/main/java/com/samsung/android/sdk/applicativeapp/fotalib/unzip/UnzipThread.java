/*
 * Extracts every entry of a zip file into a destination folder on its own thread, reporting to an
 * UnzipListener. Each entry name goes through resolveEntry, which rejects any entry that would
 * land outside the folder. Directory entries are created but not listed. Each file's bytes are
 * written chunk by chunk with a progress report per chunk, and its path is added to the list
 * passed to onFinishedUnzip. Any exception stops the whole extraction and is reported through
 * onError.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.unzip;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipThread extends Thread {

    private static final String TAG = "FotaUnzip";

    private static final int BUFFER_SIZE = 4096;

    private String sourceFilePath = null;
    private String destinationPath = null;
    private UnzipListener unzipListener = null;
    /**
     * Checked before each entry and each chunk, so a stop takes effect within one 4096-byte chunk.
     */
    private boolean stopUnzipFlag = false;

    public UnzipThread(String sourceFilePath, String destinationFolderPath, UnzipListener unzipListener) {
        this.sourceFilePath = sourceFilePath;
        // Later paths are built by plain concatenation, so the folder needs a trailing slash:
        // "/sdcard/fw" becomes "/sdcard/fw/". A null folder throws NullPointerException here.
        if (!destinationFolderPath.endsWith("/")) {
            this.destinationPath = destinationFolderPath + "/";
        } else {
            this.destinationPath = destinationFolderPath;
        }
        this.unzipListener = unzipListener;
    }

    public void stopUnzip() {
        stopUnzipFlag = true;
    }

    /**
     * Both paths are made canonical, so ".." parts and links are resolved before the check. With
     * destination "/data/fw/", the entry "../x.bin" resolves to "/data/x.bin" and is rejected.
     */
    private File resolveEntry(String entryName) throws IOException {
        File base = new File(destinationPath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        // Adding the separator keeps sibling folders out. "/data/fw2/a" starts with "/data/fw" but
        // not with "/data/fw/".
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the destination folder: " + entryName);
        }
        return target;
    }

    @Override
    public void run() {
        Log.d(TAG, "unzip started");
        List<String> listOfFiles = new ArrayList<String>();
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(this.sourceFilePath)));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!stopUnzipFlag && (ze = zis.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    File newDir = resolveEntry(ze.getName());
                    if (!newDir.exists()) {
                        // mkdirs creates any missing parent as well.
                        newDir.mkdirs();
                    }
                    Log.d(TAG, "[DIR] " + ze.getName());
                    continue;
                }

                // An archive need not list a file's folders as entries of their own.
                File target = resolveEntry(ze.getName());
                target.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(target);

                while (!stopUnzipFlag && (count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                    if (unzipListener != null) {
                        // count is the size of this chunk only, not a running total, unlike the
                        // download listener's progress.
                        unzipListener.onProgress(ze.getName(), count);
                    }
                }
                fout.close();
                Log.d(TAG, "[FILE] " + destinationPath + ze.getName());
                // The listed path is the destination string joined with the raw entry name, not
                // the canonical file resolveEntry checked.
                listOfFiles.add(destinationPath + ze.getName());

            }
            zis.close();
            // Also reached after stopUnzip, with the paths collected up to that point, including a
            // file cut short mid-copy.
            if (unzipListener != null) {
                unzipListener.onFinishedUnzip(listOfFiles);
            }
        } catch (Exception e) {
            Log.d(TAG, "FAILED" + e.toString());
            if (unzipListener != null) {
                unzipListener.onError(e.getMessage());
            }
        }
    }
}
