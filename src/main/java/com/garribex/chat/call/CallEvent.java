package com.garribex.chat.call;

/** The invited member answered (message type 102 in the room). */
public class CallEvent {
}
