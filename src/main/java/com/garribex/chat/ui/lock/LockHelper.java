package com.garribex.chat.ui.lock;

import com.garribex.chat.MyApplication;
import com.garribex.chat.util.PreferenceUtil;

/** The app lock: a password kept in preferences that the app asks for when it opens. */
public class LockHelper {
    static final String KEY_LOCK_PASSWORD = "app_lock_password";

    /** Removes the app lock, e.g. when another account signs in. */
    public static void clear() {
        PreferenceUtil.putString(MyApplication.getContext(), KEY_LOCK_PASSWORD, null);
    }
}
