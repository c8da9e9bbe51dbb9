/*
 * Records network timing for each OkHttp call into the RequestDetailModel that RequestDetailUtils
 * associates with the call. Before proceeding, it adds a new retry entry with a connect start
 * time. After the chain returns or throws, it stamps the response time and status code on the
 * current retry entry. The slStartTs, slEndTs and andSLUrl fields are filled only while
 * StartupUtils.isNetworkCostEnabled() is true, and calls without a detail model are forwarded
 * untouched.
 */
package com.valdanor.station.appinit.interceptor;

import android.os.SystemClock;

import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.station.util.StartupUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class RequestTimingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        if (chain == null) {
            return null;
        }
        RequestDetailModel detailModel = RequestDetailUtils.getRequestDetail(chain.call());
        if (detailModel != null) {
            if (StartupUtils.isNetworkCostEnabled()) {
                detailModel.slStartTs = SystemClock.elapsedRealtime();
            }
            // A fresh entry is created on each pass through this interceptor; it shares the parent
            // model's trace id, and its second argument is 0.
            RequestDetailModel.RetryDetailModel retryDetailModel = new RequestDetailModel.RetryDetailModel(detailModel.traceId, 0);
            if (detailModel.retryDetailModels != null) {
                detailModel.retryDetailModels.add(retryDetailModel);
            }
            retryDetailModel.connectStartTs = SystemClock.elapsedRealtime();
            if (StartupUtils.isNetworkCostEnabled()) {
                retryDetailModel.andSLUrl = "";
                if (chain.call() != null &&
                        chain.call().request() != null &&
                        chain.call().request().url() != null) {
                    retryDetailModel.andSLUrl = chain.call().request().url().toString();
                }
            }
        }
        try {
            Response response = chain.proceed(chain.request());
            if (detailModel != null) {
                if (StartupUtils.isNetworkCostEnabled()) {
                    detailModel.slEndTs = SystemClock.elapsedRealtime();
                }
                // The entry is looked up again through getCurrentRetryDetail and may be null, so
                // the timestamp and status are written only when one exists.
                RequestDetailModel.RetryDetailModel retryDetailModel = detailModel.getCurrentRetryDetail();
                if (retryDetailModel != null) {
                    retryDetailModel.slRespTs = SystemClock.elapsedRealtime();
                    retryDetailModel.andSLStatusCode = response.code();
                }
            }
            return response;
        } catch (IOException e) {
            if (detailModel != null) {
                if (StartupUtils.isNetworkCostEnabled()) {
                    detailModel.slEndTs = SystemClock.elapsedRealtime();
                }
                RequestDetailModel.RetryDetailModel retryDetailModel = detailModel.getCurrentRetryDetail();
                if (retryDetailModel != null) {
                    retryDetailModel.slRespTs = SystemClock.elapsedRealtime();
                    // -1 records a failure that produced no HTTP status; the exception is then
                    // rethrown unchanged.
                    retryDetailModel.andSLStatusCode = -1;
                }
            }
            throw e;
        }
    }
}
