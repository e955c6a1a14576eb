package com.garribex.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/** Started by MyBroadcastReceiver: brings ForegroundService back and stops itself. */
public class RestartService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ForegroundService calls startForeground: from API 26 it must be started as a foreground service
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
