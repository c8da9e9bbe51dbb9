/*
 * Passes each request's path, method and host to the network experiment manager, so the call's
 * NetworkOptExpModel is filled in before the request continues unchanged.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.NetworkExpManager;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ReportInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (null != request) {
            HttpUrl httpUrl = chain.request().url();
            String method = request.method();

            if (null != httpUrl) {
                // The variable host holds the encoded path and path holds the host. They are
                // passed in that order, with the method between them.
                String host = httpUrl.encodedPath();
                String path = httpUrl.host();
                Call call = chain.call();
                RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetail(call);
                // Assembly is skipped when the detail model or its experiment model is missing, or
                // when any of the three strings is empty. The request proceeds either way.
                if (null != requestDetailModel && null != requestDetailModel.networkOptExpModel && !TextUtils.isEmpty(host) && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(method)) {
                    NetworkExpManager.getInstance().assembleNetworkOptExpModel(requestDetailModel.networkOptExpModel, host, method, path);
                }
            }
        }
        return chain.proceed(chain.request());
    }
}
