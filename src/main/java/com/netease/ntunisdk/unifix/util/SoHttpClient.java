/*
 * Sends JSON POST requests through one OkHttp client with 15-second connect and read timeouts.
 * Callers reach it through getInstance and call post, which blocks until the response arrives and
 * hands back the open Response.
 */
package com.netease.ntunisdk.unifix.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts the so-fix query and reports as JSON. One client is shared.
 */
public final class SoHttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final SoHttpClient INSTANCE = new SoHttpClient();
    /**
     * The constructor is private and INSTANCE is the only instance, so every post reuses this
     * client's connection pool.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private SoHttpClient() {
    }

    public static SoHttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * The caller reads and closes the body.
     */
    public Response post(String url, JSONObject json) throws IOException {
        LogUtil2.debug("SoHttpClient", "post " + url);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        // execute runs synchronously on the calling thread and throws IOException on network
        // failure, while a non-2xx status still returns a Response.
        return client.newCall(request).execute();
    }
}
