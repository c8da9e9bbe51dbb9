/*
 * Rewrites each outgoing request's URL to a host chosen by the multi-active adapter, adds a
 * "multi-set" header, and records timings and routing results on the call's RequestDetailModel. A
 * web-module request is redirected only when both the per-request experiment model and the
 * request's own status extension enable it. Such requests, and every request while the short-link
 * v2 experiment is on, are resolved through resolveRedirectHostByIpStack; all others go through
 * resolveRedirectHost. The experiment flag is read once per process on the first intercept and
 * kept current by a change listener. For fast-web requests the redirect results are also written
 * to their FastWebDetailModel tag.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall.FastWebType;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall.MultiActiveType;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestModelUtils;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MultiActiveInterceptor implements Interceptor{
    /**
     * Supplies the redirect decisions. When it is null, requests pass through with only timing
     * recorded and an error logged.
     */
    private AbstractMultiActiveAdapter adapter = null;
    /**
     * Shared by all instances, so only the first intercept in the process reads the experiment and
     * registers the listener.
     */
    private static final AtomicBoolean abInitialized = new AtomicBoolean(false);
    /**
     * Volatile because the AB listener writes it while request threads read it in intercept.
     */
    private static volatile boolean slRedirectHostV2Enabled;

    public MultiActiveInterceptor(AbstractMultiActiveAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Uses elapsedRealtime so the start and end pair measures a duration that wall-clock changes
     * cannot affect. A null model is ignored.
     */
    private static void markRequestStart(RequestDetailModel requestDetailModel) {
        if (null != requestDetailModel) {
            requestDetailModel.multiActiveStartTime = SystemClock.elapsedRealtime();
        }
    }

    private static void markRequestEnd(RequestDetailModel requestDetailModel) {
        if (null != requestDetailModel) {
            requestDetailModel.multiActiveEndTime = SystemClock.elapsedRealtime();
        }
    }

    private static void initAbTest() {
        // compareAndSet succeeds exactly once, so concurrent first requests cannot register
        // duplicate listeners. Only the exact string "true" enables the flag, and the default
        // "false" leaves it off when the key is absent.
        if (abInitialized.compareAndSet(false, true)) {
            String host = AbTest.getStringValue("ab_exp_short_link_redirect_host_v2_66000", "false");
            slRedirectHostV2Enabled = TextUtils.equals("true", host);
            Logger.i("MultiActiveInterceptor", "init abSLRedirectHostV2:%s", slRedirectHostV2Enabled);
            AbTest.registerKeyChangeListener("ab_exp_short_link_redirect_host_v2_66000", false,()->refreshAbTest());
        }
    }

    /**
     * Called by the key-change listener. It repeats the initial read so that later experiment
     * changes affect subsequent requests without a restart.
     */
    private static void refreshAbTest() {
        String host = AbTest.getStringValue("ab_exp_short_link_redirect_host_v2_66000", "false");
        slRedirectHostV2Enabled = TextUtils.equals("true", host);
        Logger.i("MultiActiveInterceptor", " update abSLRedirectHostV2:%s", slRedirectHostV2Enabled);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Must run before the redirect choice below, which reads slRedirectHostV2Enabled.
        initAbTest();
        Call call = chain.call();
        RequestDetailModel requestDetailModel = RequestDetailUtils.getRequestDetail(call);
        // The start time is set before the two pass-through returns below. Those returns exit
        // before the try/finally at the end, so for them no end time is recorded.
        markRequestStart(requestDetailModel);
        Request sourceRequest = chain.request();
        RequestModelUtils.getMonitorModel(sourceRequest);

        boolean shouldRedirect = false;
        Request.Builder built = sourceRequest.newBuilder();
        Options options = null;
        FastWebDetailModel curFastWebDetailModel = null;
        boolean isFastWeb = false;
        if (sourceRequest != null) {
            options = sourceRequest.tag(Options.class);
            // Only requests whose Options mark the module as WEB enter this branch. All others
            // keep shouldRedirect false and are routed by the experiment flag below.
            if (options != null && TextUtils.equals(options.getExtension("extension_module_type"), ModuleType.WEB.toString())) {
                // A missing detail model is treated the same as the experiment being off, so the
                // request proceeds unchanged.
                if (null == requestDetailModel || !requestDetailModel.networkOptExpModel.isWebMultiActive) {
                    Logger.i("MultiActiveInterceptor", "of web multi active ab false. url:%s", sourceRequest.url().toString());
                    return chain.proceed(built.build());
                } else {
                    // The experiment and the request's own status extension must both allow it
                    // before a web request is redirected.
                    if (!TextUtils.equals(options.getExtension("extension_web_multi_active_status"),
                            MultiActiveType.WEB_MULTI_ACTIVE_TRUE.getValue())) {
                        Logger.i("MultiActiveInterceptor", "of web multi active disable. url:%s", sourceRequest.url().toString());
                        return chain.proceed(built.build());
                    } else {
                        Logger.i("MultiActiveInterceptor", "of web multi active enable. url:%s", sourceRequest.url().toString());
                    }
                }
                // The FastWebDetailModel tag is fetched only for fast-web requests. Otherwise it
                // stays null and the fast-web bookkeeping below is skipped.
                isFastWeb = TextUtils.equals(options.getExtension("extension_fast_web_status"),
                        FastWebType.FAST_WEB_TRUE.getValue());
                if (isFastWeb) {
                    curFastWebDetailModel = sourceRequest.tag(FastWebDetailModel.class);
                }
                shouldRedirect = true;
            }
        }
        // 转发id透传
        List<String> preLinkHosts = new ArrayList<>();
        // These empty defaults are what the adapter receives when the detail model or its
        // multiActiveInfo is absent.
        String toBizClientId = "";
        String bizIdentify = "";
        String bizId = "";

        if (null != requestDetailModel && null != requestDetailModel.multiActiveInfo) {
            toBizClientId = requestDetailModel.multiActiveInfo.toBizClientId;
            bizIdentify = requestDetailModel.multiActiveInfo.bizIdentify;
            bizId = requestDetailModel.multiActiveInfo.bizId;
            // Replaces the empty default list with the list held by multiActiveInfo.
            preLinkHosts = requestDetailModel.multiActiveInfo.preLinkHosts;
        }

        if (null != adapter) {
            try {
                String url = sourceRequest.url().toString();
                AbstractMultiActiveAdapter.RedirectHostInfo redirectHostInfo;
                // Set true whenever the IP-stack resolver is used. It controls whether the
                // resolved ips and redirectHost are copied back into multiActiveInfo.
                boolean abUIStackManager = false;
                // A web redirect always uses the IP-stack resolver. Otherwise the experiment flag
                // chooses resolveRedirectHost (off) or the IP-stack resolver (on). For example, a
                // non-web request with the flag on takes the third branch.
                if (shouldRedirect) {
                    abUIStackManager = true;
                    redirectHostInfo = adapter.resolveRedirectHostByIpStack(url, bizIdentify, toBizClientId, bizId, preLinkHosts);
                }else if (!slRedirectHostV2Enabled) {
                    redirectHostInfo = adapter.resolveRedirectHost(url, bizIdentify, toBizClientId, bizId, preLinkHosts);
                }else {
                    abUIStackManager = true;
                    redirectHostInfo = adapter.resolveRedirectHostByIpStack(url, bizIdentify, toBizClientId, bizId, preLinkHosts);
                }
                // A null result or an empty URL leaves the request URL unchanged, adds no header,
                // and records "0,0" as the multi-set value.
                if(redirectHostInfo == null || TextUtils.isEmpty(redirectHostInfo.url)){
                    if (null != requestDetailModel) {
                        requestDetailModel.multiSetHeader = "0,0";
                    }
                    Logger.e("MultiActiveInterceptor", "redirectHostInfo info is null url:%s", url);
                }else{
                    if(abUIStackManager && requestDetailModel != null && requestDetailModel.multiActiveInfo != null){
                        // A null ips list is stored as an empty list, so readers of
                        // multiActiveInfo.ips can iterate it.
                        requestDetailModel.multiActiveInfo.ips = redirectHostInfo.ips == null ? new ArrayList<String>() : redirectHostInfo.ips;
                        requestDetailModel.multiActiveInfo.redirectHost = redirectHostInfo.redirectHost;
                    }
                    // Both branches set the resolved URL. They differ only in recording the
                    // fast-web redirect results.
                    if (shouldRedirect) {
                        built.url(redirectHostInfo.url);
                        if (curFastWebDetailModel != null) {
                            // Stamped after resolution, so the log pairs it with the model's
                            // redirectStartTime to show how long the redirect took.
                            curFastWebDetailModel.redirectEndTime = SystemClock.elapsedRealtime();
                            curFastWebDetailModel.multiActiveEnable = redirectHostInfo.enable;
                            curFastWebDetailModel.multiSet = redirectHostInfo.multiSet;
                            curFastWebDetailModel.redirectHost = redirectHostInfo.redirectHost;
                            Logger.i("MultiActiveInterceptor", "of web redirect host:%s, startTime:%d, endTime:%d, ips:%s", curFastWebDetailModel.redirectHost, curFastWebDetailModel.redirectStartTime, curFastWebDetailModel.redirectEndTime,
                                    (requestDetailModel != null && requestDetailModel.multiActiveInfo != null) ? String.valueOf(requestDetailModel.multiActiveInfo.ips) : "");
                        }
                    } else {
                        // 请求新url
                        built.url(redirectHostInfo.url);
                    }
                    // 追加multi-set
                    StringBuilder multiSet = new StringBuilder();
                    // The header value is headersValue, then a comma, then bizId. For example,
                    // headersValue "s1" with an empty bizId gives "s1,". header() replaces any
                    // existing multi-set header.
                    multiSet.append(redirectHostInfo.headersValue);
                    multiSet.append(",");
                    multiSet.append(bizId);

                    built.header("multi-set", multiSet.toString());

                    if (null != requestDetailModel) {
                        // The detail model keeps headersValue without the bizId suffix.
                        requestDetailModel.multiSetHeader = redirectHostInfo.headersValue;

                        // Booleans are stored as "1"/"0" strings, and numbers are stored through
                        // String.valueOf, for reporting.
                        requestDetailModel.syncFlag = redirectHostInfo.isSync ? "1" : "0";
                        requestDetailModel.gslbCache = String.valueOf(redirectHostInfo.gslbcache);
                        requestDetailModel.httpDnsCache = String.valueOf(redirectHostInfo.httpdnscache);
                        requestDetailModel.uidState = String.valueOf(redirectHostInfo.uidstate);
                        requestDetailModel.multiActiveEnable = redirectHostInfo.enable ? "1" : "0";
                        requestDetailModel.redirectHost = redirectHostInfo.redirectHost;

                        requestDetailModel.redirectExtraInfo = redirectHostInfo.extraInfo;

                    requestDetailModel.extraValues.put("av_redirectHostLogic_cost", redirectHostInfo.cost);

                    requestDetailModel.extraFields.put("af_forceInit_nova_ab", redirectHostInfo.isForceInit ? "1" : "0");
                    }
                }
            } catch (Exception e) {
                // Any adapter or model failure is logged and swallowed. The request still proceeds
                // with whatever the builder holds, which may already include a replaced URL.
                Logger.i("MultiActiveInterceptor", "e:%s", NullSafeOps.getExceptionMessage(e));
            }
        } else {
            Logger.e("MultiActiveInterceptor", "AbstractMultiActiveAdapter is null");
        }
        try {

            // Every path that reaches here sends the builder's request, which is a copy of the
            // source when no redirect was applied.
            Response response = chain.proceed(built.build());

            return response;

        } finally {
            // Records the end time whether proceed returns or throws.
            markRequestEnd(requestDetailModel);
        }
    }
}
