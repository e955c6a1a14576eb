/*
 * Plain bean for a user's profile and account values: score and balance are doubles, and the VIP
 * end time defaults to "".
 */
package com.garribex.chat.bean;

public class User {
    /**
     * Also the key of the user and user_avatar tables in DatabaseHelper.
     */
    private String userId;
    private String nickName;
    private String telephone;
    private String password;
    private String account;
    private double score;
    private double balance;
    /**
     * Starts as "", and the setter turns null into "", so callers can call isEmpty or equals on it
     * without a null check.
     */
    private String vipEndTime = "";

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getTelephone() { return telephone; }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public double getScore() { return score; }
    public void setScore(double score) { this.score = score; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public String getVipEndTime() { return vipEndTime; }
    public void setVipEndTime(String vipEndTime) { this.vipEndTime = vipEndTime == null ? "" : vipEndTime; }
}
