package com.garribex.chat.bean;

/** The server's voice info for a call: the engine's app id, the channel and this user's token. */
public class AgoraInfo {
    private String appId;
    private String channel;
    private String ownToken;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getOwnToken() { return ownToken; }
    public void setOwnToken(String ownToken) { this.ownToken = ownToken; }
}
