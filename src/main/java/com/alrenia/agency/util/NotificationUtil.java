/*
 * Each call posts a notification on one shared channel, with a new id and a PendingIntent that
 * opens the given intent on tap; cancelNotification removes all of this app's notifications.
 */
package com.alrenia.agency.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 通知栏消息（推送消息用）。
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "message";
    /**
     * Incremented on each call and used both as the notification id and the PendingIntent request
     * code, so earlier notifications are not replaced and FLAG_UPDATE_CURRENT does not overwrite
     * an earlier intent's extras. It restarts at 0 with the process.
     */
    private static int notifyId = 0;

    //发送一条通知，点击时打开intent
    public static void setNotification(Context context, Intent intent, String title, String subText, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so doing it on every call is
            // harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notifyId++;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setSubText(subText)
                .setTicker(subText)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notifyId, builder.build());
    }

    //清除本应用的所有通知
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
