/*
 * Lists the hooks the quick-call layer asks a business-side implementation to provide: response
 * conversion, host-to-IP lookup, call and client creation, tag checking, request-end reporting,
 * foreground and AB-flag queries, and extra headers on a request builder.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal;

import com.valdanor.pinduoduo.arch.http.api.Options;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public interface IquickCallBizDelegate {
    Response processResponse(okhttp3.Response r, Type cls, QuickCall quickCall);

    List<String> lookupIpForHost(String host);

    Call getWebfastCall(Request okRequest, Options options);

    Call getApiCall(Request okRequest, Options options);

    OkHttpClient getWebfastClient();

    void checkTagIllegalOrNot(Object tag);

    void qcRequestEnd(String httpStack, RequestDetailModel detailModel);

    boolean isForeground();

    boolean getLiteAb(String key, boolean defaultValue);

    /**
     * Empty default, so an implementation that adds nothing to the builder need not override this
     * or wrapAntiToken.
     */
    default void wrapSignature(Request.Builder builder,Request request) {}

    default void wrapAntiToken(Request.Builder builder, Request request, boolean useWebFast) {}
}
