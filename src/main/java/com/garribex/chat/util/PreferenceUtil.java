/*
 * Wraps one private SharedPreferences file shared by the whole app; every read and write goes
 * through it by key.
 */
package com.garribex.chat.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
    private PreferenceUtil() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("chat_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as null rather than an empty string, so callers test for null.
        return preferences(context).getString(key, null);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background, while a read right after already sees the new
        // value; putting null removes the key.
        preferences(context).edit().putString(key, value).apply();
    }
}
