/*
 * Builds a fresh OkHttp client with default builder settings on every call.
 */
package com.solrafen.snappii.network;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        return builder.build();
    }

}
