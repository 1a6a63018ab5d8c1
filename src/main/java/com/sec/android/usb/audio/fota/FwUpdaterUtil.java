/*
 * Static helpers shared by the updaters. Marker folders switch on test behaviour, and a test
 * folder under external storage can supply local .dfu binaries. Checking those binaries records a
 * test version and size in static fields that the getters read back. The helpers also delete a
 * device's cached download folder and its parent, and match version strings against a fixed OTP
 * list. Call checkUpdateAvailableWithLocalBinary before reading the test version or size, because
 * nothing else sets them.
 */
package com.sec.android.usb.audio.fota;

import android.content.Context;
import android.os.Environment;

import com.sec.android.usb.audio.util.CommonUtils;
import com.sec.android.usb.audio.util.SLog;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class FwUpdaterUtil {

    private final static String TAG = "FwUpdaterUtil";

    public static final String BQ_REQUEST_UPDATE_SERVER_URL_OFFICIAL =
            "https://updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=OFFICIAL-EO-IC500-BQ-FW";
    public static final String BQ_REQUEST_UPDATE_SERVER_URL_TEST =
            "https://test-updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=TEST-EO-IC500-BQ-FW";

    public static final String SYNAPTICS_REQUEST_UPDATE_SERVER_URL_OFFICIAL =
            "https://updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-Synaptics";
    public static final String SYNAPTICS_REQUEST_UPDATE_SERVER_URL_TEST =
            "https://test-updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-Synaptics";

    public static final String BES_FMR_REQUEST_UPDATE_SERVER_URL_OFFICIAL =
            "https://updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-BES3001FMR";
    public static final String BES_FMR_REQUEST_UPDATE_SERVER_URL_TEST =
            " https://test-updates.fota-server.example/common/support/firmware/downloadUrlList.do?loc=global&prd_mdl_name=EO-BES3001FMR";

    /**
     * deleteUpdateFolder builds the path <external cache dir>/firmware/<device type> from these
     * names, and FwUpdaterBes passes FW_FILE_FOLDER_BES_FMR as the device type.
     */
    public static final String FW_UPDATE_FOLDER_NAME = "firmware";
    public static final String FW_FILE_FOLDER_BQ = "bq";
    public static final String FW_FILE_FOLDER_BES_FMR = "besfmr";
    public static final String FW_FILE_FOLDER_SYNAPTIC = "synaptic";

    /**
     * These are the failure codes a download helper reports. FwUpdaterBes turns 0, 1 and 2 into
     * FwUpdaterBase error codes 4, 5 and 6 in that order.
     */
    public static final int DOWNLOAD_FAIL_ERROR_CODE_SERVER = 0;
    public static final int DOWNLOAD_FAIL_ERROR_CODE_VERSION = 1;
    public static final int DOWNLOAD_FAIL_ERROR_CODE_CANCEL = 2;

    /**
     * Marker folders whose existence, tested through CommonUtils.checkExistenceOfFolder, turns on
     * test behaviour. TEST_FIRMWARE_FOLDER is also appended to the external storage root to locate
     * local binaries.
     */
    public static final String TEST_FIRMWARE_FOLDER = "/test_usbearphone_fw_update";
    private final static String TEST_FORCE_UPDATE_FOLDER = "/test_usbearphone_force_update";
    private final static String UPDATE_TEST_SERVER_FOLDER = "/test_usbearphone_testserver_update";

    private final static String OTP_VERSION[] = {"0xFB000001", "0xFB000002"};
    /**
     * Static state that checkUpdateAvailableWithLocalBinary writes and the getters return. It
     * starts as 0 and the empty string until the first check runs.
     */
    private static int mTestFwSize = 0;
    private static String mTestFwVersion = "";

    public static boolean forceUpdateTestFolderExist() {
        return CommonUtils.checkExistenceOfFolder(TEST_FORCE_UPDATE_FOLDER);
    }

    public static boolean isExistUpdateTestServerFolder() {
        return CommonUtils.checkExistenceOfFolder(UPDATE_TEST_SERVER_FOLDER);
    }

    /**
     * Because && short-circuits, the test version and size are recorded only when the marker
     * folder exists.
     */
    public static boolean fwUpdateTestAvailable(FwVersionInfo version) {
        SLog.d(TAG, "fwUpdateTestAvailable()");
        return CommonUtils.checkExistenceOfFolder(TEST_FIRMWARE_FOLDER)
                && checkUpdateAvailableWithLocalBinary(version);
    }

    /**
     * Side effects: version is stored as the test version. With several .dfu files, the stored
     * size is that of the last one listed, because each pass overwrites it.
     */
    public static boolean checkUpdateAvailableWithLocalBinary(FwVersionInfo version) {
        SLog.d(TAG, "checkUpdateAvailableWithLocalBinary, version : " +  version.version);
        // The version is stored before the listing runs, so it is kept even when the method
        // returns false.
        setTestFwVersion(version.version);
        File[] testFile = getLocalBinaries();
        // listFiles returns null when the folder is missing or is not a directory. An existing
        // folder with no .dfu files gives an empty array, and the method still returns true with
        // the size left unchanged.
        if (testFile == null) {
            return false;
        } else {
            for (File filename : testFile) {
                SLog.d(TAG, "filename : " + filename.getName());
                setTestFwSize((int)filename.length());
            }
            return true;
        }
    }

    /**
     * Each pass calls checkUpdateAvailableWithLocalBinary again, and that call re-lists the
     * folder. While the folder still lists, the call returns true, so the result is the absolute
     * path of the last .dfu file in the listing. The result is null when the folder holds no .dfu
     * files.
     */
    public static String getLocalBinaryPath(FwVersionInfo version) {
        File[] testFile = getLocalBinaries();
        String testBinaryPath = null;
        for (File filename : testFile) {
            if (checkUpdateAvailableWithLocalBinary(version)) {
                testBinaryPath = filename.getAbsolutePath();
            }
        }
        return testBinaryPath;
    }

    /**
     * The match ignores case. With three files a.DFU, b.dfu and c.bin, only a.DFU and b.dfu are
     * returned. Locale.US keeps lower-casing independent of the device language.
     */
    private static File[] getLocalBinaries() {
        File localBinary = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + TEST_FIRMWARE_FOLDER);
        return localBinary.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                SLog.d(TAG, "pathName : " + pathname);
                return (pathname.getName().toLowerCase(Locale.US).endsWith(".dfu"));
            }
        });
    }

    /**
     * The device subfolder is removed before the parent because File.delete fails on a non-empty
     * directory. The parent firmware folder goes only when the device folder was its sole content.
     */
    public static void deleteUpdateFolder(Context context, String deviceType) {
        String fwFolder = context.getExternalCacheDir().getAbsolutePath()
                        + File.separator + FW_UPDATE_FOLDER_NAME;
        String deleteFolder = fwFolder + File.separator + deviceType;

        deleteFile(deleteFolder);
        deleteFile(fwFolder);

    }

    /**
     * Only direct children are deleted. A child that is a non-empty directory stays, and then the
     * folder delete fails as well. A missing path or a plain file is left untouched.
     */
    private static void deleteFile(String path) {
        File file = new File(path);

        if (file != null && file.exists() && file.isDirectory()) {
            for (String fileName : file.list()) {
                File toDelete = new File(file, fileName);
                if (toDelete.delete())
                    SLog.d(TAG, "deleteFile() file delete success - " + fileName);
            }
            if (file.delete())
                SLog.d(TAG, "deleteFile() folder delete success - " + path);
        }
    }

    public static void setTestFwVersion(String version) { mTestFwVersion= version;}
    public static String getTestFwVersion() { return mTestFwVersion;}
    public static void setTestFwSize(int size) { mTestFwSize= size;}
    public static int getTestFwSize() { return mTestFwSize;}

    /**
     * Matches only whole strings from OTP_VERSION, with letter case ignored. A null version
     * returns false.
     */
    public static boolean isOTPVersion(String version) {
        if (version != null) {
            for (String testVersion : OTP_VERSION) {
                if (testVersion.equalsIgnoreCase(version)) return true;
            }
        }
        return false;
    }
}
