package com.garribex.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started by MyBroadcastReceiver: brings ForegroundService back and stops itself. */
public class RestartService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, ForegroundService.class));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
