/*
 * On an HTTP 200 whose body carries error 54001 with a token, stores and announces the token
 * through VerifyAuthTokenProcessor. For asynchronous calls, it also queues the call with
 * VerifyRetryManager so it can be retried after verification. Returning true means the call was
 * queued and its request detail was marked verifyAuthRetry.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeHandler;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import okhttp3.Request;
import okhttp3.Response;

public class VerifyAuthHandler implements SpecialCodeHandler {

    @Override
    public boolean handle(Response response, QuickCall call, String body,
                          SpecialCodeContext specialCodeContext){
        if (!SpecialCode54001ServiceHolder.getService().useVerifyAuthTokenFeature()
                || TextUtils.isEmpty(body)) {
            return false;
        }
        int statusCode = response.code();
        Request request = response.request();
        boolean sync = call.isSynchronous();
        RequestDetailModel requestDetailModel =
                RequestDetailUtils.getRequestDetailFromRequest(request);
        String url =
                null == request || null == request.url() ? "" : request.url().toString();
        if (statusCode == 200) {
            boolean hasErrorCode54001 = VerifyAuthTokenProcessor.onApiSuccess(url, body);
            // Synchronous calls are never queued, although onApiSuccess has already stored the
            // token and notified the service.
            if (!sync && hasErrorCode54001) {
                boolean canRetry =
                        VerifyRetryManager.getInstance().queueForVerifyRetry(url,
                                new Pair<QuickCall, SpecialCodeContext>(call, specialCodeContext));
                if (canRetry) {
                    if (null != requestDetailModel) {
                        requestDetailModel.verifyAuthRetry = true;
                    }
                    // 已入队，等待验证后重试
                    return true;
                }
            }
        }
        return false;
    }

}
