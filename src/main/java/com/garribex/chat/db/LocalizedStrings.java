package com.garribex.chat.db;

import android.content.Context;

import com.garribex.chat.MyApplication;

/** Strings the code reads by key: the string resource of that name. */
public class LocalizedStrings {
    public static String getString(String key) {
        Context context = MyApplication.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
