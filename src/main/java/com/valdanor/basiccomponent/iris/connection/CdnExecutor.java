/*
 * Performs the HTTP request behind a CDN fetch. request() turns a URL and CdnRequestOptions into
 * an OkHttp call, choosing one of four prebuilt clients by whether the host needs certificate
 * pinning and whether the "IRIS_SUPPORT_SPEEDLIMIT" param is "true". Each call gets its own event
 * listener, and its metrics are stored back into the options even when the call throws;
 * CdnConnection later reads host names from them. The latest call is kept so release() can cancel
 * it.
 */
package com.valdanor.basiccomponent.iris.connection;

import com.liulishuo.okdownload.core.Util;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnEventListener;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CdnExecutor implements CdnRequestHandler {

    /**
     * Supplied by ConnectionFactory.getHandler from getClient, with the pin and speed-limit flags
     * set false/false, true/false, false/true and true/true in that order.
     */
    private final OkHttpClient plainClient;
    private final OkHttpClient pinnedClient;
    private final OkHttpClient speedLimitClient;
    private final OkHttpClient pinnedSpeedLimitClient;

    /**
     * Holds only the most recent call; a later request() replaces it.
     */
    private Call call;

    public CdnExecutor(OkHttpClient pcl, OkHttpClient pin, OkHttpClient speed, OkHttpClient pinSpeed) {
        this.plainClient = pcl;
        this.pinnedClient = pin;
        this.speedLimitClient = speed;
        this.pinnedSpeedLimitClient = pinSpeed;
    }

    @Override
    public Response request(String url, CdnRequestOptions options) throws IOException {
        boolean needCertifcatePin = ConnectionFactory.needCertificatePin(url);

        boolean supportSpeedLimit = false;
        Request.Builder request = new Request.Builder().url(url);

        // Method and headers are applied only when params exist. With null params the headers are
        // skipped too, and the request stays a GET.
        if (options != null && options.getParams() != null) {
            String method = NullSafeOps.safeMapGet(options.getParams(), "method");
            if (!TextUtils.isEmpty(method)) {
                request.method(method, null);
            }
            // Anything other than the exact string "true", including a missing param, means no
            // speed limit.
            supportSpeedLimit = TextUtils.equals("true", (String) NullSafeOps.safeMapGet(options.getParams(), "IRIS_SUPPORT_SPEEDLIMIT"));
            for (Map.Entry<String,String> hit : options.getHeaders().entrySet()) {
                request.addHeader(hit.getKey(), hit.getValue());
            }
        }

        Util.e("Iris.CdnConnector", "iris cdn newUrl:" + url + " needCertifcatePin:" + needCertifcatePin + " supportSpeedLimit:" + supportSpeedLimit, null);
        CdnEventListener listener = new CdnEventListener();
        if (needCertifcatePin) {
            if (options != null) {
                options.fallbackEnabled = false;
            }

            if (!supportSpeedLimit) {
                // newBuilder().build() yields a per-call client that shares the base client's pool
                // and dispatcher but carries this request's listener.
                call = pinnedClient.newBuilder().eventListener(listener).build().newCall(request.build());
            } else {
                call = pinnedSpeedLimitClient.newBuilder().eventListener(listener).build().newCall(request.build());
            }
        } else {
            if (!supportSpeedLimit) {
                call = plainClient.newBuilder().eventListener(listener).build().newCall(request.build());
            } else {
                call = speedLimitClient.newBuilder().eventListener(listener).build().newCall(request.build());
            }
        }

        try {
            // Runs synchronously, blocking the calling thread until the response headers arrive or
            // the call fails.
            return call.execute();
        } finally {
            // Runs in finally so a failed call still records its metrics.
            if (options != null) {
                CdnNetMetrics metrics = listener.getMetrics();
                options.setMonitor(metrics);
                options.addMonitor(metrics);
            }
        }
    }

    @Override
    public void reset() {
        //not implemented
    }

    @Override
    public void release() {
        // Cancelling makes a blocked execute(), or a body read on another thread, fail with an
        // IOException.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public byte[] requestBytes(String url, CdnRequestOptions options) {
        return new byte[0];
    }

}
