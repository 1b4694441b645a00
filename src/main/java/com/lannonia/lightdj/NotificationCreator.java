/*
 * Builds the app's status-bar notifications: a basic one, a low-importance ongoing one on its own
 * channel, and an updated one with Open App and Stop actions that is posted at once.
 * getBasicNotification and updateNotification store their result in the static notification field.
 * updateNotification posts under the fixed NOTIFICATION_ID, so each call replaces the earlier
 * notification rather than adding a second one.
 */
package com.lannonia.lightdj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

public class NotificationCreator {

    private static Notification notification;
    private static final int NOTIFICATION_ID = 6235;

    public static Notification getBasicNotification(Context context) {
        // Uses the builder without a channel id; the result is cached in the static field and
        // returned without being posted.
        notification = new NotificationCompat.Builder(context)
                .setContentTitle("Light DJ")
                .setContentText("Light DJ is active")
                .setSmallIcon(R.drawable.notif_logo)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        return notification;
    }

    public static Notification getAPI27Notification(Context context) {
        String NOTIFICATION_CHANNEL_ID = "com.lightdj.lightdj";
        String channelName = "LightDJ";
        // NotificationChannel exists only on API 26 and later, so callers must gate this method by
        // SDK level; creating a channel again with the same id does not add a second channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // This local variable shadows the static field, so this notification is not kept in it.
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.notif_logo)
                .setLargeIcon(bm)
                .setContentTitle("App is running in background")
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return notification;
    }

    public static void updateNotification(Context context, String controllerName, Intent intent, Intent doubleTapReceiverIntent) {
        // A request code taken from the current time makes each call's PendingIntent distinct, so
        // an older one with the same intent is not reused; the cast truncates the long to int.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),  intent, 0);
        // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent and
        // refreshes its extras from the latest intent.
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, doubleTapReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(context)
                .setContentTitle("Light DJ")
                .setContentText(controllerName + " is running")
                .setSmallIcon(R.drawable.notif_logo)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .addAction(new NotificationCompat.Action(R.drawable.menubulb, "Open App", pendingIntent))
                .addAction(new NotificationCompat.Action(R.drawable.ic_cancel_black_24dp, "Stop", pendingIntentCancel))
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces the notification already shown.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns the id that updateNotification posts under.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

}
