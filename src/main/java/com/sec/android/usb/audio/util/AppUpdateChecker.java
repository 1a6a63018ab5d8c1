/*
 * Asks the app store whether it has a newer version of this app. setCheckForUpdatesListener first
 * checks for an active network. It then builds a query URL from the package name, version code,
 * device model and SDK level, fetches it on a new thread, and reads the resultCode and resultMsg
 * elements from the XML reply. Every outcome, failures included, is posted to the main thread
 * before the listener sees it. The other public method opens this app's store page.
 */
package com.sec.android.usb.audio.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.usb.audio.BuildConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app store's update-check service whether it has a newer version of this app. The
 * answer reaches the listener on the main thread as one of the result codes below.
 */
public class AppUpdateChecker {
    private static final String TAG = "AppUpdateChecker";

    /**
     * The listener also receives RESULT_NO_NETWORK after any failure during the request or the
     * parsing.
     */
    public static final int RESULT_NOT_REGISTERED = 0;
    public static final int RESULT_LATEST_VERSION = 1;
    public static final int RESULT_UPDATE_AVAILABLE = 2;
    public static final int RESULT_NO_NETWORK = 3;

    /** The store's address; the system property of the same name replaces it. */
    private static final String STORE_URL_PROPERTY = "app.update.store.url";
    private static final String STORE_URL = "https://apps-store.example";
    private static final int TIMEOUT_MS = 10000;

    public interface StubListener {
        void onUpdateCheckCompleted(int result, String reason);
    }

    public static void setCheckForUpdatesListener(final Context context, final StubListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The no-network answer is posted rather than called directly, so the listener runs on the
        // main thread after this method returns, like every other outcome.
        if (!isNetworkConnected(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateCheckCompleted(RESULT_NO_NETWORK, "no network");
                }
            });
            return;
        }
        // When the system property is set, it replaces the default store address;
        // appendQueryParameter encodes each value.
        final String query = Uri.parse(System.getProperty(STORE_URL_PROPERTY, STORE_URL))
                .buildUpon()
                .appendEncodedPath("stub/stubUpdateCheck.as")
                .appendQueryParameter("appId", context.getPackageName())
                .appendQueryParameter("versionCode", String.valueOf(BuildConfig.VERSION_CODE))
                .appendQueryParameter("deviceId", Build.MODEL)
                .appendQueryParameter("sdkVer", String.valueOf(Build.VERSION.SDK_INT))
                .build().toString();
        // The request runs on its own thread because Android rejects network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This value reaches the listener only when an exception skips the assignment
                // below.
                int result = RESULT_NO_NETWORK;
                String reason;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(query).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = connection.getInputStream()) {
                        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                        parser.setInput(in, "UTF-8");
                        String resultCode = null;
                        String resultMsg = null;
                        // Every start tag in the document is checked, so when an element repeats,
                        // its last value wins.
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                             event = parser.next()) {
                            if (event != XmlPullParser.START_TAG) {
                                continue;
                            }
                            if ("resultCode".equals(parser.getName())) {
                                resultCode = parser.nextText().trim();
                            } else if ("resultMsg".equals(parser.getName())) {
                                resultMsg = parser.nextText().trim();
                            }
                        }
                        // A missing or non-numeric resultCode makes parseInt throw, which lands in
                        // the catch below with the result still RESULT_NO_NETWORK. A number
                        // outside the four codes above passes through unchanged. For example, a
                        // reply with resultCode 2 yields RESULT_UPDATE_AVAILABLE.
                        result = Integer.parseInt(resultCode);
                        reason = resultMsg;
                    } finally {
                        // Disconnect runs after the stream has closed, whether parsing succeeded
                        // or threw.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    SLog.e(TAG, "update check failed : " + e);
                    // The exception's text becomes the reason the listener receives.
                    reason = String.valueOf(e);
                }
                // The values are copied into final locals so the anonymous Runnable can capture
                // them.
                final int finalResult = result;
                final String finalReason = reason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateCheckCompleted(finalResult, finalReason);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens this app's page in the store.
     */
    public static void jumpToSamsungApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("samsungapps://ProductDetail/" + context.getPackageName()));
        // The new-task flag lets a context that is not an activity, such as the application
        // context, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
