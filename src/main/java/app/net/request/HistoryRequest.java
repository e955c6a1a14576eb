/*
 * Works like the GET builder, with two additions: url also appends time and secret params through
 * addSecretParams, and fetchHistory limits sending to the two message-history paths. Params are
 * URL-encoded as they are added, and build sends them as form fields on an owned route or as a
 * query string elsewhere.
 */
package app.net.request;

import android.text.TextUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;

public class HistoryRequest extends RequestBuilder {

    private String buildUrl() {
        StringBuffer sf = new StringBuffer();
        sf.append(url);
        if (params != null && !params.isEmpty()) {
            sf.append("?");
            for (String key : params.keySet()) {
                sf.append(key);
                sf.append("=");
                sf.append(params.get(key));
                sf.append("&");
            }
            sf = sf.deleteCharAt(sf.length() - 1);
        }
        return sf.toString();
    }

    @Override
    public HistoryCallExecutor build() {
        if (OwnedRoutes.isAllowedRoute(url)) {
            request = OwnedRoutes.buildPostRequest(url, params);
        } else {
            url = buildUrl();
            request = new Request.Builder().url(url).build();
        }
        return new HistoryCallExecutor();
    }

    /**
     * Built as build() does, so both history paths go out as a form POST on the owned host and as a
     * GET elsewhere. URI.create throws on a malformed url.
     */
    public HistoryCallExecutor fetchHistory() {
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        if ("/tigase/tig_msgs".equals(path) || "/tigase/tig_muc_msgs".equals(path)) {
            return build();
        }
        throw new IllegalArgumentException("Not a history route");
    }

    @Override
    public HistoryRequest addParam(String k, String v) {
        try {
            // If encoding throws, the raw value is stored instead.
            v = URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(k, v);
        return this;
    }

    public HistoryRequest params(Map<String, String> map) {
        for (String k : map.keySet()) {
            addParam(k, map.get(k));
        }
        return this;
    }

    @Override
    public HistoryRequest url(String url) {
        // The url is assigned before addSecretParams because the signing reads the stored url to
        // choose its formula; params added earlier keep their place ahead of time and secret.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
        addSecretParams();
        return this;
    }

    @Override
    public HistoryRequest setTag(Object tag) {
        return this;
    }

    public class HistoryCallExecutor extends CallExecutor {

        @Override
        public void execute(Callback callback) {
            super.execute(callback);
        }

    }
}
