package com.garribex.chat.call;

import com.garribex.chat.bean.message.ChatMessage;

/** A call's end (message type 103 or 104) arrived in the room. */
public class ChatMessageEvent {
    public final ChatMessage chatMessage;

    public ChatMessageEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }
}
