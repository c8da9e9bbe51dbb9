/*
 * Counts how many times a call passes through this interceptor. Every pass after the first counts
 * as a retry unless retryCountIgnored is set, and a retry is flagged as sentAndRetry when a send
 * timestamp was already recorded.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRetryCountInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestDetailModel.RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetail(chain.call());
        if (null != retryDetailModel) {
            // For example, on the first pass sendCount goes from 0 to 1 with no retry counted. On
            // the second pass slRetryCount goes from 0 to 1 and sendCount becomes 2.
            if (retryDetailModel.sendCount > 0 && !retryDetailModel.retryCountIgnored) {
                retryDetailModel.slRetryCount = retryDetailModel.slRetryCount + 1;
                if (retryDetailModel.slSendTs > 0) {
                    retryDetailModel.sentAndRetry = true;
                    Logger.i("OkHttpRetryCountInterceptor", "traceId:%s sent and retry", retryDetailModel.traceId);
                }
            }
            retryDetailModel.sendCount = retryDetailModel.sendCount + 1;
        }
        return chain.proceed(request);
    }
}
