/*
 * Receives a TitanApiCall's outcome, either a code with an optional response or an exception.
 */
package com.valdanor.basiccomponent.titan.api;

/**
 * 回调接口类
 */
public interface TitanApiCallBack {
    void onResponse(TitanApiCall call, int errorCode, TitanApiResponse response);

    void onFailure(TitanApiCall call, Exception e);
}
