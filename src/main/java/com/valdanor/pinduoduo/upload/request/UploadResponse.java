/*
 * Holds the result of one upload, fixed once build() runs: url, file path, error code and
 * exception, total cost, uploaded size, response headers, body text and part index. The builder
 * defaults numbers to 0 and everything else to null or empty. The constructor copies the builder's
 * headers into its own map, so later putHeader calls do not change a response already built. Only
 * the error code, reason, body and part index have getters; the rest show up only in toString.
 */
package com.valdanor.pinduoduo.upload.request;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class UploadResponse {
    private final String url;
    private final String filepath;
    private final int errorCode;
    private final Exception reason;
    private final long totalCost;
    private final long uploadedSize;
    /**
     * Never null; filled from the builder's map in the constructor.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final String bodyString;

    private final int partIndex;

    private UploadResponse(Builder builder) {
        filepath = builder.filepath;
        url = builder.url;
        errorCode = builder.errorCode;
        reason = builder.reason;
        totalCost = builder.totalCost;
        uploadedSize = builder.uploadedSize;
        headers.putAll(builder.headers);
        bodyString = builder.bodyString;
        partIndex = builder.partIndex;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Exception getReason() {
        return reason;
    }

    public String getBodyString() {
        return bodyString;
    }

    public int getPartIndex() {
        return partIndex;
    }

    /**
     * Lists every field except partIndex; a null reason or body prints as null.
     */
    @Override
    public String toString() {
        return "UploadResponse{" +
                "url='" + url + '\'' +
                ", filepath='" + filepath + '\'' +
                ", errorCode=" + errorCode +
                ", reason=" + reason +
                ", totalCost=" + totalCost +
                ", uploadedSize=" + uploadedSize +
                ", headers=" + headers +
                ", bodyString='" + bodyString + '\'' +
                '}';
    }

    public static final class Builder {
        private String filepath;
        private String url;
        /**
         * A response built with no setters has error code, cost, size and part index all 0.
         */
        private int errorCode = 0;
        private Exception reason;
        private long totalCost = 0;
        private int partIndex = 0;
        private long uploadedSize = 0;
        private final Map<String, String> headers = new HashMap<>();
        private String bodyString;

        private Builder() {

        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setFilepath(String filepath) {
            this.filepath = filepath;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setPartIndex(int partIndex) {
            this.partIndex = partIndex;
            return this;
        }

        public Builder setTotalCost(long cost) {
            this.totalCost = cost;
            return this;
        }

        public Builder setUploadedSize(long uploadedSize) {
            this.uploadedSize = uploadedSize;
            return this;
        }

        /**
         * Null keys are skipped before NullSafeOps.put, so the header map never receives one.
         */
        public Builder putHeader(String key, String value) {
            if (key != null) {
                NullSafeOps.put(headers, key, value);
            }
            return this;
        }

        public Builder setReason(Exception reason) {
            this.reason = reason;
            return this;
        }

        public Builder setBodyString(String bodyString) {
            this.bodyString = bodyString;
            return this;
        }

        /**
         * Each call builds a new response from the builder's current state, with its own copy of
         * the headers.
         */
        public UploadResponse build() {
            return new UploadResponse(this);
        }
    }
}
