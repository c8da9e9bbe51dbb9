/*
 * Static helpers that read per-request objects stored as OkHttp request tags: the
 * RequestDetailModel, its current retry detail, and the OkhttpItemModel held by a
 * MultiActiveHolder's expDetail. Each returns null when the call, its request or the tag is
 * absent.
 */
package com.valdanor.pinduoduo.arch.quickcall.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.net_base.hera.LazyAbHelper;
import com.valdanor.pinduoduo.net_base.hera.model.ExpDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.MultiActiveHolder;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import okhttp3.Call;
import okhttp3.Request;

public class RequestDetailUtils {
    public static final LazyAbHelper apiMonitorSwitch =  new LazyAbHelper("ab_enable_opt_api_monitor_70700", true,true);

    /**
     * 获取请求的请求详细信息
     */
    public static RequestDetailModel getRequestDetail(Call call) {
        // RetryInterceptor calls this, and getRetryDetail, on the call passed through its chain.
        if (call == null || call.request() == null) {
            return null;
        }
        return call.request().tag(RequestDetailModel.class);
    }

    /**
     * 获取请求的请求详细信息
     */
    public static RequestDetailModel getRequestDetailFromRequest(Request request) {
        if (request == null) {
            return null;
        }
        return request.tag(RequestDetailModel.class);
    }





    /**
     * 获取当前请求的某个重试详情
     */
    public static RequestDetailModel.RetryDetailModel getRetryDetail(Call call) {
        if (call == null || call.request() == null) {
            return null;
        }
        RequestDetailModel requestDetailModel = call.request().tag(RequestDetailModel.class);
        if (requestDetailModel != null) {
            // Which attempt counts as current is decided by RequestDetailModel; RetryInterceptor
            // sets currentRetryIndex before each attempt.
            return requestDetailModel.getCurrentRetryDetail();
        }
        return null;
    }


    public static ExpDetailModel.OkhttpItemModel getOkhttpItemModel(Call call) {
        // Any Throwable from the tag lookup or from expDetail is logged and turned into a null
        // result instead of propagating.
        try {
            if (call == null || call.request() == null) {
                return null;
            }
            MultiActiveHolder holder = call.request().tag(com.valdanor.pinduoduo.net_base.hera.model.MultiActiveHolder.class);
            if (holder != null && holder.expDetail != null) {
                return holder.expDetail.getOkhttpItemModel();
            }
        } catch (Throwable throwable) {
            Logger.e("RequestDetailUtils","getOkhttpItemModel:e:"+throwable.getMessage());

        }


        return null;
    }


}
