package com.garribex.chat;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PreferenceUtil;
import com.garribex.chat.xmpp.XmppConnector;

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

    /** Records whether the user has a pay password ("1"), read by the VIP and score screens. */
    public void savePayPassword(String userId, String payPassword) {
        PreferenceUtil.putBoolean(this, "isPayPasswordSet" + userId, "1".equals(payPassword));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationHandler = new Handler(Looper.getMainLooper());
        if (AccountUtil.getUser(this) != null) {
            initAfterLogin();
        }
    }

    /** After sign-in (and at start with a signed-in user): connects to the XMPP server as the user. */
    public void initAfterLogin() {
        XmppConnector.getInstance().connect();
    }
}
