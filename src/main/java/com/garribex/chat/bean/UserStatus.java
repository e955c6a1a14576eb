/*
 * Holds only an access token, as a public field with no accessors.
 */
package com.garribex.chat.bean;

public class UserStatus {
    public String accessToken;
}
