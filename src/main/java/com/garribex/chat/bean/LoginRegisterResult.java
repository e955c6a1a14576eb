/*
 * Plain bean that the login answer's data is parsed into. fastjson maps each field by its name,
 * except the token, which arrives under a different key.
 */
package com.garribex.chat.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;

/** The data of the login answer. */
public class LoginRegisterResult {
    private String userId;
    private String nickName;
    /**
     * fastjson reads the JSON key access_token into this camel-case field and writes it back under
     * the same key.
     */
    @JSONField(name = "access_token")
    private String accessToken;
    /** "1" when the user has set a pay password. */
    private String payPassword;
    private int isupdate;
    /**
     * Parsed as a map, so settings the server adds appear as entries with no change here. Each
     * value keeps the JSON type it arrived with.
     */
    private Settings settings;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getPayPassword() { return payPassword; }
    public void setPayPassword(String payPassword) { this.payPassword = payPassword; }
    public int getIsupdate() { return isupdate; }
    public void setIsupdate(int isupdate) { this.isupdate = isupdate; }
    public Settings getSettings() { return settings; }
    public void setSettings(Settings settings) { this.settings = settings; }

    /** The user's settings as the server sends them, by name. */
    public static class Settings extends HashMap<String, Object> {
    }
}
