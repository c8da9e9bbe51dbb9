/*
 * Lists the shared services the framework hands out: Gson suppliers, the main-thread Handler, and
 * a builder that assembles an OkHttp RequestBody from named values, some given directly and some
 * through a Supplier.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.os.Handler;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import okhttp3.RequestBody;

/**
 * 这个类用来管理整个Foundation框架提供的基础服务。
 * */
@SuppressWarnings("unused")
public interface ServiceProvider {

    Supplier<Gson> getGson(SafeFunction<Gson, Gson> base);

    Supplier<Gson> getDefaultGson();

    Handler getMainHandler();

    RequestBuilder getRequestBuilder();

    interface RequestBuilder {

        RequestBuilder addParam(String name, Object value);

        RequestBuilder addLazyParam(String name, Supplier<?> valueFuture);

        RequestBody build();

    }

}
