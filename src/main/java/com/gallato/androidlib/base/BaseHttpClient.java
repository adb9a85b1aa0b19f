package com.gallato.androidlib.base;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * One HTTP client shared by the presenters, so that they share its connections and threads.
 */
public final class BaseHttpClient {

    private static final long TIMEOUT_SECONDS = 30;

    private static OkHttpClient client;

    private BaseHttpClient() {
    }

    public static synchronized OkHttpClient get() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
