/*
 * Builds a form POST to the stored url from raw params, which OkHttp's FormBody.Builder.add
 * encodes when the body is built. Setting the url also adds time and secret through
 * addSecretParams. build must run before the returned executor's execute, since execute sends the
 * request that build stores.
 */
package app.net.request;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest extends RequestBuilder {

    private FormBody.Builder addFormFields(FormBody.Builder builder) {
        StringBuffer sf = new StringBuffer();
        sf.append(url);
        sf.append("?");
        if (params != null) {
            for (String key : params.keySet()) {
                // Values are passed unencoded here, unlike in the GET builders, because add does
                // the form encoding.
                builder.add(key, params.get(key));

                sf.append(key);
                sf.append("=");
                sf.append(params.get(key));
                sf.append("&");
            }
        }
        sf.deleteCharAt(sf.length() - 1);

        return builder;
    }

    @Override
    public PostCallExecutor build() {
        FormBody.Builder builder = new FormBody.Builder();
        builder = addFormFields(builder);

        RequestBody formBody = builder.build();

        request = new Request.Builder().url(url).post(formBody).build();
        return new PostCallExecutor();
    }

    @Override
    public PostRequest addParam(String k, String v) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(k, v);
        return this;
    }

    public PostRequest params(Map<String, String> map) {
        // Duplicate keys replace earlier values but keep their first position in the
        // LinkedHashMap.
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.putAll(map);
        return this;
    }


    @Override
    public PostRequest url(String url) {
        // A null or empty url keeps the previous one, yet addSecretParams still runs against it.
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
        addSecretParams();
        return this;
    }

    @Override
    public PostRequest setTag(Object tag) {
        return this;
    }

    public class PostCallExecutor extends CallExecutor {

        @Override
        public void execute(Callback callback) {
            super.execute(callback);
        }

    }
}
