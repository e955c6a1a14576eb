package com.garribex.chat.bean;

/** A message posted on the EventBus; messageType says what changed (1011: the user). */
public class EventBusMsg {
    private int messageType;

    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
}
