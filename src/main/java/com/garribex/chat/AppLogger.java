/*
 * Thin wrappers over android.util.Log under one tag, from info up to error. trace and
 * logIgnoredError log a calling frame's class, method and line at debug level.
 */
package com.garribex.chat;

import android.util.Log;

public final class AppLogger {
    private static final String TAG = "chat";

    private AppLogger() {
    }

    /** Logs the calling method, for branches that are not expected to be taken. */
    public static void trace() {
        // Index 1 is the frame that called trace. For logIgnoredError this is logIgnoredError
        // itself, not the code that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, "trace " + caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, e);
    }

    public static void logIgnoredError() {
        trace();
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
