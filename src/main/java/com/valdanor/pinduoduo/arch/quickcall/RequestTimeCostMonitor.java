package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;
import com.valdanor.core.a.a_2;
import com.valdanor.core.d.b_2;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks request timing. Covers the singleton access, the helper lookup, and the handling of
 * long-link timing data and request end events, which are then passed on for reporting.
 */
public class RequestTimeCostMonitor {

    private static final String LINKTYPE_QUICLINK = "0010";
    private static final String LINKTYPE_QUICLINK2SHORTLINK = "0110";
    private static final String LINKTYPE_QUICLINK2TITANLINK = "1010";
    private static final String LINKTYPE_QUICLINK2TITANLINK2SHORTLINK = "1110";
    private static final String LINKTYPE_SHORTLINK = "0100";
    private static final String LINKTYPE_TITANLINK = "1000";
    private static final String LINKTYPE_TITANLINK2SHORTLINK = "1100";
    private static final int PMM_LONG_LINK_TYPE = 6;
    private static final String TAG = "RequestTimeCostMonitor";
    private static volatile RequestTimeCostMonitor sInstance;
    private static IRequestMonitorHelper requestMonitorHelper;
    private final HashMap<String, RequestTimeCostModel> requestTimeCostModelHashMap = new HashMap<>();
    private static final int PMM_QUIC_LINK_TYPE = 7;
    private static final int PMM_SHORT_LINK_TYPE = 1;
    private static final String SUFFIX_FOR_EXP_FIELDS = "f_exp";
    private static final String SUFFIX_FOR_EXP_VALUES = "v_exp";

    /**
     * Creates the configured helper lazily on first use. When no class is set, or instantiation
     * fails, it returns a new disabled helper on each call and does not cache it, so creation is
     * retried on the next call. The static field is not volatile and the check happens outside the
     * lock, so two threads may each build an instance.
     */
    public static IRequestMonitorHelper getMonitorHelper() {
        if (requestMonitorHelper == null) {
            requestMonitorHelper = newInstance();
        }
        if (requestMonitorHelper == null) {
            // fallback helper that keeps monitoring disabled
            return new IRequestMonitorHelper() {
                @Override
                public boolean enableMonitor() {
                    return false;
                }
            };
        }
        return requestMonitorHelper;
    }

    private static Class<? extends IRequestMonitorHelper> implCls = null;

    /**
     * This only takes effect if getMonitorHelper has not yet cached a helper. Once a helper is
     * cached, changing the class does not replace it.
     */
    public static void setRequestMonitorHelperImplCls(Class<? extends IRequestMonitorHelper> requestMonitorHelperImplCls) {
        RequestTimeCostMonitor.implCls = requestMonitorHelperImplCls;
    }

