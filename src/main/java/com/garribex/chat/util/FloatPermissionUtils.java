package com.garribex.chat.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class FloatPermissionUtils {
    /** Whether the app may show windows over other apps. */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
