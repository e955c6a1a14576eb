package com.garribex.chat;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MyApplication extends Application {
    public static Handler applicationHandler;
    private static MyApplication instance;

    /** 0 while the login is valid; 2 once the server reported the login as expired. */
    public int userStatus;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationHandler = new Handler(Looper.getMainLooper());
    }
}
