/*
 * Implements the CDN DataFetcher contract through QuickCall. Only fetchResponse makes a network
 * call, and it returns the raw response taken from the execute result.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import com.valdanor.basiccomponent.cdn.fetcher.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetcher.RequestConfig;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.IOException;
import java.io.InputStream;

public class ConfigDataFetcher implements DataFetcher {
    public ConfigDataFetcher() {
    }

    @Override
    public byte[] fetchByteArrayData(String url, RequestConfig requestConfig) {
        return new byte[0];
    }

    public InputStream fetchInputStreamData(String url, RequestConfig requestConfig) {
        return null;
    }

    @Override
    public com.valdanor.pinduoduo.arch.quickcall.Response fetchResponse(String url, RequestConfig requestConfig) throws IOException {
        Response<com.valdanor.pinduoduo.arch.quickcall.Response> response = null;
        // Headers are sent only when the request config exists and has a non-empty header map.
        // Otherwise a plain request is built. An IOException from execute passes straight to the
        // caller.
        if (requestConfig != null && requestConfig.getHeaders() != null && requestConfig.getHeaders().size() > 0) {
            response = QuickCall.ofSDK(url).headers(requestConfig.getHeaders()).build().execute(com.valdanor.pinduoduo.arch.quickcall.Response.class);
        } else {
            response = QuickCall.ofSDK(url).build().execute(com.valdanor.pinduoduo.arch.quickcall.Response.class);
        }
        // If execute returns null, this method returns null instead of failing.
        if (response == null) return null;
        return response.rawResponse();
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }
}
