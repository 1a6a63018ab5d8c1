/*
 * Builds and cancels the notifications that accompany the earphone firmware update (FOTA), all on
 * one shared channel. getNotificationManager and getFoldNotificationManager fetch the system
 * NotificationManager and register that channel first. createNotification picks flags and text by
 * category and attaches a tap action that opens the firmware update activity. The cancel helpers
 * go through getNotificationManager, so each cancel registers the channel again before removing
 * anything.
 */
package com.sec.android.usb.audio.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sec.android.usb.audio.R;
import com.sec.android.usb.audio.util.Const;
import com.sec.android.usb.audio.util.SLog;

public class FotaNotificationManager {
    private static String TAG = "FotaNotificationManager";

    /**
     * Category codes for createNotification. Any other value gets the base builder with no title
     * or text.
     */
    public static final int FOTA_NONE = 1;
    public static final int FOTA_PROGRESS_NOTIFICATION = 2;
    public static final int FOTA_DONE_NOTIFICATION = 3;
    public static final int FOTA_ERR_NOTIFICATION = 4;

    public static final int START_FOREGROUND_ID = 87566;
    public static final int FOTA_END_ID = 88765;

    /**
     * The same id is used for the channel and for every builder, so all notifications here share
     * one channel.
     */
    private static String channelId = "com.sec.android.usb.audio";
    private static String channelName = "BQfota";
    private static int importance = NotificationManager.IMPORTANCE_HIGH;

    /**
     * Same as getNotificationManager except that the channel is registered with minimum importance
     * instead of low. The HIGH value passed to the constructor is overwritten before registration
     * in both methods.
     */
    public static NotificationManager getFoldNotificationManager(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
        nMgr.createNotificationChannel(mChannel);
        return nMgr;
    }

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        nMgr.createNotificationChannel(mChannel);
        return nMgr;
    }

    /**
     * Builds the notification without posting it; the caller gives it an id and posts it. The base
     * is ongoing and not auto-cancelled, so it cannot be swiped away. Only the done and error
     * categories undo this, which lets the user dismiss the final result. info is read only for
     * the four known categories, so a null info fails only there.
     */
    public static NotificationCompat.Builder createNotification(final Context context, int category, final NotificationInfo info) {
        SLog.d(TAG, "createNotification() - catecory : " + category);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.quickpanel_ic_settings)
                .setContentIntent(getFwNotificationPendingIntent(context));

        switch (category) {
            case FOTA_NONE:
                builder.setContentTitle(info.getContentTitle())
                        .setContentText(info.getContentText());
                break;
            // Progress shows a title only; any content text in info is ignored.
            case FOTA_PROGRESS_NOTIFICATION:
                builder.setContentTitle(info.getContentTitle());
                break;
            case FOTA_DONE_NOTIFICATION:
                builder.setContentTitle(info.getContentTitle())
                        .setContentText(info.getContentText())
                        .setAutoCancel(true).setOngoing(false);
                break;
            case FOTA_ERR_NOTIFICATION:
                builder.setContentTitle(info.getContentTitle())
                        .setContentText(info.getContentText())
                        .setAutoCancel(true).setOngoing(false);
                break;
            default:
                break;
        }

        return builder;
    }

    /**
     * Cancels only the given id. It goes through getNotificationManager, so the channel is
     * re-registered with low importance as a side effect.
     */
    public static void destroyNotification(Context context, int notificationId) {
        SLog.d(TAG, "destroyNotification()");
        NotificationManager nMgr = getNotificationManager(context);
        nMgr.cancel(notificationId);
    }

    public static void destroyNotificationAll(Context context) {
        SLog.d(TAG, "destroyNotification()");
        NotificationManager nMgr = getNotificationManager(context);
        nMgr.cancelAll();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
     * which is updated in place rather than created anew each time.
     */
    private static PendingIntent getFwNotificationPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(Const.PKG_NAME, Const.FW_UPDATE_ACTIVITY));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
