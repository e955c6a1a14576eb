package com.garribex.chat.push;

import android.content.Context;

import com.garribex.chat.util.PreferenceUtil;

/** This device's push registration, kept as its registration id in preferences. */
public class PushHelper {
    static final String KEY_REG_ID = "push_reg_id";
    private static PushHelper instance;
    private final Context context;

    private PushHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PushHelper(context);
        }
        return instance;
    }

    /** Ends this device's push registration: the signed-out account gets no more pushes here. */
    public void stop() {
        PreferenceUtil.putString(context, KEY_REG_ID, null);
    }
}
