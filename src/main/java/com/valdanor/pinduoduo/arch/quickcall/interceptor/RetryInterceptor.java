/*
 * Re-sends a request through the rest of the chain when it fails with IOException, allowing as
 * many extra attempts as Options.getRetryCnt gives, and records the attempts in the
 * RequestDetailModel tagged on the request. The retry budget and a start time are stored before
 * the first attempt. Each attempt appends a RetryDetailModel with its index, and each failure
 * writes its message to the current one. Without Options no retry is made; without the model
 * nothing is recorded.
 */
package com.valdanor.pinduoduo.arch.quickcall.interceptor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.UnrepeatableRequestBody;

public class RetryInterceptor implements Interceptor {

    /**
     * Uses elapsedRealtime, a monotonic clock, so later durations are not affected by wall-clock
     * changes.
     */
    private static void markStartTime(RequestDetailModel requestDetailModel) {
        if (requestDetailModel != null) {
            requestDetailModel.slImptotalStartTs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        int retryCount = 0;
        IOException suppressed = null;
        RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetail(chain.call());
        if (options != null) {
            retryCount = options.getRetryCnt();
        }
        if (requestDetailModel != null) {
             requestDetailModel.andRetryCount = retryCount;
        }
        markStartTime(requestDetailModel);

        // i starts at -1 and is raised first thing in each pass, so attempts are indexed 0, 1, 2
        // and so on.
        for (int i=-1;;) {
            i++;
            try {
                if(requestDetailModel!= null && requestDetailModel.retryDetailModels!= null){
                    //消除上次的
                    if(i==0){
                        // Index 0 clears details left in the list by any earlier pass with the
                        // same model, so the list holds only this run's attempts.
                        requestDetailModel.retryDetailModels.clear();
                    }
                    RequestDetailModel.RetryDetailModel retryDetailModel = new RequestDetailModel.RetryDetailModel(requestDetailModel.traceId, i);
                    requestDetailModel.currentRetryIndex = i;
                    requestDetailModel.retryDetailModels.add(retryDetailModel);
                    Logger.i("RetryInterceptor","addRetryDetailModel retryIndex:%d traceId:%s", i,requestDetailModel.traceId);
                }
                return  chain.proceed(request);
            }catch (IOException ioException){
                // The first failure is the one thrown at the end. Later failures ride along as
                // suppressed exceptions on API 19 and up, where addSuppressed exists, and are
                // dropped below that.
                if(suppressed == null){
                    suppressed = ioException;
                }else{
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
                        suppressed.addSuppressed(ioException);
                    }
                }
                RequestDetailModel.RetryDetailModel currentRetryDetail = RequestDetailUtils.getRetryDetail(chain.call());
                if (currentRetryDetail != null) {
                    currentRetryDetail.retryExceptionMsg = ioException.getMessage();
                }
                Logger.e("RetryInterceptor","retrycnt:%d", retryCount);
                // With retryCount 2 there are at most three attempts. An UnrepeatableRequestBody is never
                // retried, whatever the count, and the first error is thrown.
                if(retryCount <= 0 || (request.body()!=null && (request.body() instanceof UnrepeatableRequestBody))){
                    throw suppressed;
                }
                retryCount--;
            }
        }
    }
}
