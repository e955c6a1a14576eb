/*
 * One VIP price level with its id, its name and a BigDecimal price that keeps the amount exact.
 */
package com.garribex.chat.bean;

import java.math.BigDecimal;

public class VipPriceBean {
    public String id;
    public String levelName;
    public BigDecimal price;
}
