/*
 * Plain bean of one message's kind, text, sender, receiver, id, send time and direction.
 * ChatMessageDao stores every field in one chat_message row.
 */
package com.garribex.chat.bean.message;

/** A chat message; sent over XMPP as its JSON. */
public class ChatMessage {
    private int type;
    private String content;
    private String fromUserId;
    private String toUserId;
    private String fromUserName;
    /**
     * With the owner and the friend, forms the chat_message unique key, so the same packetId
     * arriving twice in one chat is stored once.
     */
    private String packetId;
    private long timeSend;
    /**
     * True for messages this user sent. It is stored as 1 or 0 because SQLite has no boolean
     * column.
     */
    private boolean mySend;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getFromUserId() { return fromUserId; }
    public void setFromUserId(String fromUserId) { this.fromUserId = fromUserId; }
    public String getToUserId() { return toUserId; }
    public void setToUserId(String toUserId) { this.toUserId = toUserId; }
    public String getFromUserName() { return fromUserName; }
    public void setFromUserName(String fromUserName) { this.fromUserName = fromUserName; }
    public String getPacketId() { return packetId; }
    public void setPacketId(String packetId) { this.packetId = packetId; }
    public long getTimeSend() { return timeSend; }
    public void setTimeSend(long timeSend) { this.timeSend = timeSend; }
    public boolean isMySend() { return mySend; }
    public void setMySend(boolean mySend) { this.mySend = mySend; }
}
