/*
 * Carries a single int message type, set after construction and read through getMessageType.
 */
package com.garribex.chat.bean;

public class EventBusMsg {
    private int messageType;

    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
}
