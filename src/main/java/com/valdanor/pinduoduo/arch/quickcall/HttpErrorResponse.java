/*
 * Fixes the error type of QuickResponse to HttpError, so QuickCall's callbacks and synchronous
 * calls share one response type; the constructor only forwards its arguments.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.http.extra.ExtraInfoData;

import java.util.Map;

import okhttp3.Response;

public class HttpErrorResponse<T> extends QuickResponse<T, HttpError> {

    public HttpErrorResponse(Response response, T data, String message, HttpError error, Map<String, Object> extras, ExtraInfoData requestInfo) {
        super(response, data, message, error, extras, requestInfo);
    }
}
