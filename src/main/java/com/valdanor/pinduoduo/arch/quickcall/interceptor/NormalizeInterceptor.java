/*
 * Runs the rest of the chain and returns a copy of the response with gaps filled: a missing body
 * is replaced by a shared empty body and missing headers by an empty Headers set. Each replacement
 * is logged with the request URL.
 */
package com.valdanor.pinduoduo.arch.quickcall.interceptor;

import com.valdanor.core.log.Logger;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NormalizeInterceptor implements Interceptor {
    /**
     * Zero-length body with no media type, created once and used for every response that arrives
     * without a body.
     */
    private static final ResponseBody EMPTY_BODY = ResponseBody.create(null, new byte[0]);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response originRequest = chain.proceed(request);
        Response.Builder builder = originRequest.newBuilder();
        ResponseBody requestBody = originRequest.body();

        if (requestBody == null) {
            Logger.w("NormalizeInterceptor","fill Empty body,url:%s"  , (request != null ? request.url() : "null"));
            builder.body(EMPTY_BODY);
        }
        if(originRequest.headers()==null){
            Logger.w("NormalizeInterceptor","fill Empty headers:%s" ,  (request != null ? request.url() : "null"));
            builder.headers(new Headers.Builder().build());
        }
        return builder.build();
    }
}
