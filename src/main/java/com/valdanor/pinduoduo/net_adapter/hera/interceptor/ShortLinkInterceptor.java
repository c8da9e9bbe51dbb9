/*
 * Records short-link timing and outcome for each attempt. It stamps a send time before proceeding,
 * then stores the URL, status code, server cost and network cost on the call's current
 * RetryDetailModel, plus the application protocol on success. Server cost comes from the second
 * "|"-separated field of the yak-timeinfo response header, and network cost is the total elapsed
 * time minus that. On IOException it records either a cancel code or a mapped error code, stamps
 * the response time, and rethrows.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_adapter.hera.errorcode.NetErrorCode;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 短链收集业务埋点
 */
public class ShortLinkInterceptor implements Interceptor {

    /**
     * Both helpers look up the current retry detail at call time and do nothing if the model or
     * its retry detail is absent.
     */
    private void markResponseEnd(RequestDetailModel requestDetailModel) {
        if (null != requestDetailModel) {
            RequestDetailModel.RetryDetailModel retryDetailModel = requestDetailModel.getCurrentRetryDetail();
            if (null != retryDetailModel) {
                retryDetailModel.slRespTs = SystemClock.elapsedRealtime();
            }
        }
    }

    private void markResponseStart(RequestDetailModel requestDetailModel) {
        if (null != requestDetailModel) {
            RequestDetailModel.RetryDetailModel retryDetailModel = requestDetailModel.getCurrentRetryDetail();
            if (null != retryDetailModel) {
                retryDetailModel.slSendTs = SystemClock.elapsedRealtime();
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetail(chain.call());
        // Fetched once before proceeding. The result fields below are written to this object and
        // are not looked up again.
        RequestDetailModel.RetryDetailModel retryDetailModel = null;
        if (null != requestDetailModel) {
            retryDetailModel = requestDetailModel.getCurrentRetryDetail();
        }

        String url = request.url().toString();

        // The cost is measured with uptimeMillis, separately from the elapsedRealtime stamps that
        // the helpers write.
        long start = SystemClock.uptimeMillis();
        // handle yaktimeinfo
        long tcpcost = 0;

        try {

            // Stamped before proceed, so the send time covers the whole downstream chain.
            markResponseStart(requestDetailModel);

            Request mRequest = request;

            Response response = chain.proceed(mRequest);
            if ( response.header("yak-timeinfo") != null) {
                try {
                    String timeInfo =  response.header("yak-timeinfo");
                    // TextUtils.split treats the pattern as a regex, hence the escaped pipe. For
                    // example, "a|35|b" gives tcpcost 35. A non-numeric field throws, is logged,
                    // and leaves tcpcost at 0.
                    String[] ydbTime = TextUtils.split(timeInfo, "\\|");
                    if (ydbTime != null && ydbTime.length >= 2) {
                        tcpcost = Long.parseLong(ydbTime[1]);
                    }
                } catch (Throwable t) {
                    Logger.e("ShortLinkInterceptor", "yak-timeinfo:%s", NullSafeOps.getThrowableMessage(t));
                }
            }

            long cost = SystemClock.uptimeMillis() - start;

            if (null != requestDetailModel) {
                if (null != retryDetailModel) {

                    retryDetailModel.andSLUrl = url;

                    retryDetailModel.andSLStatusCode = response.code();


                    retryDetailModel.vSLSvrcost = tcpcost;
                    // For example, a cost of 120 ms with tcpcost 35 gives vSLNetwork 85. Without
                    // the header it equals the full cost.
                    retryDetailModel.vSLNetwork = cost - tcpcost;
                }
                // 记录应用层协议
                String protocol = response.protocol().toString();
                // The protocol is recorded whenever the detail model exists, even when there is no
                // retry detail.
                NullSafeOps.put(requestDetailModel.extraFieldsMap, "af_SL_app_proto", protocol);
            }
            markResponseEnd(requestDetailModel);
            return response;

        } catch (IOException e) {
            // No response was received, so tcpcost is still 0 here and the network cost equals the
            // full elapsed time.
            long cost = SystemClock.uptimeMillis() - start;
            int errorCode;

            Call call = chain.call();

            // The response time is stamped before the failure is classified, so it reflects when
            // the failure surfaced.
            markResponseEnd(requestDetailModel);

            //取消当前请求和错误码处理
            if (null != call && call.isCanceled()) {
                if (null != requestDetailModel && null != retryDetailModel) {

                    retryDetailModel.andSLUrl = url;

                    // A canceled call gets the fixed code -40501 instead of a mapped one, and only
                    // when the detail model also exists.
                    retryDetailModel.andSLStatusCode = -40501;


                    retryDetailModel.vSLSvrcost = tcpcost;
                    retryDetailModel.vSLNetwork = cost - retryDetailModel.vSLSvrcost;
                }
                Logger.w("ShortLinkInterceptor", "url:%s, is canceled", url);
            } else {

                long transErrorCodeStart = System.currentTimeMillis();

                // Only failures that are not cancellations are mapped through NetErrorCode, and
                // the time the mapping takes is logged.
                errorCode = NetErrorCode.toErrorCode(e);

                if (null != retryDetailModel) {
                    retryDetailModel.andSLUrl = url;
                    retryDetailModel.andSLStatusCode = errorCode;

                    retryDetailModel.vSLSvrcost = tcpcost;
                    retryDetailModel.vSLNetwork = cost - retryDetailModel.vSLSvrcost;
                }
                long transErrorCodeEnd = System.currentTimeMillis();
                Logger.i("ShortLinkInterceptor", "url:%s trans error code cost:%d", url, transErrorCodeEnd - transErrorCodeStart);
            }
            // The original exception is rethrown, so upstream retry and error handling see it
            // unchanged.
            throw e;


        }


    }
}
