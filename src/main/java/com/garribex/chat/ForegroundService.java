/*
 * Promotes the service to the foreground with a minimal titled notification every time it is
 * started, first registering the "notify" channel on Android 8.0 and later because notifications
 * there need a channel. Binding is refused, so it runs only through start requests.
 */
package com.garribex.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ForegroundService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        //创建Notification的时候，在不同场景使用不同的Channel，就可以很轻松地划定通知的重要程度
        //划定完成之后，最终用户还是可以通过系统设定里面各种 Channel 进行调整
        //Android O 为API-26
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            //"notify" 表示通知渠道ID
            //NotificationManager.IMPORTANCE_DEFAULT表示通知渠道的重要程度
            NotificationChannel notificationChannel = new NotificationChannel("notify", "推送通知", NotificationManager.IMPORTANCE_DEFAULT);
            // Must precede the builder, which posts to this same channel ID.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle("正在运行")
                //设置小图标
                .setSmallIcon(R.drawable.icon_notification)
                //创建出Notification对象
                .build();
        // Reusing one fixed ID on each start updates the existing notification instead of adding
        // another.
        startForeground(R.id.notify,notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
