/*
 * Hands out networking helpers: suppliers of OkHttpClient and Gson instances configured through
 * caller functions, a Handler, and a builder that collects key-value pairs into a JSON
 * RequestBody.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public interface ResourceSupplier {
    Supplier<OkHttpClient> clientWith(Function<OkHttpClient, OkHttpClient> newConfiguration);
    Supplier<Gson> safeGson();
    Supplier<Gson> gsonWith(Function<Gson, Gson> builder);
    JsonBodyBuilder newJsonBuilder();
    Handler main();

    interface JsonBodyBuilder {
        JsonBodyBuilder put(String key, Object value);
        JsonBodyBuilder putSupplier(String key, Supplier<?> onDemand);
        RequestBody build();
    }
}
