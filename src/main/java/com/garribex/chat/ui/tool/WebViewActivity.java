package com.garribex.chat.ui.tool;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** The web screen's link parsing; the meeting link reads its parameters through it. */
public class WebViewActivity {

    /** The query parameters of url by name, decoded; the first value wins. */
    public static Map<String, String> parseUrlParams(String url) {
        Map<String, String> map = new HashMap<>();
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }
}
