package com.garribex.chat.bean;

/** One row of the VIP comparison: the function, what a normal user gets, what a VIP gets. */
public class VipConfigBean {
    public String function;
    public String normal;
    public String vip;
}
