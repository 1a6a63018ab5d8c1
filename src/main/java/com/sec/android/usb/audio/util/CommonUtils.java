package com.sec.android.usb.audio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.sec.android.usb.audio.service.LocalBroadcastConfig;

import java.io.File;
import java.util.Locale;

public class CommonUtils {
    public static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Any exception from the feature lookup is logged and treated as no support, so this returns
     * false rather than throwing.
     */
    public static boolean isSupportSemApi(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature("com.samsung.feature.samsung_experience_mobile") ||
                    pm.hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
                SLog.d(TAG, "isSupportSemApi true ");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SLog.d(TAG, "isSupportSemApi false ");
        }
        return false;
    }

    /**
     * Applies left/right padding to the given layout depending on the screen size.
     *
     * @param activity activity whose content view is measured
     * @param view     layout that receives the side padding
     */
    public static void updateListBothSideMargin(Activity activity, ViewGroup view) {
        if (view == null || activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // Posted to the content view so the width is read after layout; read synchronously it can
        // still be 0.
        activity.findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                final int totalWidth = activity.findViewById(android.R.id.content).getWidth();

                Configuration config = activity.getResources().getConfiguration();
                int screenWidthDp = config.screenWidthDp;

                // Short screens (height up to 411dp) and widths below LARGE_SCREEN_DP never get
                // side padding, whatever the width.
                if (config.screenHeightDp <= 411 || screenWidthDp < Const.LARGE_SCREEN_DP) {
                    view.setPadding(0, 0, 0, 0);
                    return;
                }

                view.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;

                // Large screens get side padding as a share of the content width
                if (screenWidthDp >= 685 && screenWidthDp <= 959) {
                    // 5% on each side
                    view.setPadding((int) (totalWidth * 0.05f), 0, (int) (totalWidth * 0.05f), 0);
                } else if (screenWidthDp >= 960 && screenWidthDp <= 1919) {
                    // 12.5% on each side
                    view.setPadding((int) (totalWidth * 0.125f), 0, (int) (totalWidth * 0.125f), 0);
                } else {
                    // Widths from LARGE_SCREEN_DP to 684dp and from 1920dp up fall here and get no
                    // padding. For the ranges above, a 1000px content width gives 50px (5%) or
                    // 125px (12.5%) on each side.
                    view.setPadding(0, 0, 0, 0);
                }
            }
        });
    }

    public static void setOpenSourceButtonWidth(Context context, Button button) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);

        // Set width of button
        int width = displaymetrics.widthPixels;
        // Portrait at 1080px gives max 810 and min 658. Landscape at 2400px halves to 1200, giving
        // max 900 and min 732.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // use half of the screen width in landscape
            width = width / 2;
        }
        button.setMaxWidth((int) (width * 0.75));
        button.setMinWidth((int) (width * 0.61));
    }

    /**
     * The name to match is rebuilt at run time by XOR-ing each byte with -52. It is matched as a
     * substring of the lower-cased manufacturer, with an English locale so case folding does not
     * depend on the device language.
     */
    public static boolean isValidSasmungDevice() {
        final byte[] originBytes = new byte[]{
                -65,
                -83,
                -95,
                -65,
                -71,
                -94,
                -85
        };

        byte[] copyBytes = new byte[originBytes.length];
        for (int i = 0; i < originBytes.length; i++) {
            copyBytes[i] = (byte)(originBytes[i] ^ -52);
        }

        // Decoded with the platform default charset.
        String checkstr = new String(copyBytes);
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(checkstr)) {
            return true;
        }
        return false;
    }

    /**
     * Check for WIFI and DATA connectivity
     * @param context to find ConnectivityManager service.
     * @return is connect network at this time or not.
     */
    public static boolean isConnectNetwork(Context context) {
        if (context == null) {
            SLog.d(TAG, "isConnectNetwork - Context is null");
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network means offline even if radios are on.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            SLog.d(TAG, "isConnectNetwork - Network is null");
            return false;
        }

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            SLog.d(TAG, "isConnectNetwork - NetworkCapabilities is null");
            return false;
        }

        // Only Wi-Fi and cellular transports count. Any other transport, even when connected,
        // returns false.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            SLog.d(TAG, "isConnectNetwork - Use the network with WIFI");
            return true;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            SLog.d(TAG, "isConnectNetwork - Use the network with DATA");
            return true;
        }

        SLog.d(TAG, "isConnectNetwork - No network available");
        return false;
    }

    /**
     * Checks whether the given folder exists on the external storage.
     * @param folderName The name of the folder, relative to the external storage root.
     * @return boolean The result of the existance of Folder.
     */
    public static boolean checkExistenceOfFolder(String folderName) {
        // folderName is appended with no separator, so it must start with "/", as the constants in
        // Const do. The lookup happens twice, so the logged result and the returned one can differ
        // if the folder changes in between.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folderName);
        SLog.d(TAG, "is " + folderName + " folder exist? " + dir.exists());

        return dir.exists();
    }

    public static boolean isNonSamsungPhoneOptionEnalbed() {
        return checkExistenceOfFolder(Const.TEST_NON_SAMSUNG_PHONE_OPTION_FOLDER);
    }

    /**
     * Sends a local broadcast carrying the given value.
     * @param context to find LocalBroadcastManager
     * @param event value put into the "message" extra
     */
    public static void sendLocalBroadcastEvent(Context context, int event) {
        SLog.d(TAG, "sendLocalBroadcastEvent : " + event);
        // Receivers must register for this action and read the int under the "message" extra.
        Intent intent = new Intent(LocalBroadcastConfig.LOCAL_INTENT_FILTER);
        intent.putExtra(LocalBroadcastConfig.MESSAGE_KEY, event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
