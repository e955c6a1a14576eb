package com.garribex.chat;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The server's configuration: the settings of its config answer, and every URL the app calls,
 * built from one API base URL (the "server_url" setting).
 */
public class ApiConstants {
    public static final String SERVER_URL_KEY = "server_url";
    public static final String DEFAULT_API_URL = BuildConfig.BASE_URL + "/";

    // settings of the config answer
    public int inviteCodeMode;
    public int vipExchangeScore;
    // the chat's XMPP server: where to connect, the users' domain and the group rooms' (MUC) domain
    public String xmppHost, xmppDomain, mucDomain;
    public int xmppPort;

    @JSONField(serialize = false, deserialize = false)
    public String apiUrl, configUrl, loginUrl, registerUrl, userInfoUrl, logoutUrl;
    @JSONField(serialize = false, deserialize = false)
    public String vipConfigUrl, vipGoodsUrl, buyVipUrl, exchangeVipUrl, alipayOrderUrl, payPasswordUrl,
            balanceUrl, bankWithdrawUrl, inviteListUrl;
    public String mucRoomListUrl, mucHistoryUrl;

    // routes RequestBuilder signs by name; those the app has no route for stay null
    @JSONField(serialize = false, deserialize = false)
    public String firstUnsignedUrl, secondUnsignedUrl, thirdUnsignedUrl,
            firstDoubleHashUrl, secondDoubleHashUrl, thirdDoubleHashUrl,
            fourthDoubleHashUrl, fifthDoubleHashUrl, sixthDoubleHashUrl,
            firstTimeOnlyUrl, secondTimeOnlyUrl, thirdTimeOnlyUrl, fourthTimeOnlyUrl,
            fifthTimeOnlyUrl, sixthTimeOnlyUrl, seventhTimeOnlyUrl, eighthTimeOnlyUrl,
            firstPasswordSignedUrl, secondPasswordSignedUrl,
            rawValueSignedUrl, hashedValueSignedUrl, userFirstSignedUrl;
    @JSONField(serialize = false, deserialize = false)
    public String agoraInfoUrl;
    @JSONField(serialize = false, deserialize = false)
    public String timeOnlyUrlSuffix = "user/login/auto";

    /** Builds every URL from apiUrl, which ends with "/". */
    public ApiConstants withApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        configUrl = apiUrl + "config";
        loginUrl = apiUrl + "user/login";
        registerUrl = apiUrl + "user/simpleRegister";
        userInfoUrl = apiUrl + "user/get";
        logoutUrl = apiUrl + "user/logout";
        vipConfigUrl = apiUrl + "vip/config"; vipGoodsUrl = apiUrl + "vip/goods"; buyVipUrl = apiUrl + "vip/buy";
        exchangeVipUrl = apiUrl + "vip/exchange"; alipayOrderUrl = apiUrl + "alipay/order";
        payPasswordUrl = apiUrl + "user/payPassword"; balanceUrl = apiUrl + "user/balance";
        bankWithdrawUrl = apiUrl + "user/bankWithdraw"; inviteListUrl = apiUrl + "user/inviteList";
        mucRoomListUrl = apiUrl + "room/list/his";
        mucHistoryUrl = apiUrl + "tigase/tig_muc_msgs";
        // no token exists yet when these are called
        firstTimeOnlyUrl = loginUrl;
        secondTimeOnlyUrl = registerUrl;
        agoraInfoUrl = apiUrl + "user/agora/info";
        return this;
    }
}
