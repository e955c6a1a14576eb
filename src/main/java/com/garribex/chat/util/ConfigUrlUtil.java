/*
 * Checks that a configuration URL points exactly at the app's https config endpoint, and
 * substitutes the built-in config address for anything else.
 */
package com.garribex.chat.util;

import java.net.URI;

public final class ConfigUrlUtil {
    public static final String baseUrl = "https://www.messenger.example/";
    public static final String configUrl = "https://www.messenger.example/config";

    private ConfigUrlUtil() {
    }

    public static boolean isConfigUrl(String url) {
        try {
            URI uri = new URI(url);
            // getPort is -1 when no port is written, so only an absent port or 443 passes. User
            // info, a query or a fragment each reject the URL, so the config address with "?x=1"
            // appended is replaced by configUrl.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "www.messenger.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && "/config".equals(uri.getRawPath())
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception e) {
            // A null or malformed string throws from the URI constructor and so counts as not a
            // config URL.
            return false;
        }
    }

    public static String ensureConfigUrl(String url) {
        return isConfigUrl(url) ? url : configUrl;
    }
}
