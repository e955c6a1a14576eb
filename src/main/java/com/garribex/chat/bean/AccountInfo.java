/*
 * Holds a saved account's sign-in account, user id, password and user name as plain get/set
 * properties, with no checks.
 */
package com.garribex.chat.bean;

/** One saved account of the "loginList" preference, for switching accounts. */
public class AccountInfo {
    /**
     * account and userId are separate values; neither is derived from the other here.
     */
    private String account;
    private String userId;
    private String password;
    private String userName;

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
