package com.garribex.chat.call;

public class CallConstants {
    /** Kind of call the member picker starts: a group voice call. */
    public static final int GROUP_VOICE = 1;
    /** The channel comes from the server's voice info; the picker's side is the caller. */
    public static final int SERVER_CHANNEL = CallRecordHelper.TYPE_CALL;
}
