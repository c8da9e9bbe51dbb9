/*
 * Holds one shared OkHttpClient, created lazily with three application interceptors, and builds
 * Calls from it.
 */
package com.valdanor.pinduoduo.arch.quickcall.biz;

import com.valdanor.pinduoduo.arch.quickcall.interceptor.GzipInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.interceptor.NormalizeInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.interceptor.RetryInterceptor;
import com.valdanor.pinduoduo.net_base.hera.model.Options;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCallClient {
    private static volatile QuickCallClient instance;
    OkHttpClient client =null;

    private QuickCallClient(){
        // Interceptors run in the order added: NormalizeInterceptor wraps RetryInterceptor, which
        // wraps GzipInterceptor. So normalizing sees the outcome after retries, and each retry
        // attempt re-runs the gzip step on the original request.
        client = new OkHttpClient.Builder()
                //补齐必要参数
                .addInterceptor(new NormalizeInterceptor())
                //重试
                .addInterceptor(new RetryInterceptor())
                //gzip
                .addInterceptor(new GzipInterceptor())
                .build();
    }
    public static QuickCallClient getInstance(){
        if (instance == null){
            synchronized (QuickCallClient.class){
                if (instance == null){
                    instance = new QuickCallClient();
                }
            }
        }
        return  instance;
    }

    /**
     * options is not read here; the interceptors only see Options if the caller attached it to the
     * request as a tag.
     */
    public Call newCall(Request request, Options options) {
        return client.newCall(request);
    }
}
