// Stand-in for the keep-alive library com.shihoo.daemon (ForegroundNotificationUtils): the
// foreground notification the work service shows while it runs; written from its callers.
package com.shihoo.daemon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

public class ForegroundNotificationUtils {
    private static final int NOTIFICATION_ID = 13691;
    private static final String CHANNEL_ID = "daemon_work";
    private static int resId;
    private static String notifyTitle = "";
    private static String notifyContent = "";

    public static void setResId(int id) { resId = id; }

    public static void setNotifyTitle(String title) { notifyTitle = title; }

    public static void setNotifyContent(String content) { notifyContent = content; }

    public static void startForegroundNotification(Service service) {
        Notification.Builder builder = new Notification.Builder(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, notifyTitle, NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        builder.setSmallIcon(resId).setContentTitle(notifyTitle).setContentText(notifyContent).setOngoing(true);
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public static void deleteForegroundNotification(Service service) {
        service.stopForeground(true);
    }
}
