/*
 * Gives the current Unix time in whole seconds, dropping the milliseconds.
 */
package com.garribex.chat.util;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Current time in seconds. */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000;
    }
}
