/*
 * Gson-mapped settings for parallel requests. Each field binds to the snake_case JSON key in its
 * @SerializedName, so the Java names can differ from the payload. The getters and setters pass
 * values through unchanged.
 */
package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

public class ParallelRequestConfig {
    // 请求超时时间
    @SerializedName("request_timeout")
    private int requestTimeout;

    /**
     * 异步请求的超时时间
     */
    @SerializedName("async_timeout")
    private int asyncTimeoutValue;

    @SerializedName("parallel_request_count")
    private int parallelRequestCount;


    /**
     * enable is an int rather than a boolean, so the JSON value is read as a number, and a payload
     * without this key leaves it at 0.
     */
    @SerializedName("enable")
    private int enable;

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public int getAsyncTimeoutValue() {
        return asyncTimeoutValue;
    }

    public void setAsyncTimeoutValue(int asyncTimeoutValue) {
        this.asyncTimeoutValue = asyncTimeoutValue;
    }

    public int getParallelRequestCount() {
        return parallelRequestCount;
    }

    public void setParallelRequestCount(int parallelRequestCount) {
        this.parallelRequestCount = parallelRequestCount;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
