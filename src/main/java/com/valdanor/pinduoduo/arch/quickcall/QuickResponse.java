/*
 * Holds one HTTP outcome: the raw OkHttp Response, the parsed data, a message, an error of type
 * ET, an extras map and request info. Status and success are read live from the raw response
 * rather than stored. Several public accessors are aliases over the same three fields.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import com.valdanor.pinduoduo.basekit.http.extra.ExtraInfoData;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class QuickResponse<T, ET> {
    private final Response rawResponse;
    private final T data;
    @Deprecated
    private final String message;
    private final ExtraInfoData requestInfo;
    private final ET error;
    /**
     * The initializer is always overwritten by the constructor argument, which may be null; in
     * that case setFastWebDetailModel does nothing.
     */
    private Map<String, Object> extras = new HashMap<>();

    public QuickResponse(Response response, T data, String message, ET error, Map<String, Object> extras, ExtraInfoData requestInfo) {
        this.rawResponse = response;
        this.data = data;
        this.message = message;
        this.extras = extras;
        this.error = error;
        this.requestInfo = requestInfo;
    }

    public Response getRawResponse() {
        return this.rawResponse;
    }

    /**
     * Throws NullPointerException when the object was built with a null response; isSuccessful
     * does the same.
     */
    public int getCode() {
        return this.rawResponse.code();
    }

    public int code() {
        return getCode();
    }

    public Response raw() {
        return this.rawResponse;
    }

    public Response rawResponse() {
        return this.rawResponse;
    }

    public T body() {
        return this.data;
    }

    /**
     * The body text of an unsuccessful response; null for a successful one.
     */
    public String errorBody() {
        return this.message;
    }


    public boolean isSuccessful() {
        return this.rawResponse.isSuccessful();
    }

    public void setFastWebDetailModel(FastWebDetailModel fastWebDetailModel) {
        if (extras != null) {
            extras.put("fastWebDetailModel", fastWebDetailModel);
        }
    }

    public ET getError() {
        return error;
    }

    public T getData() {
        return this.data;
    }

    @Deprecated
    public String getMessage() {
        return this.message;
    }
}
