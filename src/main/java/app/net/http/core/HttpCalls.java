package app.net.http.core;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpCalls {
    private HttpCalls() {
    }

    /** Enqueues the request on a copy of client whose whole call times out after timeout ms. */
    public static Call buildCall(OkHttpClient client, Request request, Callback callback, long timeout) {
        Call call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build()
                .newCall(request);
        call.enqueue(callback);
        return call;
    }
}
