package com.valdanor.pinduoduo.arch.config.call;

/**
 * The answer to a PendingRequest: the parsed body, whether the HTTP call succeeded, the raw body
 * text and the error body (null when there is none).
 */
public class Response<T> {
    private final T body;
    private final boolean successful;
    private final String bodyString;
    private final String errorBody;

    public Response(T body, boolean successful, String bodyString, String errorBody) {
        this.body = body;
        this.successful = successful;
        this.bodyString = bodyString;
        this.errorBody = errorBody;
    }

    public T body() {
        return body;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String bodyString() {
        return bodyString;
    }

    public String errorBody() {
        return errorBody;
    }
}
