/*
 * Keeps one lazily created OkHttpClient with a 15 s connect timeout and a 30 s read timeout,
 * reached through getInstance and getClient. The static get and post hand out new GetRequest and
 * PostRequest builders without touching the holder.
 */
package app.net.http.core;

import java.util.concurrent.TimeUnit;

import app.net.request.GetRequest;
import app.net.request.PostRequest;
import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient every request builder sends through, and starts the builders.
 */
public class HttpClientHolder {
    private static HttpClientHolder instance;

    private final OkHttpClient client;

    private HttpClientHolder() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a holder and its client.
     */
    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public static GetRequest get() {
        return new GetRequest();
    }

    public static PostRequest post() {
        return new PostRequest();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
