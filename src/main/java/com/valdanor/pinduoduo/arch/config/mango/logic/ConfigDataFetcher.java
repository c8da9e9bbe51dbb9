/*
 * Implements the a_2 fetch interface with a QuickCall SDK request that returns the raw OkHttp
 * response. Only fetchResponse does real work: fetchByteArrayData returns an empty array,
 * fetchInputStreamData returns null, and cancel and cleanup do nothing.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import com.valdanor.basiccomponent.cdn.b.a_2;
import com.valdanor.basiccomponent.cdn.b.d;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.io.InputStream;

import okhttp3.ai;

public class ConfigDataFetcher implements a_2 {

    @Override
    public ai fetchResponse(String url, d option) throws Exception {
        Response<ai> response;
        // Headers from the option are attached only when the option is non-null and holds a
        // non-empty collection. Otherwise the request is sent without extra headers.
        if (option != null && option.b() != null && option.b().size() > 0) {
            response = QuickCall
                    .ofSDK(url)
                    .headers(option.b())
                    .build()
                    .execute(ai.class);
        } else {
            response = QuickCall
                    .ofSDK(url)
                    .build()
                    .execute(ai.class);
        }
        // A null result from execute yields null here instead of throwing.
        return response == null ? null : response.rawResponse();
    }

    @Override
    public byte[] fetchByteArrayData(String url, d option) throws Exception {
        // 目前不需要实现这个回调函数
        return new byte[0];
    }

    @Override
    public void cancel() {
        // 目前不需要实现这个回调函数
    }

    @Override
    public void cleanup() {
        // 目前不需要实现这个回调函数
    }

    public InputStream fetchInputStreamData(String url, d option) throws Exception {
        // 目前不需要实现这个回调函数
        return null;
    }
}
