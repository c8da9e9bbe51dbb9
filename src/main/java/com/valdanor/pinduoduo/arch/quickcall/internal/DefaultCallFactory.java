/*
 * Lazily builds one shared OkHttpClient with three interceptors and makes calls from it. newCall
 * uses only the request and does not read its Options argument.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import com.melvetor.android.common.http.okhttp.interceptor.chain.InnerInterceptor;
import com.melvetor.android.common.http.okhttp.interceptor.chain.MiddleInterceptor;
import com.melvetor.android.common.http.okhttp.interceptor.chain.OuterInterceptor;
import com.valdanor.pinduoduo.arch.http.api.Options;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DefaultCallFactory {
    private static final String TAG = "SimpleCallFactory";

    private static volatile DefaultCallFactory sInstance;
    OkHttpClient okHttpClient;

    /**
     * Passes the interceptors to the builder in outer, middle, inner order and builds the client
     * once, so every call from newCall goes through this one client.
     */
    private DefaultCallFactory() {
        okHttpClient =new OkHttpClient.Builder()
                .a(new OuterInterceptor())
                .a(new MiddleInterceptor())
                .a(new InnerInterceptor())
                .build();
    }

    /**
     * Double-checked lazy init on the volatile sInstance, so all callers share one factory and one
     * client.
     */
    public static DefaultCallFactory getsInstance() {
        if (sInstance == null) {
            synchronized (DefaultCallFactory.class) {
                if (sInstance == null) {
                    sInstance = new DefaultCallFactory();
                }
            }
        }
        return sInstance;
    }

    public Call newCall(Request request, Options options) {
        return okHttpClient.newCall(request);
    }
}
