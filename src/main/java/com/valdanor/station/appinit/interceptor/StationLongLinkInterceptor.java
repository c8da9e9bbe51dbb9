/*
 * Configures the long-link layer of LongLinkInterceptor for the station app. A request may try the
 * long link only when its host is in longLinkHosts, and before a long-link send the request is
 * rebuilt with a signature from ApiSignatureProcessor. The long link is always reported ready and
 * is never waited on. Requests are not normalized, and the response, cost and missing-body hooks
 * do nothing.
 */
package com.valdanor.station.appinit.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor;
import com.valdanor.station.appinit.core.ApiSignatureProcessor;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CookieJar;

public class StationLongLinkInterceptor extends LongLinkInterceptor {

    /**
     * Built once at class load, so ServiceEnv.getApiHost() is read at that moment and this class
     * never changes the list afterwards.
     */
    private static CopyOnWriteArrayList<String> longLinkHosts = new CopyOnWriteArrayList<String>() {{
        this.add("mdkd-api.selveren.com");
        this.add(ServiceEnv.getApiHost());
    }};

    public StationLongLinkInterceptor(CookieJar jar) {
        super(jar);
    }

    /**
     * Returns true to keep a request on short links. A null request, a null URL or an empty host
     * returns false, so shouldTryLongLink allows the long link for them.
     */
    private boolean shouldOnlyShortLink(Request request) {
        long startTime = System.currentTimeMillis();
        if (null == request) {
            PLog.e("StationLongLinkInterceptor", "shouldOnlyShortLink request null.");
            return false;
        }

        if (null == request.url()) {
            PLog.e("StationLongLinkInterceptor", "shouldOnlyShortLink request.url() null.");
            return false;
        }
        String host = request.url().host();
        if (TextUtils.isEmpty(host)) {
            PLog.e("StationLongLinkInterceptor", "shouldOnlyShortLink url" + " empty.");
            return false;
        }

        boolean shouldOnlyShortLink = true;
        // In debug or silent builds with the http switch on, every host stays on short links.
        if (AppInfo.isDebugEnabled() || AppInfo.isSilent()) {
            if (com.valdanor.station.appinit.interceptor.HttpSchemeInterceptor.isHttpEnabled()) {
                return true;
            }
        }

        // Hosts in the list may use the long link; all others stay on short links
        for (String item : longLinkHosts) {
            if (TextUtils.equals(host, item)) {
                shouldOnlyShortLink = false;
                break;
            }
        }

        // Short-link decisions log at info level and long-link ones only at verbose; cost is the
        // elapsed milliseconds of this check.
        if (shouldOnlyShortLink) {
            PLog.i("StationLongLinkInterceptor","host:%s, shouldOnlyShortLink:%s, cost:%d", host, shouldOnlyShortLink,
                    System.currentTimeMillis() - startTime);
        } else {
            PLog.v("StationLongLinkInterceptor","host:%s, shouldOnlyShortLink:%s, cost:%d", host, shouldOnlyShortLink,
                    System.currentTimeMillis() - startTime);
        }
        return shouldOnlyShortLink;
    }

    @Override
    public boolean isLongLinkReady() {
        return true;
    }

    @Override
    public boolean shouldTryLongLink(Request newRequest) {
        return !shouldOnlyShortLink(newRequest);
    }


    @Override
    public Request normalizeRequest(Request newRequest) {
        return newRequest;
    }

    @Override
    public Request prepareTitanRequest(Request newRequest) {
        Request.Builder builder = newRequest.newBuilder();
        try {
            // A failure while signing is logged, and the builder is still built and returned, so
            // the send is not aborted.
            ApiSignatureProcessor.applySignature(builder, newRequest);
        } catch (Throwable e) {
            PLog.e("StationLongLinkInterceptor", Log.getStackTraceString(e));
        }
        return builder.build();
    }

    @Override
    public void reportResponse(Response response) {

    }

    @Override
    public void reportLongLinkCost(long diff, Response response) {

    }

    @Override
    public void onBodyMissing(Map<String, String> resBodyHeaderMap, Map<String, String> additionalMap, Map<String, Long> metrics) {

    }

    @Override
    public boolean shouldWaitLongLink(String token) {
        return false;
    }
}
