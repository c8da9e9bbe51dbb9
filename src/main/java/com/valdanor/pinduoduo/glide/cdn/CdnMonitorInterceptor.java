/*
 * Records which connection served each request URL in the shared CdnResultCache, then forwards the
 * request and, on success, swaps in a ProgressResponseBody built from the URL, the original body
 * and the status code. Any exception while recording is swallowed, so the request still goes
 * ahead.
 */
package com.valdanor.pinduoduo.glide.cdn;

import com.valdanor.basiccomponent.cdn.monitor.CdnResultCache;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class CdnMonitorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            HttpUrl httpUrl = request.url();
            if (httpUrl != null) {
                Connection connection = chain.connection();
                if (connection != null) {
                    String connectionStr = connection.toString();
                    // Keyed by the full URL string, with the connection's toString form as the
                    // value.
                    CdnResultCache.cache.put(httpUrl.toString(), connectionStr);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            throw e;
        }
        // isSuccessful means a 2xx code; other responses pass through with their original body.
        if (response.isSuccessful()) {
            Request originalRequest = request;
            response = response.newBuilder().body(
                    new ProgressResponseBody(originalRequest.url(), response.body(),
                            response.code()))
                    .build();
        }
        return response;
    }
}
