/*
 * Wraps the single balance value of a balance answer as a double.
 */
package com.garribex.chat.bean.redpacket;

public class Balance {
    private double balance;

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
}
