/*
 * OkHttp interceptor that adds a PDD-CONFIG header, built from the provider's user id and the
 * build version, to each outgoing request. When the response carries a non-empty PDD-CONFIG value,
 * it passes that value to RemoteConfig.updateConfig.
 */
package com.valdanor.pinduoduo.arch.config;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class PddConfigInterceptor implements Interceptor {
    private static final String TAG = "PinRC.PddConfigInterceptor";
    private static final String HEADER_KEY = "PDD-CONFIG";

    /**
     * Holds the header value after its first successful build and is reused for every later
     * request through this interceptor.
     */
    private String cachedHeader;

    // 构建ab版本号header
    private String buildHeaderValue() {
        if (!TextUtils.isEmpty(cachedHeader)) {
            return cachedHeader;
        }
        // With DummyRcProvider the empty result is not cached, so each request tries again until a
        // real provider is set.
        if (RemoteConfig.getProvider() instanceof DummyRcProvider) {
            Logger.e(TAG, "DummyRcProvider, get empty header value");
            return "";
        }
        String userId = NullSafeOps.safeStringTrim(RemoteConfig.getProvider().getHeader().userId);
        String appKey = ConfigUtils.getBuildVersionString();
        // For example, a user id of " 42 " and a build version of 7.1 give V4:42.7.1.
        return cachedHeader = "V4" + ":" + userId + "." + appKey;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String headerValue = buildHeaderValue();
        // An empty header value leaves the request unchanged rather than sending a blank header.
        if (!TextUtils.isEmpty(HEADER_KEY) && !TextUtils.isEmpty(headerValue)) {
            request = request.newBuilder()
                    .header(HEADER_KEY, headerValue)
                    .build();
        }
        Response response = chain.proceed(request);
        // Only the response handling is guarded. A failure in chain.proceed still propagates,
        // while an update failure is reported and logged and the response is still returned.
        try {
            if (!TextUtils.isEmpty(HEADER_KEY)) {
                String newHeader = response.header(HEADER_KEY);
                if (!TextUtils.isEmpty(newHeader)) {
                    RemoteConfig.getInstance().updateConfig(newHeader, false);
                }
            }
        } catch (Throwable e) {
            ErrorReporter.reportCode(FailureType.GateWayRequestException.code, "process gateway Error: " + NullSafeOps.safeThrowableMessage(e));
            Logger.e(TAG, "process gateway Error: " + NullSafeOps.safeThrowableMessage(e));
        }
        return response;
    }
}
