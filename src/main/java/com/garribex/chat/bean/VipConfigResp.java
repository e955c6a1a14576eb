/*
 * VIP config answer with comparison rows and price levels. Both start as empty lists, so a missing
 * key leaves an empty list rather than null.
 */
package com.garribex.chat.bean;

import java.util.ArrayList;
import java.util.List;

public class VipConfigResp {
    public List<VipConfigBean> vipConfig = new ArrayList<>();
    public List<VipPriceBean> priceList = new ArrayList<>();
}
