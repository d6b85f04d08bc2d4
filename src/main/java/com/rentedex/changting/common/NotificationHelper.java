/*
 * Posts one fixed notification with a set title, text, icons and accent color. On Android O and
 * later it builds a channel and registers it with the NotificationManager before posting, because
 * a notification there must name a registered channel. Older versions use the compat builder
 * without a channel. The notification always uses id 1, so each call replaces the one already
 * shown.
 */
package com.rentedex.changting.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.rentedex.changting.R;

public class NotificationHelper {

    private static final String CHANNEL_ID = "channel_id";
    public static final String CHANEL_NAME = "chanel_name";

    public static void show(Context context) {
        NotificationChannel channel = null;
        //创建 NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id given here must match the one passed to Notification.Builder below,
            // or the notification has no registered channel.
            channel = new NotificationChannel(CHANNEL_ID, CHANEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true); //是否开启指示灯
            channel.setLightColor(Color.GREEN); //指示灯颜色
            channel.setShowBadge(false); //是否在久按桌面图标时显示此渠道的通知
        }

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle("通知栏标题") //设置通知栏标题
                    .setContentText("这是消息通过通知栏的内容") //设置通知栏显示内容

                    .setWhen(System.currentTimeMillis()) //设置通知时间
                    .setSmallIcon(R.drawable.logo) //设置小图标
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)) //设置大图标
                    .setTicker("巴士门"); //首次进入时显示效果
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle("通知栏标题") //设置通知栏标题
                    .setContentText("这是消息通过通知栏的内容") //设置通知栏显示内容

                    .setWhen(System.currentTimeMillis()) //设置通知时间
                    .setSmallIcon(R.drawable.logo) //设置小图标
                    .setColor(Color.parseColor("#FEDA26"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)) //设置大图标
                    .setTicker("巴士门"); //首次进入时显示效果
            notification = builder.build();
        }

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists does not create a duplicate, so
            // repeated calls are harmless.
            manager.createNotificationChannel(channel);
        }
        //将通知显示出来
        manager.notify(1, notification);
    }
}
