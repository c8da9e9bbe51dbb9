/*
 * Generic result that a module passes to JsApiCallback.onResult. success carries the outcome, and
 * errorCode, errorMsg and data hold the details exactly as the constructor received them.
 */
package com.valdanor.station.web.module;

public class JsApiReponse<T> {
    public boolean success;
    public int errorCode;
    public String errorMsg;
    public T data;

    public JsApiReponse(boolean success, int errorCode, String errorMsg, T data) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    @Override
    public String toString() {
        return "JsApiReponse{" +
                "success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", data=" + data +
                '}';
    }
}
