package com.garribex.chat.call;

/** The call ended: 103 before it was connected, 104 after, with its length in seconds. */
public class CallEndEvent {
    public final int type;
    public final String friendUid;
    public final String text;
    public final int seconds;

    public CallEndEvent(int type, String friendUid, String text, int seconds) {
        this.type = type;
        this.friendUid = friendUid;
        this.text = text;
        this.seconds = seconds;
    }
}
