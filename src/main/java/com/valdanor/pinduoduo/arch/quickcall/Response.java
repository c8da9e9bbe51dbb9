/*
 * Typed response that pairs the raw OkHttp response with a decoded body, error text and an
 * HttpError model; the short constructor uses no error model and an empty extra map.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;

import java.util.Map;

public class Response<T> extends QuickResponse<T, HttpError> {
    public Response(okhttp3.Response rawResponse, T model, String errorBody, HttpError errorModel, Map<String, Object> extraInfo) {
        super(rawResponse, model, errorBody, errorModel, extraInfo, null);
    }

    public Response(okhttp3.Response rawResponse, T model, String errorBody) {
        super(rawResponse, model, errorBody, null, new java.util.HashMap<String, Object>(), null);
    }
}
