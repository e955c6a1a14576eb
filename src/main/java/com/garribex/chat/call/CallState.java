package com.garribex.chat.call;

public class CallState {
    /** True while the current call is connected. */
    public static boolean isConnected;
}
