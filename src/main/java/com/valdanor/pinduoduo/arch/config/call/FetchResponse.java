package com.valdanor.pinduoduo.arch.config.call;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A downloaded config file: the body bytes and the response headers, where the signature, the
 * key scheme, the md5 and the cvv travel (x-cos-meta-config-ms / -s / -m / -cvv).
 */
public class FetchResponse {
    private final byte[] data;
    private final Map<String, List<String>> headers;

    public FetchResponse(byte[] data, Map<String, List<String>> headers) {
        this.data = data;
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
    }

    public byte[] getData() {
        return data;
    }

    public String getSignature() {
        return getHeader("x-cos-meta-config-ms");
    }

    public String getKey() {
        return getHeader("x-cos-meta-config-s");
    }

    public String getMd5() {
        return getHeader("x-cos-meta-config-m");
    }

    public String getCvv() {
        return getHeader("x-cos-meta-config-cvv");
    }

    /**
     * First value of the header, matched without regard to case; null when absent.
     */
    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
