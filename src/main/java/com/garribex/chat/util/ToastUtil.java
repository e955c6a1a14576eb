/*
 * Sends every toast through ToastManager.INSTANCE. The overloads either resolve a string resource
 * with the given context or use the application context, and two shortcuts show the network and
 * data error strings.
 */
package com.garribex.chat.util;

import android.content.Context;

import com.garribex.chat.MyApplication;
import com.garribex.chat.R;

import app.toast.ToastManager;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void showToast(Context context, String text) {
        ToastManager.INSTANCE.showToast(context, text);
    }

    public static void showToast(Context context, int resId) {
        // The text is resolved with the caller's context before delegating, so resId must name a
        // string resource.
        showToast(context, context.getString(resId));
    }

    public static void showToast(String text) {
        showToast(MyApplication.getContext(), text);
    }

    public static void showNetError(Context context) {
        showToast(context, R.string.net_exception);
    }

    public static void showDataError(Context context) {
        showToast(context, R.string.data_exception);
    }
}
