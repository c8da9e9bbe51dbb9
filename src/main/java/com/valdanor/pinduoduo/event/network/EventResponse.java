/*
 * Result of one network attempt: either an HTTP status code with its body, or the Throwable that
 * stopped a response.
 */
package com.valdanor.pinduoduo.event.network;

import java.net.HttpURLConnection;

public class EventResponse {
    /**
     * 请求结果
     */
    private int code;

    /**
     * 网络结果中的响应体
     */
    private String body;

    /**
     * 异常
     */
    private Throwable throwable;

    public EventResponse() {
    }

    public EventResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * Leaves code at 0, so isSuccessful returns false for failures.
     */
    public EventResponse(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * 请求结果
     */
    public int getCode() {
        return code;
    }

    /**
     * 结果码是否为 2xx
     */
    public boolean isSuccessful() {
        // True for 200 through 299, since HTTP_OK is 200 and HTTP_MULT_CHOICE is 300. For example,
        // 204 succeeds and 304 does not.
        return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    @Override
    public String toString() {
        return "EventResponse{" +
                "code=" + code +
                ", body='" + body + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
