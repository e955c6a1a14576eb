package com.garribex.chat.bean;

/** A VIP good bought with the balance: number of months and price. */
public class VipGoodItem {
    private String id;
    private int number;
    private int price;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }
}
