/*
 * Supplies the hooks that AbstractLongLinkInterceptor calls when a request goes over the long link
 * instead of plain HTTP. normalizeRequest adds cookies from the CookieJar, and reportResponse
 * stores Set-Cookie values back. prepareTitanRequest applies the same biz-logic start and ready
 * hooks as the HTTP path and records their costs in the request's detail model. reportLongLinkCost
 * reuses ContainerNetworkInterceptor's time calibration with the long-link round-trip cost.
 * Whether to wait for the long link is decided per URL by WaitLongLinkApiManager.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.api.WaitLongLinkApiManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.quickcall.biz.QuickCallBizLogic;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class LongLinkInterceptor extends AbstractLongLinkInterceptor {
    /**
     * May be null, in which case cookies are neither attached nor saved.
     */
    private final CookieJar cookieJar;

    public LongLinkInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    /**
     * Joins name=value pairs with "; ", e.g. cookies a=1 and b=2 give "a=1; b=2".
     */
    private static String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = NullSafeOps.safeListSize(cookies); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = NullSafeOps.safeListGet(cookies, i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    private Request attachCookies(Request httpRequest) {
        // add cookie
        if (null != cookieJar) {
            // Sets the Cookie header, replacing any existing one. When the jar returns no cookies,
            // the request is returned unchanged.
            List<Cookie> cookies = cookieJar.loadForRequest(httpRequest.url());
            if (!cookies.isEmpty()) {
                String cookieHeader = buildCookieHeader(cookies);
                httpRequest = httpRequest.newBuilder().header("Cookie", cookieHeader).build();
            }
        }
        return httpRequest;
    }

    private void saveCookies(Response response) {
        // save cookie
        if (null != cookieJar) {
            HttpUrl httpUrl = response.request().url();
            if (null == httpUrl || null == response.headers()) {
                // nothing to do .
            } else {
                // Parses the response's Set-Cookie headers against its request URL; nothing is
                // saved when none parse.
                List<Cookie> cookies = Cookie.parseAll(httpUrl, response.headers());
                if (cookies != null && !cookies.isEmpty()) {
                    Logger.d("LongLinkInterceptor", "url:%s, set cookie count:%d", httpUrl, cookies.size());
                    cookieJar.saveFromResponse(httpUrl, cookies);
                }
            }
        }
    }

    @Override
    public boolean isLongLinkReady() {
        // Always ready and always willing to try, so the decision rests on shouldWaitLongLink and
        // the base class.
        return true;
    }

    @Override
    public boolean shouldTryLongLink(Request httpRequest) {
        return true;
    }

    @Override
    public Request prepareTitanRequest(Request httpRequest) {
        Request.Builder requestBuilder = httpRequest.newBuilder();
        RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetailFromRequest(httpRequest);

        Options options = httpRequest.tag(Options.class);
        long requestStart = SystemClock.elapsedRealtime();
        // The start hook runs before the ready hook here, the reverse of
        // ContainerNetworkInterceptor. It sits outside the try, so its exceptions propagate, while
        // a failure in the ready hook is only logged and the partly built request is still
        // returned.
        QuickCallBizLogic.getInstance().onRequestStart(requestBuilder, httpRequest, (options == null || SafeCalls.parseBooleanSafely(options.getExtension("isForceAntiToken"))));
        long signature_costTime = SystemClock.elapsedRealtime() - requestStart;
        try {

            long ready_startTime = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().onRequestReady(requestBuilder, httpRequest);

            long ready_costTime = SystemClock.elapsedRealtime() - ready_startTime;
            // Costs are recorded only when the request already carries a detail model; none is
            // created here.
            if (requestDetailModel != null) {
                requestDetailModel.longLinkReadyCost = ready_costTime;
                requestDetailModel.hasLongLinkReadyCost = true;
                requestDetailModel.longLinkStartCost = signature_costTime;
                requestDetailModel.hasLongLinkStartCost = true;

            }
        } catch (Exception e) {
            Logger.w("LongLinkInterceptor", "add signature error:" + e.toString());
        }
        return requestBuilder.build();
    }

    @Override
    public void reportLongLinkCost(long longCost, Response titanRequest) {
        // The long-link cost feeds the same calibration as the HTTP round trip, so its thresholds
        // and zero-cost guard apply unchanged.
        ContainerNetworkInterceptor.processYakTimeInfo(longCost, titanRequest);
    }

    @Override
    public Request normalizeRequest(Request request) {
        return attachCookies(request);
    }

    @Override
    public void reportResponse(Response response) {
        if (response != null) {
            saveCookies(response);
        }
    }

    @Override
    public boolean shouldWaitLongLink(String url) {
        // Empty or null URLs never wait for the long link.
        if (!TextUtils.isEmpty(url)) {
            return WaitLongLinkApiManager.getInstance().enableWaitLongLink(url);
        }
        return false;
    }

}
