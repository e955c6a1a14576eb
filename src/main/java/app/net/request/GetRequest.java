/*
 * Collects URL-encoded params and a url, and build turns them into an OkHttp request. An allowed
 * owned route becomes a form POST that carries the params as fields. Any other url gets the params
 * appended as a query string for a plain GET. The returned GetCallExecutor sends whatever request
 * build stored, so build must run before execute.
 */
package app.net.request;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest extends RequestBuilder {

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
    public GetCallExecutor build() {
        if (OwnedRoutes.isAllowedRoute(url)) {
            request = OwnedRoutes.buildPostRequest(url, params);
        } else {
            url = buildUrl();
            request = new Request.Builder().url(url).build();
        }
        return new GetCallExecutor();
    }

    @Override
    public GetRequest addParam(String k, String v) {
        try {
            // If encoding throws, the exception is printed and the unencoded value is stored.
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

    public GetRequest params(Map<String, String> map) {
        for (String k : map.keySet()) {
            addParam(k, map.get(k));
        }
        return this;
    }

    @Override
    public GetRequest url(String url) {
        // A null or empty url leaves the previous url in place.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
        return this;
    }

    @Override
    public GetRequest setTag(Object tag) {
        return this;
    }

    public class GetCallExecutor extends CallExecutor {

        @Override
        public void execute(Callback callback) {
            super.execute(callback);
        }

    }
}