    /**
     * Returns null when no class is set or the class cannot be instantiated, for example when it
     * has no public no-argument constructor. The failure is logged rather than thrown.
     */
    private static IRequestMonitorHelper newInstance() {
        if (implCls != null) {
            synchronized (RequestTimeCostMonitor.class) {
                try {
                    return implCls.newInstance();
                } catch (Throwable throwable) {
                    b_2.c("RequestTimeCostMonitor", "newInstance error:%s", throwable.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * The time starts at class construction in elapsedRealtime milliseconds. It is public and
     * mutable, so callers may also write it directly without the log line.
     */
    public long lastTimeNetworkChange = SystemClock.elapsedRealtime();

    public void setLastTimeNetworkChange(long lastTimeNetworkChange) {
        this.lastTimeNetworkChange = lastTimeNetworkChange;
        b_2.c("RequestTimeCostMonitor", "lastTimeNetworkChange:%d", lastTimeNetworkChange);
    }

    /**
     * This replaces the cached helper right away and takes precedence over the class set with
     * setRequestMonitorHelperImplCls. Passing null makes the next getMonitorHelper call fall back
     * to the class again.
     */
    public void setRequestMonitorHelper(IRequestMonitorHelper helper) {
        RequestTimeCostMonitor.requestMonitorHelper = helper;
    }

    private RequestTimeCostMonitor() {
    }

    /**
     * This is a double-checked lazy singleton. It depends on sInstance being volatile, so that
     * other threads never see a partly constructed instance.
     */
    public static RequestTimeCostMonitor getInstance() {
        if (sInstance == null) {
            synchronized (RequestTimeCostMonitor.class) {
                if (sInstance == null) {
                    sInstance = new RequestTimeCostMonitor();
                }
            }
        }
        return sInstance;
    }

    /**
     * Stores the long-link side of a request's timing under traceId and reports it if requestEnd
     * has already run. It does nothing when monitoring is disabled or traceId is empty. Any of the
     * three maps may be null, and absent keys fall back to "", "0" or 0 as shown for each field.
     */
    public void recordLongLinkTimeInfo(final String traceId, long linkType, Map<String, String> longLinkInfoMap, Map<String, String> requestDetailInfo, Map<String, Long> timeInfoMap) {
        if (!getMonitorHelper().enableMonitor() || TextUtils.isEmpty(traceId)) {
            return;
        }

        // Each lookup calls get twice. A value that is null on the first get counts as absent, and
        // the default is used.
        String t_report_code = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_report_code") != null ? longLinkInfoMap.get("t_report_code") : "";
        String tf_LL_url = requestDetailInfo == null ? "" : requestDetailInfo.get("t_url") != null ? requestDetailInfo.get("t_url") : "";
        String f_LL_error = requestDetailInfo == null ? "" : requestDetailInfo.get("t_error") != null ? requestDetailInfo.get("t_error") : "";
        String f_LL_foreground = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_foreground") != null ? longLinkInfoMap.get("t_foreground") : "";
        String f_LL_startground = requestDetailInfo == null ? "" : requestDetailInfo.get("start_ground") != null ? requestDetailInfo.get("start_ground") : "";
        String f_LL_endground = requestDetailInfo == null ? "" : requestDetailInfo.get("end_ground") != null ? requestDetailInfo.get("end_ground") : "";
        String f_LL_host = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_link_host") != null ? longLinkInfoMap.get("t_link_host") : "";
        String f_LL_vip = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_vip") != null ? longLinkInfoMap.get("t_vip") : "";
        String f_LL_iptype = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_iptype") != null ? requestDetailInfo.get("t_iptype") : "0";
        String f_LL_net = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_network") != null ? longLinkInfoMap.get("t_network") : "";
        String f_LL_startnet = requestDetailInfo == null ? "" : requestDetailInfo.get("start_net") != null ? requestDetailInfo.get("start_net") : "";
        // The end network has no key of its own and always copies t_network.
        String f_LL_endnet = f_LL_net;
        String f_LL_ipv6 = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_ipv6") != null ? longLinkInfoMap.get("t_ipv6") : "";
        String f_LL_waitlink = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_iswait") != null ? longLinkInfoMap.get("t_iswait") : "";
        String f_LL_ismultiset = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_multiset_flag") != null ? requestDetailInfo.get("t_multiset_flag") : "0";
        String f_LL_multisetlink = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_multiset_state") != null ? requestDetailInfo.get("t_multiset_state") : "0";
        // Joins the two values into "flag,state". For example, flags "1" and "2" give "1,2". With
        // both maps absent the result is "0,0".
        String f_LL_multiset = f_LL_ismultiset + "," + f_LL_multisetlink;
        String f_LL_cachestate_gslb = requestDetailInfo == null ? "0" : requestDetailInfo.get("gslb_cache") != null ? requestDetailInfo.get("gslb_cache") : "0";
        String f_LL_cachestate_httpdns = requestDetailInfo == null ? "0" : requestDetailInfo.get("httpdns_cache") != null ? requestDetailInfo.get("httpdns_cache") : "0";
        String f_LL_linkcachestate_gslb = requestDetailInfo == null ? "0" : requestDetailInfo.get("link_gslb_cache") != null ? requestDetailInfo.get("link_gslb_cache") : "0";
        String f_LL_linkcachestate_httpdns = requestDetailInfo == null ? "0" : requestDetailInfo.get("link_httpdns_cache") != null ? requestDetailInfo.get("link_httpdns_cache") : "0";
        String f_LL_novauid_state = requestDetailInfo == null ? "0" : requestDetailInfo.get("novauid_state") != null ? requestDetailInfo.get("novauid_state") : "0";
        String f_LL_linknovauid_state = requestDetailInfo == null ? "0" : requestDetailInfo.get("link_novauid_state") != null ? requestDetailInfo.get("link_novauid_state") : "0";
        String f_LL_apihost = requestDetailInfo == null ? "" : requestDetailInfo.get("t_apihost") != null ? requestDetailInfo.get("t_apihost") : "";
        String f_LL_linktype = requestDetailInfo == null ? "" : requestDetailInfo.get("tf_linktype") != null ? requestDetailInfo.get("tf_linktype") : "";
        String f_LL_ziptype = requestDetailInfo == null ? "" : requestDetailInfo.get("t_gzip_state") != null ? requestDetailInfo.get("t_gzip_state") : "";
        String f_LL_netchange_state = requestDetailInfo == null ? "0" : requestDetailInfo.get("f_netchange_state") != null ? requestDetailInfo.get("f_netchange_state") : "0";

        // Unboxing the Long can throw if another thread changes the map between the two get calls.
        // Otherwise an absent key gives 0.
        long v_LL_sendsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_sendsize") != null ? timeInfoMap.get("tv_sendsize") : 0;
        long v_LL_recvsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_recvsize") != null ? timeInfoMap.get("tv_recvsize") : 0;
        long v_LL_svrcost = timeInfoMap == null ? 0 : timeInfoMap.get("tv_gw_cost") != null ? timeInfoMap.get("tv_gw_cost") : 0;
        long v_LL_send = timeInfoMap == null ? 0 : timeInfoMap.get("tv_send") != null ? timeInfoMap.get("tv_send") : 0;
        long v_LL_recv = timeInfoMap == null ? 0 : timeInfoMap.get("tv_recv") != null ? timeInfoMap.get("tv_recv") : 0;
        long v_LL_inner_imptotal = timeInfoMap == null ? 0 : timeInfoMap.get("tv_total") != null ? timeInfoMap.get("tv_total") : 0;
        long v_LL_app2native = timeInfoMap == null ? 0 : timeInfoMap.get("tv_app2native") != null ? timeInfoMap.get("tv_app2native") : 0;
        long v_LL_native2titan = timeInfoMap == null ? 0 : timeInfoMap.get("tv_app2titan") != null ? timeInfoMap.get("tv_app2titan") : 0;
        long v_LL_titan2mars = timeInfoMap == null ? 0 : timeInfoMap.get("tv_2mars") != null ? timeInfoMap.get("tv_2mars") : 0;
        long v_LL_taskqueue = timeInfoMap == null ? 0 : timeInfoMap.get("tv_taskqueue") != null ? timeInfoMap.get("tv_taskqueue") : 0;
        long v_LL_glbcost = timeInfoMap == null ? 0 : timeInfoMap.get("tv_glb_cost") != null ? timeInfoMap.get("tv_glb_cost") : 0;
        long v_LL_waitlink = timeInfoMap == null ? 0 : timeInfoMap.get("tv_waitlink") != null ? timeInfoMap.get("tv_waitlink") : 0;
        long v_LL_req2buf = timeInfoMap == null ? 0 : timeInfoMap.get("tv_req2buf") != null ? timeInfoMap.get("tv_req2buf") : 0;
        long v_LL_netqueue = timeInfoMap == null ? 0 : timeInfoMap.get("tv_netqueue") != null ? timeInfoMap.get("tv_netqueue") : 0;
        long v_LL_net2titan = timeInfoMap == null ? 0 : timeInfoMap.get("tv_net2titan") != null ? timeInfoMap.get("tv_net2titan") : 0;
        long v_LL_buf2resp = timeInfoMap == null ? 0 : timeInfoMap.get("tv_buf2resp") != null ? timeInfoMap.get("tv_buf2resp") : 0;
        long v_LL_nativeontaskend = timeInfoMap == null ? 0 : timeInfoMap.get("tv_ontaskend") != null ? timeInfoMap.get("tv_ontaskend") : 0;
        long v_LL_brsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_brsize") != null ? timeInfoMap.get("tv_brsize") : 0;
        long v_LL_busize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_busize") != null ? timeInfoMap.get("tv_busize") : 0;
        long v_LL_ersize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_ersize") != null ? timeInfoMap.get("tv_ersize") : 0;
        long v_LL_eusize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_eusize") != null ? timeInfoMap.get("tv_eusize") : 0;
        long v_LL_httpbrsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_httpbr_size") != null ? timeInfoMap.get("tv_httpbr_size") : 0;
        long v_LL_httpbusize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_httpbu_size") != null ? timeInfoMap.get("tv_httpbu_size") : 0;

        long v_LL_lastsend_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_lastsend_gap") != null ? timeInfoMap.get("tv_lastsend_gap") : 0;
        long v_LL_lastrecv_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_lastrecv_gap") != null ? timeInfoMap.get("tv_lastrecv_gap") : 0;
        long v_LL_switchground_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_switchground_gap") != null ? timeInfoMap.get("tv_switchground_gap") : 0;
        long v_LL_procstart_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_procstart_gap") != null ? timeInfoMap.get("tv_procstart_gap") : 0;

        long v_LL_transfer = timeInfoMap == null ? 0 : timeInfoMap.get("tv_transfer") != null ? timeInfoMap.get("tv_transfer") : 0;
        long v_LL_taskendcb = timeInfoMap == null ? 0 : timeInfoMap.get("tv_taskendcb_cost") != null ? timeInfoMap.get("tv_taskendcb_cost") : 0;

        // Copies every entry whose key begins with "f_exp", keeping the full key and its value.
        // Null values are copied as they are.
        Map<String, String> f_exp_map = new HashMap<>();
        if (requestDetailInfo != null && !requestDetailInfo.isEmpty()) {
            for (Map.Entry<String, String> entry : requestDetailInfo.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getKey().startsWith(SUFFIX_FOR_EXP_FIELDS)) {
                    continue;
                }
                f_exp_map.put(entry.getKey(), entry.getValue());
            }
        }

        // Copies every entry whose key begins with "v_exp" in the same way, giving a fresh map for
        // each call.
        Map<String, Long> v_exp_map = new HashMap<>();
        if (timeInfoMap != null && !timeInfoMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : timeInfoMap.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getKey().startsWith(SUFFIX_FOR_EXP_VALUES)) {
                    continue;
                }
                v_exp_map.put(entry.getKey(), entry.getValue());
            }
        }


        // The map is read and written only inside tasks handed to postTask. It is a plain HashMap,
        // so this relies on the helper running those tasks one at a time. All values are read out
        // of the caller's maps above, before posting, so later changes to those maps do not reach
        // the model.
        getMonitorHelper().postTask(() -> {
            RequestTimeCostModel model = requestTimeCostModelHashMap.get(traceId);
            if (model == null) {
                model = new RequestTimeCostModel();
                model.traceId = traceId;
                requestTimeCostModelHashMap.put(traceId, model);
                // Schedules the cleanup only when a model is first created for a traceId, so each
                // entry gets one timeout. If the other half of the request never arrives, the
                // entry is dropped after monitorLimit and reported as an error instead of staying
                // in the map.
                clearRequestTimeOutModel(traceId);
            }

            // This is always true at this point. Every call overwrites all long-link fields, so a
            // repeated call for the same traceId replaces the earlier values.
            if (model != null) {
                model.t_report_code = t_report_code;
                model.tf_LL_url = tf_LL_url;
                model.f_LL_error = f_LL_error;
                model.f_LL_foreground = f_LL_foreground;
                model.f_LL_startground = f_LL_startground;
                model.f_LL_endground = f_LL_endground;
                model.f_LL_host = f_LL_host;
                model.f_LL_vip = f_LL_vip;
                model.f_LL_iptype = f_LL_iptype;

                model.f_LL_net = f_LL_net;
                model.f_LL_startnet = f_LL_startnet;
                model.f_LL_endnet = f_LL_endnet;
                model.f_LL_ipv6 = f_LL_ipv6;
                model.f_LL_waitlink = f_LL_waitlink;
                model.f_LL_ismultiset = f_LL_ismultiset;
                model.f_LL_multisetlink = f_LL_multisetlink;
                model.f_LL_cachestate_gslb = f_LL_cachestate_gslb;
                model.f_LL_cachestate_httpdns = f_LL_cachestate_httpdns;
                model.f_LL_linkcachestate_gslb = f_LL_linkcachestate_gslb;
                model.f_LL_linkcachestate_httpdns = f_LL_linkcachestate_httpdns;
                model.f_LL_novauid_state = f_LL_novauid_state;
                model.f_LL_linknovauid_state = f_LL_linknovauid_state;
                model.f_LL_multiset = f_LL_multiset;
                model.f_LL_apihost = f_LL_apihost;
                model.f_LL_linktype = f_LL_linktype;
                model.f_LL_netchange_state = f_LL_netchange_state;

                model.f_LL_ziptype = f_LL_ziptype;

                model.f_exp_map = f_exp_map;

                model.v_LL_lastsend_gap = v_LL_lastsend_gap;
                model.v_LL_lastrecv_gap = v_LL_lastrecv_gap;
                model.v_LL_switchground_gap = v_LL_switchground_gap;
                model.v_LL_procstart_gap = v_LL_procstart_gap;

                model.v_LL_sendsize = v_LL_sendsize;
                model.v_LL_recvsize = v_LL_recvsize;
                model.v_LL_send = v_LL_send;

                model.v_LL_recv = v_LL_recv;
                model.v_LL_transfer = v_LL_transfer;
                // The network transfer time is the sum of transfer, send and receive, minus the
                // gateway's server cost. For example, transfer 30, send 5, recv 15 and svrcost 20
                // give 30. The result can be negative when svrcost is larger than the sum. Absent
                // keys count as 0.
                model.v_LL_nettransfer = v_LL_transfer + v_LL_send + v_LL_recv - v_LL_svrcost;

                model.v_LL_svrcost = v_LL_svrcost;
                model.v_LL_inner_imptotal = v_LL_inner_imptotal;
                model.v_LL_app2native = v_LL_app2native;

                model.v_LL_native2titan = v_LL_native2titan;
                model.v_LL_titan2mars = v_LL_titan2mars;
                model.v_LL_taskqueue = v_LL_taskqueue;
                model.v_LL_glbcost = v_LL_glbcost;
                model.v_LL_waitlink = v_LL_waitlink;
                model.v_LL_req2buf = v_LL_req2buf;
                model.v_LL_netqueue = v_LL_netqueue;
                model.v_LL_net2titan = v_LL_net2titan;
                model.v_LL_buf2resp = v_LL_buf2resp;
                model.v_LL_nativeontaskend = v_LL_nativeontaskend;

                model.v_LL_brsize = v_LL_brsize;
                model.v_LL_busize = v_LL_busize;
                model.v_LL_ersize = v_LL_ersize;
                model.v_LL_eusize = v_LL_eusize;

                model.v_LL_httpbrsize = v_LL_httpbrsize;
                model.v_LL_httpbusize = v_LL_httpbusize;

                model.v_LL_taskendcb = v_LL_taskendcb;


                // This marks the long-link half as collected. Titan and titan-to-okhttp requests
                // cannot be reported until it is set, even after requestEnd.
                model.hasCollectTimeInfoFromLongLink = true;
                model.v_exp_map = v_exp_map;

                tryReportCmtv(model);

            }

        });
    }

    /**
     * Records that the request has finished and reports it if the required long-link data has
     * already arrived. A null detail model or an empty traceId is ignored. A second call before
     * reporting replaces the stored detail model.
     */
    public void requestEnd(final String traceId, final RequestDetailModel requestDetailModel) {
        if (!getMonitorHelper().enableMonitor() || TextUtils.isEmpty(traceId) || requestDetailModel == null) {
            return;
        }
        getMonitorHelper().postTask(() -> {
            RequestTimeCostModel model = requestTimeCostModelHashMap.get(traceId);
            if (model != null) {
                model.requestDetailModel = requestDetailModel;
                model.requestDone = true;
            } else {
                model = new RequestTimeCostModel();
                model.traceId = traceId;
                model.requestDetailModel = requestDetailModel;
                model.requestDone = true;
                requestTimeCostModelHashMap.put(traceId, model);
                clearRequestTimeOutModel(traceId);
            }
            tryReportCmtv(model);
        });

    }

    /**
     * Reports a finished request at most once: the model is removed from the map before reporting,
     * so a later event for the same traceId starts a new model. Nothing is reported until
     * requestEnd has set requestDone and a RequestDetailModel. Titan-link requests, and requests
     * that tried titan and fell back to okhttp, also wait for the long-link timing in
     * recordLongLinkTimeInfo. Removal uses the traceId stored on the RequestDetailModel, not the
     * map key; if that traceId is empty, the entry stays and is left to the delayed cleanup.
     */
    private void tryReportCmtv(RequestTimeCostModel model) {
        if (model != null && model.requestDone && model.requestDetailModel != null) {
            if (model.requestDetailModel.and_quic_link) {
                if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                    requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                    reportCMTV(model);
                }

            } else if (model.requestDetailModel.and_titan_link) {
                if (model.hasCollectTimeInfoFromLongLink) {
                    if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                        requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                        reportCMTV(model);
                    }

                }
            } else if (model.requestDetailModel.and_try_titan_link && model.requestDetailModel.and_okhttp_link) {
                if (model.hasCollectTimeInfoFromLongLink) {
                    if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                        requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                        reportCMTV(model);
                    }

                }
            } else if (model.requestDetailModel.and_okhttp_link && !model.requestDetailModel.and_try_titan_link) {
                if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                    requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                    reportCMTV(model);
                }

            } else  {//others
                // Requests that match no known link combination are still reported, as soon as the
                // request ends.
                if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                    requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                    b_2.d(TAG, "specail scene,remove and ignore report:%s", model.requestDetailModel.traceId);
                    reportCMTV(model);
                }

            }
        }

    }

    /**
     * Runs once, monitorLimit after a model is first created. It removes whatever is still stored
     * under traceId at that point. If the request was already reported, remove returns null and
     * nothing is logged. An error report is sent only when the
     * "ab_clearReqeustTimeOutModel_report_marmot" flow control allows it, with true passed as its
     * second argument.
     */
    private void clearRequestTimeOutModel(final String traceId) {
        getMonitorHelper().postTaskDelay(() -> {
            if (!TextUtils.isEmpty(traceId)) {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.remove(traceId);
                if (requestTimeCostModel != null) {
                    b_2.e(TAG, "clearReqeustTimeOutModel->traceId:%s", requestTimeCostModel.traceId);
                    if (a_2.a().isFlowControl("ab_clearReqeustTimeOutModel_report_marmot", true)) {
                        Map<String, String> tags = new HashMap<>();
                        tags.put("traceId", traceId);
                        tags.put("modelMsg", requestTimeCostModel.toString());
                        getMonitorHelper().reportError(tags);
                    }

                }
            }
        }, getMonitorHelper().getTimeLimit().monitorLimit);
    }

}
