/*
 * Maps an exception to an upload error code: 0 for null, a fixed code for JSON failures, otherwise
 * the code NetworkErrorClassifier derives from the root cause.
 */
package com.valdanor.pinduoduo.common.upload.media;

import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;

import org.json.JSONException;

/**
 * 将异常转换为错误码
 */
public class ErrorCodeUtils {
    public static int getErrorCode(Exception e) {
        if (null == e) return 0;
        if (e instanceof JSONException) {
            return -99998;
        }
        Throwable t = NetworkErrorClassifier.unwrapRootCause(e);
        return NetworkErrorClassifier.getErrorCode(t);
    }
}
