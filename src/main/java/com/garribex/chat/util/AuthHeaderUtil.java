/*
 * Builds request headers for media loads: only URLs that exactly match the app's own media read
 * endpoint get a Bearer authorization header with the signed-in account's access token, and every
 * other URL gets an empty map, so callers can attach the result to any request.
 */
package com.garribex.chat.util;

import com.garribex.chat.MyApplication;
import com.garribex.chat.ui.base.AccountUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 仅同源工程媒体流地址附带当前账号访问令牌；其他地址返回空的请求头
 */
public final class AuthHeaderUtil {
    private AuthHeaderUtil() {
    }

    public static Map<String, String> buildAuthHeaders(String url) {
        Map<String, String> headers = new HashMap<>();

        if (isMediaUrl(url)) {
            try {
                // Any failure while reading the account status or token leaves the map empty
                // instead of throwing to the caller.
                String accessToken = AccountUtil.getUserStatus(MyApplication.getInstance()).accessToken;
                if (accessToken != null && !accessToken.isEmpty()) {
                    headers.put("Authorization", "Bearer " + accessToken);
                }
            } catch (Exception ignored) {
            }
        }

        return headers;
    }

    public static boolean isMediaUrl(String url) {
        if (url == null) {
            return false;
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl reports 443 for an https URL with no explicit port, so both forms pass. Any
        // query string rejects the URL, and the path must be 32 lowercase hex digits followed by
        // main or thumb.
        return httpUrl != null
                && "https".equals(httpUrl.scheme())
                && "www.messenger.example".equals(httpUrl.host())
                && httpUrl.port() == 443
                && httpUrl.query() == null
                && httpUrl.encodedPath().matches("/media/read/[0-9a-f]{32}/(main|thumb)");
    }
}
