package com.garribex.chat.bean.message;

/** One record of a chat history answer; body is the message as JSON text. */
public class ChatRecord {
    private String body;

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
}
