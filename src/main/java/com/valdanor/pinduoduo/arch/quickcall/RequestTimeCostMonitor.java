/*
 * Collects the timing and link details of one network request from two callbacks,
 * recordLongLinkTimeInfo and requestEnd, which may arrive in either order and are joined by trace
 * id in a map of RequestTimeCostModel entries. Both hand their work to the monitor helper's
 * postTask. After each callback, tryReportCmtv checks whether the pieces that link kind needs are
 * present; if so it removes the entry and calls reportCMTV. reportCMTV flattens everything into a
 * tag map, a string field map and a long value map and passes them to the helper's report, bad
 * case, core api and host schedule calls. A delayed task evicts any entry that never completes
 * once the monitorLimit time has passed.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import java.util.HashMap;
import java.util.Map;
import android.util.Pair;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.pent.PnetDetailModelItem;
import java.net.URI;
import com.google.gson.annotations.SerializedName;

/**
 * Tracks request timing. Covers the singleton access, the helper lookup, and the handling of
 * long-link timing data and request end events, which are then passed on for reporting.
 */
public class RequestTimeCostMonitor {

    /**
     * Four-digit link type codes with the same values as the string literals reportCMTV builds.
     * Digit 0 marks the long link, digit 1 the short link and digit 2 quic, which is how the
     * charAt checks in reportCMTV and reportHostSchedule read them. For example "1100" means a
     * long link attempt plus a short link.
     */
    private static final String LINKTYPE_QUICLINK = "0010";
    private static final String LINKTYPE_QUICLINK2SHORTLINK = "0110";
    private static final String LINKTYPE_QUICLINK2TITANLINK = "1010";
    private static final String LINKTYPE_QUICLINK2TITANLINK2SHORTLINK = "1110";
    private static final String LINKTYPE_SHORTLINK = "0100";
    private static final String LINKTYPE_TITANLINK = "1000";
    private static final String LINKTYPE_TITANLINK2SHORTLINK = "1100";
    /**
     * Numeric link type values equal to the literals 6, 7 and 1 that reportCMTV passes in its long
     * link, quic and short link api report blocks.
     */
    private static final int PMM_LONG_LINK_TYPE = 6;
    private static final String TAG = "RequestTimeCostMonitor";
    /**
     * Lazily created singleton, declared volatile so the double-checked locking in getInstance
     * publishes a fully built instance.
     */
    private static volatile RequestTimeCostMonitor sInstance;
    /**
     * Process-wide helper shared by every instance. getMonitorHelper sets it from implCls, or
     * setRequestMonitorHelper sets it directly; it stays null until one of those succeeds.
     */
    private static IRequestMonitorHelper requestMonitorHelper;
    /**
     * Pending models keyed by trace id. Whichever of recordLongLinkTimeInfo or requestEnd runs
     * first adds the entry. It is removed either by tryReportCmtv just before reporting or by the
     * delayed task from clearRequestTimeOutModel. Every access in this class happens inside a task
     * handed to postTask or postTaskDelay, so it relies on how the helper runs those tasks.
     */
    private final HashMap<String, RequestTimeCostModel> requestTimeCostModelHashMap = new HashMap<>();
    private static final int PMM_QUIC_LINK_TYPE = 7;
    private static final int PMM_SHORT_LINK_TYPE = 1;
    /**
     * Despite the names, both strings are used as key prefixes with startsWith.
     * recordLongLinkTimeInfo copies string entries whose key begins with "f_exp", and long entries
     * whose key begins with "v_exp", into the model's extra maps.
     */
    private static final String SUFFIX_FOR_EXP_FIELDS = "f_exp";
    private static final String SUFFIX_FOR_EXP_VALUES = "v_exp";

    /**
     * Returns the installed helper. While none is installed, each call tries to build one from
     * implCls. If that fails, a new fallback object is returned every time and nothing is cached,
     * so a later call can still pick up an implCls set afterwards.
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

    /**
     * Implementation class used by newInstance. Once getMonitorHelper has installed an instance,
     * changing this field has no effect, because the cached helper is no longer null.
     */
    private static Class<? extends IRequestMonitorHelper> implCls = null;

    /**
     * Takes effect only while no helper is installed; see implCls.
     */
    public static void setRequestMonitorHelperImplCls(Class<? extends IRequestMonitorHelper> requestMonitorHelperImplCls) {
        RequestTimeCostMonitor.implCls = requestMonitorHelperImplCls;
    }

    /**
     * Returns null at once when implCls is unset. Otherwise it builds the helper with the class's
     * no-argument constructor while holding a lock on RequestTimeCostMonitor.class. Any Throwable
     * from reflection or from the constructor is caught, its message is passed to b_2.c, and null
     * is returned, which makes getMonitorHelper hand out the disabled fallback.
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
     * Set to SystemClock.elapsedRealtime() when the singleton is built, and replaced only through
     * setLastTimeNetworkChange. The setter does not check that the new value is on the same clock.
     */
    public long lastTimeNetworkChange = SystemClock.elapsedRealtime();

    public void setLastTimeNetworkChange(long lastTimeNetworkChange) {
        this.lastTimeNetworkChange = lastTimeNetworkChange;
        b_2.c("RequestTimeCostMonitor", "lastTimeNetworkChange:%d", lastTimeNetworkChange);
    }

    /**
     * Although this is an instance method, it replaces the static helper that every caller and
     * getMonitorHelper see, and it takes precedence over any helper built from implCls.
     */
    public void setRequestMonitorHelper(IRequestMonitorHelper helper) {
        RequestTimeCostMonitor.requestMonitorHelper = helper;
    }

    private RequestTimeCostMonitor() {
    }

    /**
     * Double-checked locking. The unsynchronized null check skips the lock after creation, and the
     * second check inside the lock stops two threads that both saw null from building two
     * instances.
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
     * Captures the long link side of one request. All values are read from the three maps on the
     * calling thread before posting, so later changes to those maps do not reach the model. A
     * missing map or key becomes "" for most strings, "0" for flags and cache states, and 0 for
     * longs. The posted task fills the model and calls tryReportCmtv, which reports only after
     * requestEnd has also supplied the request detail.
     */
    public void recordLongLinkTimeInfo(final String traceId, long linkType, Map<String, String> longLinkInfoMap, Map<String, String> requestDetailInfo, Map<String, Long> timeInfoMap) {
        // Nothing is recorded when the helper disables monitoring or the trace id is null or
        // empty, because the id is the map key that joins this call with requestEnd.
        if (!getMonitorHelper().enableMonitor() || TextUtils.isEmpty(traceId)) {
            return;
        }

        // Strings come from two sources. The long link map supplies the report code, foreground,
        // host, VIP, network, ipv6 and wait flag; the detail map supplies all the rest.
        String t_report_code = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_report_code") != null ? longLinkInfoMap.get("t_report_code") : "";
        String tf_LL_url = requestDetailInfo == null ? "" : requestDetailInfo.get("t_url") != null ? requestDetailInfo.get("t_url") : "";
        String f_LL_error = requestDetailInfo == null ? "" : requestDetailInfo.get("t_error") != null ? requestDetailInfo.get("t_error") : "";
        String f_LL_foreground = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_foreground") != null ? longLinkInfoMap.get("t_foreground") : "";
        String f_LL_startground = requestDetailInfo == null ? "" : requestDetailInfo.get("start_ground") != null ? requestDetailInfo.get("start_ground") : "";
        String f_LL_endground = requestDetailInfo == null ? "" : requestDetailInfo.get("end_ground") != null ? requestDetailInfo.get("end_ground") : "";
        String f_LL_host = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_link_host") != null ? longLinkInfoMap.get("t_link_host") : "";
        String f_LL_vip = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_vip") != null ? longLinkInfoMap.get("t_vip") : "";
        // The ip type defaults to "0" here, unlike the "" that the RequestTimeCostModel
        // constructor sets, so a model filled by this method reports "0" when the key is absent.
        String f_LL_iptype = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_iptype") != null ? requestDetailInfo.get("t_iptype") : "0";
        String f_LL_net = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_network") != null ? longLinkInfoMap.get("t_network") : "";
        String f_LL_startnet = requestDetailInfo == null ? "" : requestDetailInfo.get("start_net") != null ? requestDetailInfo.get("start_net") : "";
        // The end network is the same t_network value as f_LL_net, not a separate key.
        String f_LL_endnet = f_LL_net;
        String f_LL_ipv6 = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_ipv6") != null ? longLinkInfoMap.get("t_ipv6") : "";
        String f_LL_waitlink = longLinkInfoMap == null ? "" : longLinkInfoMap.get("t_iswait") != null ? longLinkInfoMap.get("t_iswait") : "";
        String f_LL_ismultiset = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_multiset_flag") != null ? requestDetailInfo.get("t_multiset_flag") : "0";
        String f_LL_multisetlink = requestDetailInfo == null ? "0" : requestDetailInfo.get("t_multiset_state") != null ? requestDetailInfo.get("t_multiset_state") : "0";
        // Joins the multiset flag and state with a comma. For example, flag "1" and state "0" give
        // "1,0"; with no detail map both default and the result is "0,0".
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

        // A missing map or key yields 0. The ternary mixes Long and int, so a value that is
        // present is unboxed to a plain long.
        long v_LL_sendsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_sendsize") != null ? timeInfoMap.get("tv_sendsize") : 0;
        long v_LL_recvsize = timeInfoMap == null ? 0 : timeInfoMap.get("tv_recvsize") != null ? timeInfoMap.get("tv_recvsize") : 0;
        // The gateway cost read here is later subtracted when computing v_LL_nettransfer, and it
        // is also reported as v_LL_svrcost.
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

        // These four gap values are copied to the model and reported under the same v_LL_ names.
        long v_LL_lastsend_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_lastsend_gap") != null ? timeInfoMap.get("tv_lastsend_gap") : 0;
        long v_LL_lastrecv_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_lastrecv_gap") != null ? timeInfoMap.get("tv_lastrecv_gap") : 0;
        long v_LL_switchground_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_switchground_gap") != null ? timeInfoMap.get("tv_switchground_gap") : 0;
        long v_LL_procstart_gap = timeInfoMap == null ? 0 : timeInfoMap.get("tv_procstart_gap") != null ? timeInfoMap.get("tv_procstart_gap") : 0;

        // The transfer time feeds the derived network transfer below, together with the send and
        // receive times.
        long v_LL_transfer = timeInfoMap == null ? 0 : timeInfoMap.get("tv_transfer") != null ? timeInfoMap.get("tv_transfer") : 0;
        long v_LL_taskendcb = timeInfoMap == null ? 0 : timeInfoMap.get("tv_taskendcb_cost") != null ? timeInfoMap.get("tv_taskendcb_cost") : 0;

        // Copies only string entries whose key starts with "f_exp", keeping the full key:
        // "f_exp_a" is kept, "t_url" is not. Null entries and null keys are skipped, and values
        // are copied as they are, null included.
        Map<String, String> f_exp_map = new HashMap<>();
        if (requestDetailInfo != null && !requestDetailInfo.isEmpty()) {
            for (Map.Entry<String, String> entry : requestDetailInfo.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getKey().startsWith(SUFFIX_FOR_EXP_FIELDS)) {
                    continue;
                }
                f_exp_map.put(entry.getKey(), entry.getValue());
            }
        }

        // Applies the same filter to long entries with the "v_exp" prefix. reportCMTV later merges
        // this map into the long data it reports.
        Map<String, Long> v_exp_map = new HashMap<>();
        if (timeInfoMap != null && !timeInfoMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : timeInfoMap.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getKey().startsWith(SUFFIX_FOR_EXP_VALUES)) {
                    continue;
                }
                v_exp_map.put(entry.getKey(), entry.getValue());
            }
        }


        // The shared map is touched only inside the posted task. The lambda reads only the
        // effectively final locals captured above, so the caller's maps are not read again.
        getMonitorHelper().postTask(() -> {
            RequestTimeCostModel model = requestTimeCostModelHashMap.get(traceId);
            // The first arrival for this trace id creates the model and starts its eviction timer.
            // If requestEnd arrived first, the existing model is reused and only the long link
            // fields are overwritten.
            if (model == null) {
                model = new RequestTimeCostModel();
                model.traceId = traceId;
                requestTimeCostModelHashMap.put(traceId, model);
                clearRequestTimeOutModel(traceId);
            }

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
                // Network transfer time is the transfer, send and receive times minus the gateway
                // cost; for example 40 + 10 + 30 - 50 gives 30. The result is negative when the
                // gateway cost exceeds that sum.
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


                // Marks the long link data as present. tryReportCmtv requires this flag before
                // reporting titan-link requests and okhttp requests that tried titan.
                model.hasCollectTimeInfoFromLongLink = true;
                model.v_exp_map = v_exp_map;

                // Runs after every field is set, so a report triggered here already sees the
                // complete long link data.
                tryReportCmtv(model);

            }

        });
    }

    /**
     * Attaches the finished request's detail model, marks the request done, then tries to report.
     * The call is ignored when monitoring is disabled, the trace id is null or empty, or the
     * detail model is null. A second call for a trace id that was already reported and removed
     * creates a new entry and may report again.
     */
    public void requestEnd(final String traceId, final RequestDetailModel requestDetailModel) {
        if (!getMonitorHelper().enableMonitor() || TextUtils.isEmpty(traceId) || requestDetailModel == null) {
            return;
        }
        getMonitorHelper().postTask(() -> {
            RequestTimeCostModel model = requestTimeCostModelHashMap.get(traceId);
            // If the long link data came first, the existing model keeps it and gains the detail
            // model. Otherwise a new model is created, stored and given its eviction timer, just
            // as recordLongLinkTimeInfo does.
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
     * Reports a model only after requestEnd has run. The branches are tested in order, so a
     * quic-link request reports at once even if titan flags are also set. Titan-link requests, and
     * okhttp requests that also tried titan, wait until recordLongLinkTimeInfo has set
     * hasCollectTimeInfoFromLongLink. The okhttp-only case and the remaining case report at once.
     */
    private void tryReportCmtv(RequestTimeCostModel model) {
        if (model != null && model.requestDone && model.requestDetailModel != null) {
            if (model.requestDetailModel.and_quic_link) {
                if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                    // The entry is removed before reportCMTV, so a later eviction task finds
                    // nothing and sends no error. Removal uses the detail model's trace id. When
                    // that id is null or empty, nothing is removed or reported, and the entry
                    // waits for the timeout.
                    requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                    reportCMTV(model);
                }

            } else if (model.requestDetailModel.and_titan_link) {
                // If the long link data never arrives, this model stays in the map until the
                // delayed task from clearRequestTimeOutModel removes it and sends an error report
                // instead.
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
                // Reached only when the quic, titan and okhttp flags are all false. The entry is
                // still removed and reported, and reportCMTV then gives it link type "0000".
                if (!TextUtils.isEmpty(model.requestDetailModel.traceId)) {
                    requestTimeCostModelHashMap.remove(model.requestDetailModel.traceId);
                    b_2.d(TAG, "specail scene,remove and ignore report:%s", model.requestDetailModel.traceId);
                    reportCMTV(model);
                }

            }
        }

    }

    /**
     * Schedules eviction of this trace id's entry after the helper's monitorLimit. If the entry is
     * still there when the task runs, it was never reported. Its id and toString text then go to
     * reportError when the flow check passes (default true). The task removes whatever entry holds
     * the id at that moment, so an entry re-created for the same id after an earlier report can be
     * removed before its own timer fires.
     */
    private void clearRequestTimeOutModel(final String traceId) {
        getMonitorHelper().postTaskDelay(() -> {
            if (!TextUtils.isEmpty(traceId)) {
                RequestTimeCostModel requestTimeCostModel = requestTimeCostModelHashMap.remove(traceId);
                if (requestTimeCostModel != null) {
                    b_2.e(TAG, "clearReqeustTimeOutModel->traceId:%s", requestTimeCostModel.traceId);
                    if (AbTest.instance().isFlowControl("ab_clearReqeustTimeOutModel_report_marmot", true)) {
                        Map<String, String> tags = new HashMap<>();
                        tags.put("traceId", traceId);
                        tags.put("modelMsg", requestTimeCostModel.toString());
                        getMonitorHelper().reportError(tags);
                    }

                }
            }
        }, getMonitorHelper().getTimeLimit().monitorLimit);
    }


    /**
     * Builds the timing and link details of one request and reports them.
     */
    private void reportCMTV(RequestTimeCostModel reportModel) {
        // Monitoring is checked again at report time, separately from the check made when the data
        // arrived.
        if (!getMonitorHelper().enableMonitor()) {
            return;
        }
        if (reportModel == null || reportModel.requestDetailModel == null) {
            return;
        }
        RequestDetailModel requestDetailModel = reportModel.requestDetailModel;
        // Requests whose detail model turns off reporting for this api are dropped here, after
        // tryReportCmtv has already removed their model from the map.
        if (!requestDetailModel.enable_report_this_api) {
            b_2.c("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV", requestDetailModel.traceId);
            return;
        }
        HashMap<String, String> tagHashMap = new HashMap<>();
        HashMap<String, String> dataHashMap = new HashMap<>();
        HashMap<String, Long> longDataHashMap = new HashMap<>();
        // An empty org name is reported as "-".
        String chiruOrgansition = TextUtils.isEmpty(requestDetailModel.chiruOrg) ? "-" : requestDetailModel.chiruOrg;
        // The custom timeout stays "-" unless the model has a trace id and the timeout for the
        // request kind is positive: qc_custom_timeout for quic-call requests, hc_custom_timeout
        // otherwise. For example, isQcRequest with qc_custom_timeout 3000 gives "3000".
        String f_custom_timeout = "-";
        if (!TextUtils.isEmpty(reportModel.traceId)) {
            if (!requestDetailModel.isQcRequest) {
                if (requestDetailModel.hc_custom_timeout > 0) {
                    f_custom_timeout = String.valueOf(requestDetailModel.hc_custom_timeout);
                }
            } else if (requestDetailModel.qc_custom_timeout > 0) {
                f_custom_timeout = String.valueOf(requestDetailModel.qc_custom_timeout);
            }
        }
        // requests retried for auth verification are marked as invalid samples
        int isNetworkCostLegal = !requestDetailModel.verify_auth_retry ? 1 : 0;
        RequestDetailModel.RetryDetailModel curRetryDetailModel = requestDetailModel.getCurrentRetryDetailModel();
        // The current retry record and this pnet item are the two possible sources of short link
        // details below. The retry record takes precedence when both exist.
        PnetDetailModelItem pnetItem = requestDetailModel.pnetDetailModel != null
                ? requestDetailModel.pnetDetailModel.a() : null;
        // These assignments write into the shared detail model, so later readers, including its
        // text in and_modelDetail, see the new values. With the okhttp backup, the end ground and
        // end network come from the state at report time and the start values are left unchanged.
        // Otherwise, when a pnet item exists, all four values come from the item.
        if (requestDetailModel.use_okhttp_backup) {
            requestDetailModel.tf_SL_endground = getMonitorHelper().isForeground() ? "1" : "0";
            requestDetailModel.tf_SL_endnet = getStatisticsNetTypeStr();
        } else if (pnetItem != null) {
            requestDetailModel.tf_SL_endground = pnetItem.endForeground ? "1" : "0";
            requestDetailModel.tf_SL_endnet = getStatisticsNetTypeStrFromPnet(pnetItem.endNettype);
            requestDetailModel.tf_SL_startground = pnetItem.startForeground ? "1" : "0";
            requestDetailModel.tf_SL_startnet = getStatisticsNetTypeStrFromPnet(pnetItem.startNettype);
        }

        // Each gap or cost below is computed only when both of its timestamps are positive, and
        // stays 0 otherwise. A missing stage therefore reports 0 instead of a difference against
        // an unset zero. For example, prehandle start 1000 and handleresp end 1450 give
        // v_totalcost 450.
        long hcCallbackGap = 0;
        if (requestDetailModel.handleresp_real_hc_callback_ts > 0 && requestDetailModel.handleresp_before_hc_callback_ts > 0) {
            hcCallbackGap = requestDetailModel.handleresp_real_hc_callback_ts - requestDetailModel.handleresp_before_hc_callback_ts;
        }
        long qcCallbackGap = 0;
        if (requestDetailModel.handleresp_real_qc_callback_ts > 0 && requestDetailModel.handleresp_before_qc_callback_ts > 0) {
            qcCallbackGap = requestDetailModel.handleresp_real_qc_callback_ts - requestDetailModel.handleresp_before_qc_callback_ts;
        }
        long pnetCallbackGap = 0;
        if (requestDetailModel.v_PN_callback_ts > 0 && requestDetailModel.v_PN_native_end_ts > 0) {
            pnetCallbackGap = requestDetailModel.v_PN_callback_ts - requestDetailModel.v_PN_native_end_ts;
        }
        long prehandleExecuteGap = 0;
        if (requestDetailModel.prehandle_api_start_ts > 0 && requestDetailModel.prehandle_real_execute_ts > 0) {
            prehandleExecuteGap = requestDetailModel.prehandle_real_execute_ts - requestDetailModel.prehandle_api_start_ts;
        }
        // The callback gap reported as v_handleresp_callback_gap follows the request kind: the qc
        // gap for quic-call requests, the hc gap otherwise.
        long handlerespCallbackGap = requestDetailModel.isQcRequest ? qcCallbackGap : hcCallbackGap;
        long totalCost = 0;
        if (requestDetailModel.prehandle_api_start_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
            totalCost = requestDetailModel.handleresp_api_end_ts - requestDetailModel.prehandle_api_start_ts;
        }
        long prehandleCost = 0;
        if (requestDetailModel.prehandle_api_start_ts > 0 && requestDetailModel.QC_start_ts > 0) {
            prehandleCost = requestDetailModel.QC_start_ts - requestDetailModel.prehandle_api_start_ts;
        }
        long qcTotalCost = 0;
        if (requestDetailModel.QC_start_ts > 0 && requestDetailModel.QC_end_ts > 0) {
            qcTotalCost = requestDetailModel.QC_end_ts - requestDetailModel.QC_start_ts;
        }
        long qcPrecheck = 0;
        if (requestDetailModel.QC_start_ts > 0 && requestDetailModel.QC_precheck_end_ts > 0) {
            qcPrecheck = requestDetailModel.QC_precheck_end_ts - requestDetailModel.QC_start_ts;
        }
        long qcImpTotal = 0;
        if (requestDetailModel.QC_send_ts > 0 && requestDetailModel.QC_resp_ts > 0) {
            qcImpTotal = requestDetailModel.QC_resp_ts - requestDetailModel.QC_send_ts;
        }
        long qcCheckResult = 0;
        if (requestDetailModel.QC_end_ts > 0 && requestDetailModel.QC_resp_ts > 0) {
            qcCheckResult = requestDetailModel.QC_end_ts - requestDetailModel.QC_resp_ts;
        }
        // The long link total is also stored on the model, because reportHostSchedule and the
        // later v_LL_totalcost entry read it from there. recordLongLinkTimeInfo never sets it, so
        // it stays 0 when either timestamp is missing.
        long llTotalCost = 0;
        if (requestDetailModel.LL_start_ts > 0 && requestDetailModel.LL_end_ts > 0) {
            reportModel.v_LL_totalcost = requestDetailModel.LL_end_ts - requestDetailModel.LL_start_ts;
            llTotalCost = reportModel.v_LL_totalcost;
        }
        long llPrecheck = 0;
        if (requestDetailModel.LL_start_ts > 0 && requestDetailModel.LL_precheck_end_ts > 0) {
            llPrecheck = requestDetailModel.LL_precheck_end_ts - requestDetailModel.LL_start_ts;
        }
        long llImpTotal = 0;
        if (requestDetailModel.LL_send_ts > 0 && requestDetailModel.LL_resp_ts > 0) {
            llImpTotal = requestDetailModel.LL_resp_ts - requestDetailModel.LL_send_ts;
        }
        long llOnTaskEnd = 0;
        if (requestDetailModel.LL_callback_ts > 0 && requestDetailModel.LL_resp_ts > 0) {
            llOnTaskEnd = requestDetailModel.LL_callback_ts - requestDetailModel.LL_resp_ts;
        }
        long llCheckResult = 0;
        if (requestDetailModel.LL_callback_ts > 0 && requestDetailModel.LL_end_ts > 0) {
            llCheckResult = requestDetailModel.LL_end_ts - requestDetailModel.LL_callback_ts;
        }
        long slTotalCost = 0;
        if (requestDetailModel.SL_start_ts > 0 && requestDetailModel.SL_end_ts > 0) {
            slTotalCost = requestDetailModel.SL_end_ts - requestDetailModel.SL_start_ts;
        }
        long slPrecheck = 0;
        if (requestDetailModel.SL_start_ts > 0 && requestDetailModel.SL_imptotal_start_ts > 0) {
            slPrecheck = requestDetailModel.SL_imptotal_start_ts - requestDetailModel.SL_start_ts;
        }
        // Hand-over gaps between stages: from the quic attempt's end to the long link start, and
        // from the long link end to the short link start. For example, QC_end_ts 2000 and
        // LL_start_ts 2030 give 30; overlapping stages give a negative value.
        long qcToLlGap = 0;
        if (requestDetailModel.LL_start_ts > 0 && requestDetailModel.QC_end_ts > 0) {
            qcToLlGap = requestDetailModel.LL_start_ts - requestDetailModel.QC_end_ts;
        }
        long llToSlGap = 0;
        if (requestDetailModel.LL_end_ts > 0 && requestDetailModel.SL_start_ts > 0) {
            llToSlGap = requestDetailModel.SL_start_ts - requestDetailModel.LL_end_ts;
        }

        // short link costs, taken from the okhttp retry record or from the pnet item
        int slErrorCode = 0;
        long SL_DNS_COST = 0;
        long SL_TCP_COST = 0;
        long SL_TRANSFER_COST = 0;
        long SL_HANDLESHAKE_COST = 0;
        long SL_RECV_COST = 0;
        long SL_SEND_COST = 0;
        long SL_NETWORK_COST = 0;
        // From the retry record, the error code is the okhttp status when nonzero, else the
        // business code. Send cost is header time plus body time. TCP cost excludes the TLS
        // handshake: connect from 100 to 180 with secure connect from 120 to 170 gives handshake
        // 50 and TCP 30. A positive connect_fail_ts takes the place of the connect end in that
        // sum. SL_NETWORK_COST is not set here; the okhttp branch below fills it from the retry
        // record.
        if (curRetryDetailModel != null) {
            slErrorCode = curRetryDetailModel.and_SL_okhttp_statuscode != 0
                    ? curRetryDetailModel.and_SL_okhttp_statuscode : curRetryDetailModel.and_SL_bizCode;
            if (curRetryDetailModel.dns_end_time > 0 && curRetryDetailModel.dns_start_time > 0) {
                SL_DNS_COST = curRetryDetailModel.dns_end_time - curRetryDetailModel.dns_start_time;
            }
            long bodySendCost = 0;
            if (curRetryDetailModel.request_body_end_ts > 0 && curRetryDetailModel.request_body_start_ts > 0) {
                bodySendCost = curRetryDetailModel.request_body_end_ts - curRetryDetailModel.request_body_start_ts;
            }
            long headersSendCost = 0;
            if (curRetryDetailModel.request_headers_end_ts > 0 && curRetryDetailModel.request_headers_start_ts > 0) {
                headersSendCost = curRetryDetailModel.request_headers_end_ts - curRetryDetailModel.request_headers_start_ts;
            }
            SL_SEND_COST = headersSendCost + bodySendCost;
            if (curRetryDetailModel.response_body_end_ts > 0 && curRetryDetailModel.response_body_start_ts > 0) {
                SL_RECV_COST = curRetryDetailModel.response_body_end_ts - curRetryDetailModel.response_body_start_ts;
            }
            if (curRetryDetailModel.response_headers_end_ts > 0 && curRetryDetailModel.response_headers_start_ts > 0) {
                SL_TRANSFER_COST = curRetryDetailModel.response_headers_end_ts - curRetryDetailModel.response_headers_start_ts;
            }
            if (curRetryDetailModel.secure_connect_end_ts > 0 && curRetryDetailModel.secure_connect_start_ts > 0) {
                SL_HANDLESHAKE_COST = curRetryDetailModel.secure_connect_end_ts - curRetryDetailModel.secure_connect_start_ts;
            }
            if (curRetryDetailModel.connect_end_Ts > 0 && curRetryDetailModel.connect_start_ts > 0) {
                SL_TCP_COST = curRetryDetailModel.connect_end_Ts - curRetryDetailModel.connect_start_ts - SL_HANDLESHAKE_COST;
            }
            if (curRetryDetailModel.connect_fail_ts > 0 && curRetryDetailModel.connect_start_ts > 0) {
                SL_TCP_COST = curRetryDetailModel.connect_fail_ts - curRetryDetailModel.connect_start_ts - SL_HANDLESHAKE_COST;
            }
        } else if (pnetItem != null) {
            slErrorCode = pnetItem.err;
            SL_DNS_COST = pnetItem.dnsCost;
            SL_SEND_COST = pnetItem.sendCost;
            SL_RECV_COST = pnetItem.recvBodyCost;
            SL_TRANSFER_COST = pnetItem.transferCost;
            SL_NETWORK_COST = pnetItem.connTotal;
            SL_HANDLESHAKE_COST = pnetItem.tlsCost;
            SL_TCP_COST = pnetItem.tcpCost;
        }

        // Quic network cost is send time plus transfer time plus received-data time, minus the
        // server cost. reportHostSchedule uses the same formula for its quic values.
        long qcNetworkCost = requestDetailModel.v_QC_c_send + requestDetailModel.v_QC_c_transfer
                + requestDetailModel.v_QC_c_recv_data - requestDetailModel.v_QC_svrcost;
        // Foreground is "1" only when the quic attempt both started and ended in the foreground.
        String qcForeground = TextUtils.equals("1", requestDetailModel.f_QC_startground)
                && TextUtils.equals("1", requestDetailModel.f_QC_endground) ? "1" : "0";

        // t_linktype digits: long link, short link, quic, unused
        String linkType = "";
        // These are the defaults reported when a branch below leaves a value unset: empty strings,
        // "0" for the ip type and flags, "1" for validIptype, and 0 for costs and sizes.
        String linkTypeError = "";
        String retScheme = "";
        String retHost = "";
        String retPath = "";
        String t_foreground = "";
        String t_net = "";
        String t_iptype = "0";
        String f_url = "";
        String f_vip = "";
        String f_ismultiset = "";
        String f_cachestate_gslb = "";
        String f_cachestate_httpdns = "";
        String validIptype = "1";
        String linkReuse = "0";
        String reuseTls = "0";
        String isChunked = "0";
        String isUseProxy = "0";
        String slMethod = "";
        String slCname = "";
        String httpVersion = "";
        String proxyType = "";
        String proxyHost = "";
        long impTotal = 0;
        long handleResp = 0;
        long slImpTotal = 0;
        long slNetTransfer = 0;
        long slCheckResult = 0;
        long slPort = 0;
        long slProxyPort = 0;
        long pnetNativeTotalCost = 0;
        long svrCost = 0;
        long networkCost = 0;
        long sendSize = 0;
        long recvSize = 0;

        // Exactly one branch fills the link fields, tested in this order: quic; then okhttp,
        // unless titan was both tried and used; then titan; else "0000".
        if (requestDetailModel.and_quic_link) {
            linkType = "0010";
            // A resp_code of -1 uses the quic exception code. Codes above 50000 are negated, so
            // 50123 becomes "-50123". All other codes are used as they are.
            if (requestDetailModel.resp_code == -1) {
                linkTypeError = "" + requestDetailModel.and_quic_exception_code;
            } else if (requestDetailModel.resp_code > 50000) {
                linkTypeError = "" + requestDetailModel.resp_code * -1;
            } else {
                linkTypeError = "" + requestDetailModel.resp_code;
            }
            // For quic, imptotal is the whole quic-call span, and handleresp runs from its end to
            // the api end.
            if (requestDetailModel.QC_start_ts > 0 && requestDetailModel.QC_end_ts > 0) {
                impTotal = requestDetailModel.QC_end_ts - requestDetailModel.QC_start_ts;
            }
            if (requestDetailModel.QC_end_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
                handleResp = requestDetailModel.handleresp_api_end_ts - requestDetailModel.QC_end_ts;
            }
            t_net = requestDetailModel.f_QC_endnet;
            svrCost = requestDetailModel.v_QC_svrcost;
            t_iptype = requestDetailModel.t_QC_c_iptype;
            f_cachestate_gslb = requestDetailModel.f_QC_c_cachestate_gslb;
            f_cachestate_httpdns = requestDetailModel.f_QC_c_cachestate_httpdns;
            f_ismultiset = requestDetailModel.f_QC_ismultiset;
            sendSize = requestDetailModel.v_QC_sendsize;
            recvSize = requestDetailModel.v_QC_recvsize;
            f_vip = requestDetailModel.f_QC_c_vip;
            // If the URL fails to parse, scheme, host and path stay empty and f_url is reported as
            // "". The exception message and trace id are passed to b_2.e.
            try {
                if (!TextUtils.isEmpty(requestDetailModel.and_quic_url)) {
                    URI uri = new URI(requestDetailModel.and_quic_url);
                    retScheme = uri.getScheme();
                    retHost = uri.getHost();
                    retPath = uri.getPath();
                    f_url = requestDetailModel.and_quic_url;
                } else {
                    b_2.e("RequestTimeCostMonitor", "reportCMTV:quic traceId:%s t_url is null", requestDetailModel.traceId);
                    f_url = "";
                }
            } catch (Throwable throwable) {
                b_2.e("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", requestDetailModel.traceId, throwable.getMessage());
                f_url = "";
            }
            t_foreground = qcForeground;
            networkCost = qcNetworkCost;
            // the quic link reports no short link costs except the transfer cost
            SL_DNS_COST = 0;
            SL_TCP_COST = 0;
            SL_HANDLESHAKE_COST = 0;
            SL_SEND_COST = 0;
            SL_RECV_COST = 0;
        } else if (requestDetailModel.and_okhttp_link
                && !(requestDetailModel.and_try_titan_link && requestDetailModel.and_titan_link)) {
            // This branch covers okhttp requests unless titan was both tried and used, which falls
            // to the titan branch. The first digit shows whether titan was tried and the third
            // whether quic was tried; for example, try_titan with tryquic gives "1110".
            if (requestDetailModel.and_try_titan_link) {
                linkType = requestDetailModel.and_quic_tryquic ? "1110" : "1100";
            } else {
                linkType = requestDetailModel.and_quic_tryquic ? "0110" : "0100";
            }
            // When resp_code is -1, the short link error comes from the retry record (okhttp
            // status, else business code). Without a retry record it comes from the pnet item, and
            // without either it is empty.
            if (requestDetailModel.resp_code == -1) {
                if (curRetryDetailModel != null) {
                    linkTypeError = "" + (curRetryDetailModel.and_SL_okhttp_statuscode != 0
                            ? curRetryDetailModel.and_SL_okhttp_statuscode : curRetryDetailModel.and_SL_bizCode);
                } else if (pnetItem != null) {
                    linkTypeError = "" + pnetItem.err;
                } else {
                    linkTypeError = "";
                }
            } else if (requestDetailModel.resp_code > 50000) {
                linkTypeError = "" + requestDetailModel.resp_code * -1;
            } else {
                linkTypeError = "" + requestDetailModel.resp_code;
            }
            // Here imptotal runs from the quic-call start to the short link end, and handleresp
            // from the short link end to the api end.
            if (requestDetailModel.QC_start_ts > 0 && requestDetailModel.SL_end_ts > 0) {
                impTotal = requestDetailModel.SL_end_ts - requestDetailModel.QC_start_ts;
            }
            if (requestDetailModel.SL_end_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
                handleResp = requestDetailModel.handleresp_api_end_ts - requestDetailModel.SL_end_ts;
            }
            // The multiset and cache states come from the detail model's short link fields,
            // whichever source supplies the rest.
            f_ismultiset = requestDetailModel.f_SL_ismultiset;
            f_cachestate_gslb = requestDetailModel.f_SL_cachestate_gslb;
            f_cachestate_httpdns = requestDetailModel.f_SL_cachestate_httpdns;
            if (curRetryDetailModel != null) {
                f_vip = curRetryDetailModel.tf_SL_vip;
                svrCost = curRetryDetailModel.v_SL_svrcost;
                sendSize = curRetryDetailModel.v_SL_sendsize;
                recvSize = curRetryDetailModel.v_SL_recvsize;
                t_net = requestDetailModel.tf_SL_endnet;
                t_foreground = TextUtils.equals("1", requestDetailModel.tf_SL_startground)
                        && TextUtils.equals("1", requestDetailModel.tf_SL_endground) ? "1" : "0";
                t_iptype = processSLIpType(curRetryDetailModel.tf_SL_iptype);
                // validIptype is "0" only when both unique ids are present and differ. linkReuse
                // is "0" only when validIptype is not "0" and the lookup id is present. So
                // matching ids give validIptype "1" and linkReuse "0", while a missing lookup id
                // gives linkReuse "1".
                if (!TextUtils.isEmpty(curRetryDetailModel.af_SL_iptype_uniqueId)
                        && !TextUtils.isEmpty(curRetryDetailModel.af_SL_lookup_iptype_uniqueId)) {
                    validIptype = TextUtils.equals(curRetryDetailModel.af_SL_iptype_uniqueId,
                            curRetryDetailModel.af_SL_lookup_iptype_uniqueId) ? "1" : "0";
                }
                if (!TextUtils.equals(validIptype, "0")
                        && !TextUtils.isEmpty(curRetryDetailModel.af_SL_lookup_iptype_uniqueId)) {
                    linkReuse = "0";
                } else {
                    linkReuse = "1";
                }
                // slImpTotal runs from the short link imptotal start to the current retry's
                // response time. SL_NETWORK_COST is the current retry's send-to-response time.
                if (curRetryDetailModel.SL_resp_ts > 0 && requestDetailModel.SL_imptotal_start_ts > 0) {
                    slImpTotal = curRetryDetailModel.SL_resp_ts - requestDetailModel.SL_imptotal_start_ts;
                }
                if (curRetryDetailModel.SL_send_ts > 0 && curRetryDetailModel.SL_resp_ts > 0) {
                    SL_NETWORK_COST = curRetryDetailModel.SL_resp_ts - curRetryDetailModel.SL_send_ts;
                }
                if (requestDetailModel.SL_end_ts > 0 && curRetryDetailModel.SL_resp_ts > 0) {
                    slCheckResult = requestDetailModel.SL_end_ts - curRetryDetailModel.SL_resp_ts;
                }
                // Net transfer is the network cost minus DNS, TLS, TCP and server time; for
                // example 300 - 20 - 50 - 30 - 120 gives 80. The same number is reported as
                // v_networkcost.
                slNetTransfer = SL_NETWORK_COST - SL_DNS_COST - SL_HANDLESHAKE_COST - SL_TCP_COST - svrCost;
                networkCost = slNetTransfer;
                try {
                    if (!TextUtils.isEmpty(curRetryDetailModel.and_SL_url)) {
                        URI uri = new URI(curRetryDetailModel.and_SL_url);
                        retScheme = uri.getScheme();
                        retHost = uri.getHost();
                        retPath = uri.getPath();
                        f_url = curRetryDetailModel.and_SL_url;
                    } else {
                        b_2.e("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", requestDetailModel.traceId);
                        f_url = "";
                    }
                } catch (Throwable throwable) {
                    b_2.e("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", requestDetailModel.traceId, throwable.getMessage());
                    f_url = "";
                }
            } else if (pnetItem != null) {
                f_vip = pnetItem.ip;
                svrCost = requestDetailModel.v_PN_svrcost;
                pnetNativeTotalCost = requestDetailModel.v_PN_native_total_cost;
                sendSize = pnetItem.sendSize;
                recvSize = pnetItem.recvSize;
                t_net = requestDetailModel.tf_SL_endnet;
                t_foreground = TextUtils.equals("1", requestDetailModel.tf_SL_startground)
                        && TextUtils.equals("1", requestDetailModel.tf_SL_endground) ? "1" : "0";
                t_iptype = processPnetdnsType(pnetItem.dnsType);
                linkReuse = pnetItem.isReuseConn ? "1" : "0";
                reuseTls = pnetItem.isReuseTls ? "1" : "0";
                if (requestDetailModel.v_PN_resp_ts > 0 && requestDetailModel.SL_imptotal_start_ts > 0) {
                    slImpTotal = requestDetailModel.v_PN_resp_ts - requestDetailModel.SL_imptotal_start_ts;
                }
                if (requestDetailModel.SL_end_ts > 0 && requestDetailModel.v_PN_resp_ts > 0) {
                    slCheckResult = requestDetailModel.SL_end_ts - requestDetailModel.v_PN_resp_ts;
                }
                // SL_NETWORK_COST here is the item's connTotal set earlier, so the same
                // subtraction as on the retry path applies.
                slNetTransfer = SL_NETWORK_COST - SL_DNS_COST - SL_HANDLESHAKE_COST - SL_TCP_COST - svrCost;
                networkCost = slNetTransfer;
                try {
                    if (!TextUtils.isEmpty(pnetItem.url)) {
                        URI uri = new URI(pnetItem.url);
                        retScheme = uri.getScheme();
                        retHost = uri.getHost();
                        retPath = uri.getPath();
                        slMethod = pnetItem.method;
                        slCname = pnetItem.cname;
                        slPort = pnetItem.port;
                        isChunked = pnetItem.isChunked ? "1" : "0";
                        httpVersion = pnetItem.httpVersion;
                        isUseProxy = pnetItem.isUseProxy ? "1" : "0";
                        proxyType = pnetItem.proxyType;
                        proxyHost = pnetItem.proxyHost;
                        slProxyPort = pnetItem.proxyPort;
                        f_url = pnetItem.url;
                    } else {
                        b_2.e("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", requestDetailModel.traceId);
                        f_url = "";
                    }
                } catch (Throwable throwable) {
                    b_2.e("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", requestDetailModel.traceId, throwable.getMessage());
                    f_url = "";
                }
            }
        } else if (requestDetailModel.and_titan_link) {
            // Titan branch: costs, sizes, foreground, network and ip type come from the long link
            // fields written by recordLongLinkTimeInfo. A resp_code of -1 reports that call's
            // t_report_code.
            linkType = requestDetailModel.and_quic_tryquic ? "1010" : "1000";
            if (requestDetailModel.resp_code == -1) {
                linkTypeError = "" + reportModel.t_report_code;
            } else if (requestDetailModel.resp_code > 50000) {
                linkTypeError = "" + requestDetailModel.resp_code * -1;
            } else {
                linkTypeError = "" + requestDetailModel.resp_code;
            }
            f_vip = reportModel.f_LL_vip;
            svrCost = reportModel.v_LL_svrcost;
            networkCost = reportModel.v_LL_nettransfer;
            sendSize = reportModel.v_LL_sendsize;
            recvSize = reportModel.v_LL_recvsize;
            t_foreground = reportModel.f_LL_foreground;
            t_net = reportModel.f_LL_net;
            t_iptype = reportModel.f_LL_iptype;
            try {
                if (!TextUtils.isEmpty(requestDetailModel.and_LL_url)) {
                    URI uri = new URI(requestDetailModel.and_LL_url);
                    retScheme = uri.getScheme();
                    // The host comes from the long link's api host field, not from the parsed URL.
                    retHost = reportModel.f_LL_apihost;
                    retPath = uri.getPath();
                    f_url = requestDetailModel.and_LL_url;
                } else {
                    b_2.e("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s t_url is null", requestDetailModel.traceId);
                    f_url = "";
                }
            } catch (Throwable throwable) {
                b_2.e("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s throwable:%s", requestDetailModel.traceId, throwable.getMessage());
                f_url = "";
            }
            // imptotal and handleresp are measured against the long link end, with imptotal
            // starting from the quic-call start.
            if (requestDetailModel.LL_end_ts > 0 && requestDetailModel.QC_start_ts > 0) {
                impTotal = requestDetailModel.LL_end_ts - requestDetailModel.QC_start_ts;
            }
            if (requestDetailModel.LL_end_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
                handleResp = requestDetailModel.handleresp_api_end_ts - requestDetailModel.LL_end_ts;
            }
            f_ismultiset = reportModel.f_LL_ismultiset;
            f_cachestate_gslb = reportModel.f_LL_cachestate_gslb;
            f_cachestate_httpdns = reportModel.f_LL_cachestate_httpdns;
            reportModel.v_LL_totalcost = llTotalCost;
            // the long link reports no short link costs except the transfer cost
            SL_DNS_COST = 0;
            SL_TCP_COST = 0;
            SL_HANDLESHAKE_COST = 0;
            SL_SEND_COST = 0;
            SL_RECV_COST = 0;
        } else {
            // Fallback for requests with no recognised link flag. The error is resp_code without
            // negation, the URL comes from originUrl, and the multiset and cache states are
            // reported as "0".
            linkType = "0000";
            linkTypeError = "" + requestDetailModel.resp_code;
            try {
                if (TextUtils.isEmpty(requestDetailModel.originUrl)) {
                    b_2.e("RequestTimeCostMonitor", "linkType:0000 reportCMTV:traceId:%s f_url is null", requestDetailModel.traceId);
                    f_url = "";
                } else {
                    URI uri = new URI(requestDetailModel.originUrl);
                    retScheme = uri.getScheme();
                    retHost = uri.getHost();
                    retPath = uri.getPath();
                    f_url = requestDetailModel.originUrl;
                }
            } catch (Throwable throwable) {
                b_2.e("RequestTimeCostMonitor", " reportCMTV:traceId:%s throwable:%s", requestDetailModel.traceId, throwable.getMessage());
                f_url = "";
            }
            b_2.c("RequestTimeCostMonitor", "linktype:0000 path:%s", retPath);
            f_ismultiset = "0";
            f_cachestate_gslb = "0";
            f_cachestate_httpdns = "0";
        }

        // The tag map holds the dimensions the report is grouped by; the string and long maps
        // below carry the fields and values.
        tagHashMap.put("t_linktype", linkType);
        tagHashMap.put("t_error", linkTypeError);
        tagHashMap.put("t_scheme", retScheme);
        tagHashMap.put("t_host", retHost);
        tagHashMap.put("t_foreground", t_foreground);
        tagHashMap.put("t_net", t_net);
        tagHashMap.put("t_iptype", t_iptype);
        dataHashMap.put("f_custom_timeout", f_custom_timeout);
        dataHashMap.put("f_chiru_org", chiruOrgansition);
        dataHashMap.put("f_LL_host", reportModel.f_LL_host);
        dataHashMap.put("f_url", f_url);
        dataHashMap.put("f_method", requestDetailModel.method);
        dataHashMap.put("f_SL_pnet", requestDetailModel.use_pnet_link ? "1" : "0");
        dataHashMap.put("f_path", retPath);
        dataHashMap.put("f_vip", f_vip);
        dataHashMap.put("f_ismultiset", f_ismultiset);
        dataHashMap.put("f_cachestate_gslb", f_cachestate_gslb);
        dataHashMap.put("f_cachestate_httpdns", f_cachestate_httpdns);
        dataHashMap.put("f_SL_issyncgslb", requestDetailModel.f_SL_issyncgslb);
        dataHashMap.put("f_QC_error", requestDetailModel.f_QC_error);
        dataHashMap.put("f_QC_c_vip", requestDetailModel.f_QC_c_vip);
        dataHashMap.put("f_QC_c_wait_link", requestDetailModel.f_QC_c_wait_link);
        dataHashMap.put("f_QC_c_session_type", requestDetailModel.f_QC_c_session_type);
        dataHashMap.put("f_QC_c_early_data", requestDetailModel.f_QC_c_early_data);
        dataHashMap.put("f_QC_startground", requestDetailModel.f_QC_startground);
        dataHashMap.put("f_QC_endground", requestDetailModel.f_QC_endground);
        dataHashMap.put("f_QC_startnet", requestDetailModel.f_QC_startnet);
        dataHashMap.put("f_QC_endnet", requestDetailModel.f_QC_endnet);
        dataHashMap.put("f_QC_c_abtest_fast_req_callback", requestDetailModel.f_QC_c_abtest_fast_req_callback);
        // Merge order decides conflicts. The extra maps, pass-through maps and experiment data
        // override the fields put before them, such as f_url or f_path. Every fixed key put after
        // them, from v_QC_sdk_pre_check onward, replaces any same-named entry from those maps.
        if (reportModel.f_exp_map != null && reportModel.f_exp_map.size() > 0) {
            dataHashMap.putAll(reportModel.f_exp_map);
        }
        if (reportModel.v_exp_map != null && reportModel.v_exp_map.size() > 0) {
            longDataHashMap.putAll(reportModel.v_exp_map);
        }
        if (requestDetailModel.pass_through_fileds_map != null && !requestDetailModel.pass_through_fileds_map.isEmpty()) {
            dataHashMap.putAll(requestDetailModel.pass_through_fileds_map);
        }
        if (requestDetailModel.pass_through_long_map != null && !requestDetailModel.pass_through_long_map.isEmpty()) {
            longDataHashMap.putAll(requestDetailModel.pass_through_long_map);
        }
        // getReportData must return a Pair whose first element is a HashMap of strings and whose
        // second is a HashMap of longs; any other map type makes the casts throw.
        if (requestDetailModel.networkOptExpModel != null) {
            Pair reportData = requestDetailModel.networkOptExpModel.getReportData();
            if (reportData.first != null && !((HashMap) reportData.first).isEmpty()) {
                dataHashMap.putAll((Map<String, String>) reportData.first);
            }
            if (reportData.second != null && !((HashMap) reportData.second).isEmpty()) {
                longDataHashMap.putAll((Map<String, Long>) reportData.second);
            }
        }
        // Quic stage values are sent for every link type, straight from the detail model.
        longDataHashMap.put("v_QC_sdk_pre_check", requestDetailModel.v_QC_sdk_pre_check);
        longDataHashMap.put("v_QC_sdk_create_task", requestDetailModel.v_QC_sdk_create_task);
        longDataHashMap.put("v_QC_sdk2native", requestDetailModel.v_QC_sdk2native);
        longDataHashMap.put("v_QC_c_pre_check", requestDetailModel.v_QC_c_pre_check);
        longDataHashMap.put("v_QC_c_wait_main_queue", requestDetailModel.v_QC_c_wait_main_queue);
        longDataHashMap.put("v_QC_c_wait_client_queue", requestDetailModel.v_QC_c_wait_client_queue);
        longDataHashMap.put("v_QC_c_dns", requestDetailModel.v_QC_c_dns);
        longDataHashMap.put("v_QC_c_handshake", requestDetailModel.v_QC_c_handshake);
        longDataHashMap.put("v_QC_c_send", requestDetailModel.v_QC_c_send);
        longDataHashMap.put("v_QC_c_transfer", requestDetailModel.v_QC_c_transfer);
        longDataHashMap.put("v_QC_c_recv_data", requestDetailModel.v_QC_c_recv_data);
        longDataHashMap.put("v_QC_c_recv2close", requestDetailModel.v_QC_c_recv2close);
        longDataHashMap.put("v_QC_c_decompress", requestDetailModel.v_QC_c_decompress);
        longDataHashMap.put("v_QC_c_taskend_wait_main_queue", requestDetailModel.v_QC_c_taskend_wait_main_queue);
        longDataHashMap.put("v_QC_native2sdk", requestDetailModel.v_QC_native2sdk);
        longDataHashMap.put("v_QC_inner_imptotal", requestDetailModel.v_QC_inner_imptotal);
        longDataHashMap.put("av_QC_sdk_dispatch_task", requestDetailModel.av_QC_sdk_dispatch_task);
        longDataHashMap.put("v_QC_c_compress_len", requestDetailModel.v_QC_c_compress_len);
        longDataHashMap.put("v_QC_c_decompress_len", requestDetailModel.v_QC_c_decompress_len);
        longDataHashMap.put("v_QC_sendsize", requestDetailModel.v_QC_sendsize);
        longDataHashMap.put("v_QC_recvsize", requestDetailModel.v_QC_recvsize);
        longDataHashMap.put("v_QC_svrcost", requestDetailModel.v_QC_svrcost);
        longDataHashMap.put("v_totalcost", totalCost);
        longDataHashMap.put("v_prehandle", prehandleCost);
        longDataHashMap.put("v_imptotal", impTotal);
        longDataHashMap.put("v_handleresp", handleResp);
        longDataHashMap.put("v_prehandle_execute_gap", prehandleExecuteGap);
        longDataHashMap.put("v_QC_totalcost", qcTotalCost);
        // v_LL_totalcost is put here and again further down from the model. Both equal
        // llTotalCost, because reportCMTV stored that value on the model above.
        longDataHashMap.put("v_LL_totalcost", llTotalCost);
        longDataHashMap.put("v_SL_totalcost", slTotalCost);
        longDataHashMap.put("v_handleresp_callback_gap", handlerespCallbackGap);
        longDataHashMap.put("v_QC_precheck", qcPrecheck);
        longDataHashMap.put("v_QC_imptotal", qcImpTotal);
        longDataHashMap.put("v_QC_checkresult", qcCheckResult);
        longDataHashMap.put("v_LL_precheck", llPrecheck);
        longDataHashMap.put("v_LL_imptotal", llImpTotal);
        longDataHashMap.put("v_LL_inner_imptotal", reportModel.v_LL_inner_imptotal);
        longDataHashMap.put("v_LL_ontaskend", llOnTaskEnd);
        longDataHashMap.put("v_LL_checkresult", llCheckResult);
        longDataHashMap.put("v_SL_precheck", slPrecheck);
        longDataHashMap.put("v_SL_imptotal", slImpTotal);
        longDataHashMap.put("av_SL_imptotal_network", SL_NETWORK_COST);
        longDataHashMap.put("av_PN_native_totalcost", pnetNativeTotalCost);
        longDataHashMap.put("v_SL_checkresult", slCheckResult);
        longDataHashMap.put("v_svrcost", svrCost);
        longDataHashMap.put("v_networkcost", networkCost);
        longDataHashMap.put("v_sendsize", sendSize);
        longDataHashMap.put("v_recvsize", recvSize);
        longDataHashMap.put("v_QC_to_LL_gap", qcToLlGap);
        longDataHashMap.put("v_LL_to_SL_gap", llToSlGap);
        longDataHashMap.put("v_LL_lastsend_gap", reportModel.v_LL_lastsend_gap);
        longDataHashMap.put("v_LL_lastrecv_gap", reportModel.v_LL_lastrecv_gap);
        longDataHashMap.put("v_LL_switchground_gap", reportModel.v_LL_switchground_gap);
        longDataHashMap.put("v_LL_procstart_gap", reportModel.v_LL_procstart_gap);
        // Long link fields are sent for every link type. When no long link data arrived, they
        // carry the constructor defaults.
        dataHashMap.put("f_LL_error", reportModel.f_LL_error);
        dataHashMap.put("f_LL_startground", reportModel.f_LL_startground);
        dataHashMap.put("f_LL_endground", reportModel.f_LL_endground);
        dataHashMap.put("f_LL_startnet", reportModel.f_LL_startnet);
        dataHashMap.put("f_LL_endnet", reportModel.f_LL_endnet);
        dataHashMap.put("f_LL_ismultiset", reportModel.f_LL_ismultiset);
        dataHashMap.put("f_LL_multisetlink", reportModel.f_LL_multisetlink);
        dataHashMap.put("f_LL_cachestate_gslb", reportModel.f_LL_cachestate_gslb);
        dataHashMap.put("f_LL_cachestate_httpdns", reportModel.f_LL_cachestate_httpdns);
        dataHashMap.put("f_LL_linkcachestate_gslb", reportModel.f_LL_linkcachestate_gslb);
        dataHashMap.put("f_LL_linkcachestate_httpdns", reportModel.f_LL_linkcachestate_httpdns);
        dataHashMap.put("f_LL_novauid_state", reportModel.f_LL_novauid_state);
        dataHashMap.put("f_LL_linknovauid_state", reportModel.f_LL_linknovauid_state);
        dataHashMap.put("f_LL_vip", reportModel.f_LL_vip);
        dataHashMap.put("f_LL_iptype", reportModel.f_LL_iptype);
        dataHashMap.put("f_LL_ipv6", reportModel.f_LL_ipv6);
        dataHashMap.put("f_LL_waitlink", reportModel.f_LL_waitlink);
        dataHashMap.put("f_LL_multiset", reportModel.f_LL_multiset);
        dataHashMap.put("f_LL_apihost", reportModel.f_LL_apihost);
        dataHashMap.put("f_LL_linktype", reportModel.f_LL_linktype);
        dataHashMap.put("f_LL_ziptype", reportModel.f_LL_ziptype);
        dataHashMap.put("f_LL_netchange_state", reportModel.f_LL_netchange_state);
        longDataHashMap.put("v_LL_sendsize", reportModel.v_LL_sendsize);
        longDataHashMap.put("v_LL_recvsize", reportModel.v_LL_recvsize);
        longDataHashMap.put("v_LL_totalcost", reportModel.v_LL_totalcost);
        longDataHashMap.put("v_LL_nettransfer", reportModel.v_LL_nettransfer);
        longDataHashMap.put("v_LL_svrcost", reportModel.v_LL_svrcost);
        longDataHashMap.put("v_LL_send", reportModel.v_LL_send);
        longDataHashMap.put("v_LL_recv", reportModel.v_LL_recv);
        longDataHashMap.put("v_LL_transfer", reportModel.v_LL_transfer);
        longDataHashMap.put("v_LL_app2native", reportModel.v_LL_app2native);
        longDataHashMap.put("v_LL_native2titan", reportModel.v_LL_native2titan);
        longDataHashMap.put("v_LL_titan2mars", reportModel.v_LL_titan2mars);
        longDataHashMap.put("v_LL_taskqueue", reportModel.v_LL_taskqueue);
        longDataHashMap.put("v_LL_glbcost", reportModel.v_LL_glbcost);
        longDataHashMap.put("v_LL_waitlink", reportModel.v_LL_waitlink);
        longDataHashMap.put("v_LL_req2buf", reportModel.v_LL_req2buf);
        longDataHashMap.put("v_LL_netqueue", reportModel.v_LL_netqueue);
        longDataHashMap.put("v_LL_net2titan", reportModel.v_LL_net2titan);
        longDataHashMap.put("v_LL_buf2resp", reportModel.v_LL_buf2resp);
        longDataHashMap.put("v_LL_nativeontaskend", reportModel.v_LL_nativeontaskend);
        longDataHashMap.put("v_LL_brsize", reportModel.v_LL_brsize);
        longDataHashMap.put("v_LL_busize", reportModel.v_LL_busize);
        longDataHashMap.put("v_LL_ersize", reportModel.v_LL_ersize);
        longDataHashMap.put("v_LL_eusize", reportModel.v_LL_eusize);
        longDataHashMap.put("v_LL_httpbrsize", reportModel.v_LL_httpbrsize);
        longDataHashMap.put("v_LL_httpbusize", reportModel.v_LL_httpbusize);
        longDataHashMap.put("v_LL_taskendcb", reportModel.v_LL_taskendcb);
        // f_SL_error uses the code chosen above from the retry record or the pnet item, and is 0
        // when neither exists.
        dataHashMap.put("f_SL_error", String.valueOf(slErrorCode));
        dataHashMap.put("f_SL_startground", requestDetailModel.tf_SL_startground);
        dataHashMap.put("f_SL_endground", requestDetailModel.tf_SL_endground);
        dataHashMap.put("f_SL_startnet", requestDetailModel.tf_SL_startnet);
        dataHashMap.put("f_SL_endnet", requestDetailModel.tf_SL_endnet);
        dataHashMap.put("f_SL_multiset", requestDetailModel.tf_SL_multiset);
        dataHashMap.put("f_SL_ismultiset", requestDetailModel.f_SL_ismultiset);
        dataHashMap.put("f_SL_cachestate_gslb", requestDetailModel.f_SL_cachestate_gslb);
        dataHashMap.put("f_SL_novauid_state", requestDetailModel.f_SL_novauid_state);
        dataHashMap.put("f_SL_cachestate_httpdns", requestDetailModel.f_SL_cachestate_httpdns);
        dataHashMap.put("f_SL_issyncgslb", requestDetailModel.f_SL_issyncgslb);
        // Short link detail fields come from the current retry record when there is one, otherwise
        // from the pnet item. With neither, these keys are left out.
        if (curRetryDetailModel != null) {
            dataHashMap.put("f_SL_vip", curRetryDetailModel.tf_SL_vip);
            dataHashMap.put("f_SL_iptype", curRetryDetailModel.tf_SL_iptype);
            dataHashMap.put("af_validIptype", validIptype);
            dataHashMap.put("f_SL_linkreuse", linkReuse);
            dataHashMap.put("f_SL_ipv6", curRetryDetailModel.tf_SL_ipv6);
            dataHashMap.put("f_SL_reuselink", curRetryDetailModel.tf_SL_reuselink);
            longDataHashMap.put("v_SL_sendsize", curRetryDetailModel.v_SL_sendsize);
            longDataHashMap.put("v_SL_recvsize", curRetryDetailModel.v_SL_recvsize);
            longDataHashMap.put("av_SL_network", curRetryDetailModel.v_SL_network);
            longDataHashMap.put("v_SL_svrcost", curRetryDetailModel.v_SL_svrcost);
            dataHashMap.put("af_SL_bizCode", String.valueOf(curRetryDetailModel.and_SL_bizCode));
        } else if (pnetItem != null) {
            dataHashMap.put("f_SL_vip", pnetItem.ip);
            dataHashMap.put("f_SL_iptype", processPnetdnsType(pnetItem.dnsType));
            dataHashMap.put("f_SL_linkreuse", linkReuse);
            dataHashMap.put("f_SL_reusetls", reuseTls);
            // For pnet requests the ipv6 flag is derived from the item's IP with IpUtils.isIpv6,
            // not read from a field.
            dataHashMap.put("f_SL_ipv6", IpUtils.isIpv6(pnetItem.ip) ? "1" : "0");
            longDataHashMap.put("v_SL_sendsize", pnetItem.sendSize);
            longDataHashMap.put("v_SL_recvsize", pnetItem.recvSize);
            longDataHashMap.put("v_SL_svrcost", requestDetailModel.v_PN_svrcost);
            longDataHashMap.put("v_SL_port", slPort);
            longDataHashMap.put("v_SL_proxy_port", slProxyPort);
            longDataHashMap.put("v_PN_pack_cost", pnetItem.packCost);
            longDataHashMap.put("v_PN_unpack_cost", pnetItem.unpackCost);
            longDataHashMap.put("v_PN_client_2_conn", pnetItem.client2conn);
            longDataHashMap.put("v_PN_conn_2_client", pnetItem.conn2client);
            longDataHashMap.put("v_PN_send_header_cost", pnetItem.sendHeaderCost);
            longDataHashMap.put("v_PN_send_body_cost", pnetItem.sendBodyCost);
            longDataHashMap.put("v_PN_recv_header_cost", pnetItem.recvHeaderCost);
            longDataHashMap.put("v_PN_send_header_size", pnetItem.sendHeaderSize);
            longDataHashMap.put("v_PN_send_body_size", pnetItem.sendBodySize);
            longDataHashMap.put("v_PN_recv_header_size", pnetItem.recvHeaderSize);
            longDataHashMap.put("v_PN_recv_body_size", pnetItem.recvBodySize);
            dataHashMap.put("f_SL_method", slMethod);
            dataHashMap.put("f_SL_cname", slCname);
            dataHashMap.put("f_SL_is_chunked", isChunked);
            dataHashMap.put("f_SL_httpversion", httpVersion);
            dataHashMap.put("f_SL_is_use_proxy", isUseProxy);
            dataHashMap.put("f_SL_proxy_type", proxyType);
            dataHashMap.put("f_SL_proxy_host", proxyHost);
        }
        longDataHashMap.put("v_SL_send", SL_SEND_COST);
        longDataHashMap.put("v_SL_recv", SL_RECV_COST);
        longDataHashMap.put("v_SL_transfer", SL_TRANSFER_COST);
        longDataHashMap.put("v_SL_dns", SL_DNS_COST);
        longDataHashMap.put("v_SL_tcp", SL_TCP_COST);
        longDataHashMap.put("v_SL_ssl", SL_HANDLESHAKE_COST);
        longDataHashMap.put("v_SL_nettransfer", slNetTransfer);
        longDataHashMap.put("v_proc_alive_time", requestDetailModel.process_alive_time);
        longDataHashMap.put("av_qc_parse_json_cost", requestDetailModel.qc_parse_json_cost);
        longDataHashMap.put("av_pnet_callback_gap", pnetCallbackGap);
        longDataHashMap.put("av_hc_parse_json_cost", requestDetailModel.hc_parse_json_cost);
        longDataHashMap.put("av_hc_callback_gap", hcCallbackGap);
        longDataHashMap.put("av_qc_callback_gap", qcCallbackGap);
        longDataHashMap.put("av_SL_runningcalls_for_host_num", requestDetailModel.and_SL_runningcalls_for_host_num);
        longDataHashMap.put("av_max_requests_for_this_host", requestDetailModel.and_max_requests_for_this_host);
        longDataHashMap.put("av_retry_count", requestDetailModel.and_retry_count);
        longDataHashMap.put("av_current_retry_index", (long) requestDetailModel.current_retry_index);
        // v_validReport is 1 unless the request was an auth-verification retry. The retry copies
        // at the end always send 0.
        longDataHashMap.put("v_validReport", (long) isNetworkCostLegal);
        longDataHashMap.put("v_compress_size", requestDetailModel.v_compress_size);
        longDataHashMap.put("v_decompress_size", requestDetailModel.v_decompress_size);
        longDataHashMap.put("v_decompress_cost", requestDetailModel.v_decompress_cost);
        longDataHashMap.put("av_active_thread_size", requestDetailModel.av_active_thread_size);
        longDataHashMap.put("av_get_active_thread_size_cost", requestDetailModel.av_get_active_thread_size_cost);
        longDataHashMap.put("av_PN_cookie_rd_cost", requestDetailModel.av_PN_cookie_rd_cost);
        longDataHashMap.put("av_PN_cookie_wt_cost", requestDetailModel.av_PN_cookie_wt_cost);
        longDataHashMap.put("av_QC_cookie_rd_cost", requestDetailModel.av_QC_cookie_rd_cost);
        longDataHashMap.put("av_QC_cookie_wt_cost", requestDetailModel.av_QC_cookie_wt_cost);
        longDataHashMap.put("av_LL_cookie_rd_cost", requestDetailModel.av_LL_cookie_rd_cost);
        longDataHashMap.put("av_LL_cookie_wt_cost", requestDetailModel.av_LL_cookie_wt_cost);
        dataHashMap.put("f_resp_content_encoding", requestDetailModel.v_resp_content_encoding);
        dataHashMap.put("af_exception_msg", requestDetailModel.exception_msg);
        dataHashMap.put("af_resp_code", String.valueOf(requestDetailModel.resp_code));
        dataHashMap.put("af_verify_auth_retry", String.valueOf(requestDetailModel.verify_auth_retry));
        dataHashMap.put("af_special_mark", "newokhttp");
        dataHashMap.put("af_pnet_version", "61000");

        // The helper decides from the parsed path whether a second, path-tagged report is sent
        // below.
        boolean enableReportToPmmWithPath = getMonitorHelper().enableReportWithPath(retPath);
        String modelDetail = reportModel.toString();
        // The model's full text is attached as and_modelDetail when the flow check passes (default
        // true), or when the total cost reaches enableLoggerTotalcostLimit, whose field default is
        // 1000.
        if (AbTest.instance().isFlowControl("ab_enable_report_and_modelDetail_60700", true)
                || totalCost >= getMonitorHelper().getTimeLimit().enableLoggerTotalcostLimit) {
            dataHashMap.put("and_modelDetail", modelDetail);
        }

        // Reports whose costs exceed the freeze limits go only to the bad case group. All others
        // go to the main report and the host schedule report, and, when enabled, to the core api
        // and per-link api reports.
        if (enableReportCheckFreeze(longDataHashMap, linkType)) {
            getMonitorHelper().report(tagHashMap, dataHashMap, longDataHashMap);
            // This must run before the path-tagged report below, because it reads f_path from the
            // string map and that report removes the key.
            reportHostSchedule(retHost, reportModel, linkType, dataHashMap, longDataHashMap);
            if (enableReportToPmmWithPath) {
                HashMap<String, String> tagHashMapWithPath = new HashMap<>(tagHashMap);
                tagHashMapWithPath.put("t_path", retPath);
                tagHashMapWithPath.put("t_chiru_org", chiruOrgansition);
                // Moves path and org from fields into tags for the core api report. The removal
                // changes the shared string map, so the api error entity and the retry copies
                // below no longer carry f_path or f_chiru_org.
                dataHashMap.remove("f_path");
                dataHashMap.remove("f_chiru_org");
                getMonitorHelper().reportCoreApi(tagHashMapWithPath, dataHashMap, longDataHashMap);
                b_2.c("RequestTimeCostMonitor", "reportCMTV: path:" + retPath);
            }
            // Each link digit set in the type sends its own api item: digit 2 for quic when
            // allowed, digit 0 for the long link when allowed, and digit 1 for the short link
            // whenever set. The literals 7, 6 and 1 passed to b equal PMM_QUIC_LINK_TYPE,
            // PMM_LONG_LINK_TYPE and PMM_SHORT_LINK_TYPE.
            if (getMonitorHelper().reportApi()) {
                // isH5 is true only for the exact platform string "android_h5".
                boolean isH5 = "android_h5".equals(requestDetailModel.platform);
                //上报qc的api
                if (linkType.charAt(2) == '1' && requestDetailModel.and_QC_can_report_pmm) {
                    // The quic item is built from quic-call fields: the quic URL, quic VIP,
                    // qcTotalCost, qcNetworkCost, quic server cost, quic foreground and quic
                    // sizes. The literal "0" sits where the other two blocks pass an ip type.
                    com.valdanor.core.e.a.a.a.a_2 item = new com.valdanor.core.e.a.a.a.a_2.a_3()
                            .a(getPMMUrlWithoutQuery(requestDetailModel.and_quic_url))
                            .c(requestDetailModel.srcPageId)
                            .d(requestDetailModel.f_QC_c_vip)
                            .h(requestDetailModel.clientIp)
                            .a(getApiReportCode(requestDetailModel.and_quic_link, requestDetailModel.bizcode, requestDetailModel.and_QC_statuscode))
                            .b(7)
                            .a(qcTotalCost)
                            .b(qcNetworkCost)
                            .c(requestDetailModel.v_QC_svrcost)
                            .g(qcForeground)
                            .f("0")
                            .d(requestDetailModel.v_QC_sendsize)
                            .e(requestDetailModel.v_QC_recvsize)
                            .i(requestDetailModel.method)
                            .e(requestDetailModel.chiruOrg)
                            .b(requestDetailModel.traceId)
                            .a(isH5)
                            .b(getMonitorHelper().ignoreSampling(requestDetailModel.and_quic_url))
                            .a();
                    com.valdanor.core.e.a_2.c().a(item);
                }
                //上报ll的api
                if (linkType.charAt(0) == '1' && requestDetailModel.and_LL_can_report_pmm) {
                    // The long link cost is send plus receive plus transfer. When that sum is 0 or
                    // less, the inner imptotal is used instead.
                    long llCost = reportModel.v_LL_send + reportModel.v_LL_recv + reportModel.v_LL_transfer;
                    if (llCost <= 0) {
                        llCost = reportModel.v_LL_inner_imptotal;
                    }
                    com.valdanor.core.e.a.a.a.a_2 item = new com.valdanor.core.e.a.a.a.a_2.a_3()
                            .a(getPMMUrlWithoutQuery(reportModel.tf_LL_url))
                            .c(requestDetailModel.srcPageId)
                            .d(reportModel.f_LL_vip)
                            .h(requestDetailModel.clientIp)
                            .a(getApiReportCode(requestDetailModel.and_titan_link, requestDetailModel.bizcode, requestDetailModel.and_LL_statuscode))
                            .b(6)
                            .a(llCost)
                            .b(reportModel.v_LL_nettransfer)
                            .c(reportModel.v_LL_svrcost)
                            .g(reportModel.f_LL_foreground)
                            .f(reportModel.f_LL_iptype)
                            .d(reportModel.v_LL_sendsize)
                            .e(reportModel.v_LL_recvsize)
                            .i(requestDetailModel.method)
                            .e(requestDetailModel.chiruOrg)
                            .b(requestDetailModel.traceId)
                            .a(isH5)
                            .b(getMonitorHelper().ignoreSampling(requestDetailModel.and_LL_url))
                            .a();
                    com.valdanor.core.e.a_2.c().a(item);
                }
                // short link api
                if (linkType.charAt(1) == '1') {
                    // Short link status code: the pnet status when the pnet link was used, else
                    // the okhttp status from the current retry record, else 0. getApiReportCode
                    // may replace it with the business code.
                    int code = 0;
                    if (requestDetailModel.use_pnet_link) {
                        code = requestDetailModel.and_PN_statuscode;
                    } else if (curRetryDetailModel != null) {
                        code = curRetryDetailModel.and_SL_okhttp_statuscode;
                    }
                    // The short link item reuses the values chosen by the okhttp branch, such as
                    // f_url, f_vip, networkCost, svrCost and t_iptype, with slTotalCost as its
                    // cost.
                    com.valdanor.core.e.a.a.a.a_2 item = new com.valdanor.core.e.a.a.a.a_2.a_3()
                            .a(getPMMUrlWithoutQuery(f_url))
                            .c(requestDetailModel.srcPageId)
                            .d(f_vip)
                            .h(requestDetailModel.clientIp)
                            .a(getApiReportCode(requestDetailModel.and_okhttp_link, requestDetailModel.bizcode, code))
                            .b(1)
                            .a(slTotalCost)
                            .b(networkCost)
                            .c(svrCost)
                            .g(t_foreground)
                            .f(t_iptype)
                            .d(sendSize)
                            .e(recvSize)
                            .i(requestDetailModel.method)
                            .e(requestDetailModel.chiruOrg)
                            .b(requestDetailModel.traceId)
                            .a(isH5)
                            .b(getMonitorHelper().ignoreSampling(f_url))
                            .a();
                    com.valdanor.core.e.a_2.c().a(item);
                }
            }
        } else {
            b_2.d("RequestTimeCostMonitor", "report to bad case group");
            getMonitorHelper().reportBadCase(tagHashMap, dataHashMap, longDataHashMap);
        }

        // An api error entity is sent only when the flow check passes (default false) and the
        // error string parses to a code other than 200. For example "-50123" is sent, while ""
        // keeps 200 and is skipped. Tags and fields are merged into one map, with fields winning
        // on equal keys.
        if (AbTest.instance().isFlowControl("ab_network_api_error_6230", false)) {
            int apiErrorCode = 200;
            try {
                apiErrorCode = Integer.parseInt(linkTypeError);
            } catch (NumberFormatException e) {
                // an empty or non-numeric error code is not reported as an api error
            }
            if (apiErrorCode != 200) {
                Map<String, String> realReportKeyValues = new HashMap<>();
                realReportKeyValues.putAll(tagHashMap);
                realReportKeyValues.putAll(dataHashMap);
                com.valdanor.core.e.a.a.a.d apiErrorEntity = new com.valdanor.core.e.a.a.a.d.a_2()
                        .a(com.valdanor.core.e.a.a.a.d.b_2.API_ERROR)
                        .b(apiErrorCode)
                        .b(realReportKeyValues)
                        .c(longDataHashMap)
                        .a(getPMMUrlWithoutQuery(f_url))
                        .c(requestDetailModel.method)
                        .a();
                com.valdanor.core.e.a_2.c().a(apiErrorEntity);
            }
        }
        // Which of the two b_2 calls receives the summary depends on whether totalCost reaches
        // enableLoggerTotalcostLimit.
        if (totalCost >= getMonitorHelper().getTimeLimit().enableLoggerTotalcostLimit) {
            b_2.c("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s",
                    reportModel.traceId, requestTimeCostModelHashMap.size(), tagHashMap.toString(),
                    dataHashMap.toString(), longDataHashMap.toString());
        } else {
            b_2.a("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s",
                    reportModel.traceId, requestTimeCostModelHashMap.size(), tagHashMap.toString(),
                    dataHashMap.toString(), longDataHashMap.toString());
        }

        // every earlier retry is reported to the bad case group
        if (isNetworkCostLegal != 0 && requestDetailModel.retryDetailModels != null
                && requestDetailModel.retryDetailModels.size() > 1
                && AbTest.instance().isFlowControl("ab_enable_report_retryDetail_55500", true)) {
            // Runs only for valid reports that have more than one retry record and pass the flow
            // check (default true). Records 0 through size minus 2 are reported, so three records
            // give two extra reports; the last record is not repeated here.
            String retryLinkReuse = linkReuse;
            for (int i = 0; i < requestDetailModel.retryDetailModels.size() - 1; i++) {
                RequestDetailModel.RetryDetailModel retryItem = requestDetailModel.retryDetailModels.get(i);
                if (retryItem == null) {
                    continue;
                }
                // A cost whose timestamps are missing keeps its previous value, from the earlier
                // retry or from the main report. Only the send cost is recomputed from scratch,
                // and it is 0 when its timestamps are missing.
                if (retryItem.dns_end_time > 0 && retryItem.dns_start_time > 0) {
                    SL_DNS_COST = retryItem.dns_end_time - retryItem.dns_start_time;
                }
                long bodySendCost = retryItem.request_body_end_ts > 0 && retryItem.request_body_start_ts > 0
                        ? retryItem.request_body_end_ts - retryItem.request_body_start_ts : 0;
                long retrySendCost = (retryItem.request_headers_end_ts > 0 && retryItem.request_headers_start_ts > 0
                        ? retryItem.request_headers_end_ts - retryItem.request_headers_start_ts : 0) + bodySendCost;
                if (retryItem.response_body_end_ts > 0 && retryItem.response_body_start_ts > 0) {
                    SL_RECV_COST = retryItem.response_body_end_ts - retryItem.response_body_start_ts;
                }
                if (retryItem.response_headers_end_ts > 0 && retryItem.response_headers_start_ts > 0) {
                    SL_TRANSFER_COST = retryItem.response_headers_end_ts - retryItem.response_headers_start_ts;
                }
                if (retryItem.secure_connect_end_ts > 0 && retryItem.secure_connect_start_ts > 0) {
                    SL_HANDLESHAKE_COST = retryItem.secure_connect_end_ts - retryItem.secure_connect_start_ts;
                }
                if (retryItem.connect_end_Ts > 0 && retryItem.connect_start_ts > 0) {
                    SL_TCP_COST = retryItem.connect_end_Ts - retryItem.connect_start_ts - SL_HANDLESHAKE_COST;
                }
                if (retryItem.connect_fail_ts > 0 && retryItem.connect_start_ts > 0) {
                    SL_TCP_COST = retryItem.connect_fail_ts - retryItem.connect_start_ts - SL_HANDLESHAKE_COST;
                }
                if (retryItem.SL_send_ts > 0 && retryItem.SL_resp_ts > 0) {
                    SL_NETWORK_COST = retryItem.SL_resp_ts - retryItem.SL_send_ts;
                }
                // retryValidIptype follows the same rule as validIptype: "0" only when both ids
                // are present and differ.
                String retryValidIptype;
                if (!TextUtils.isEmpty(retryItem.af_SL_iptype_uniqueId)
                        && !TextUtils.isEmpty(retryItem.af_SL_lookup_iptype_uniqueId)
                        && !TextUtils.equals(retryItem.af_SL_iptype_uniqueId, retryItem.af_SL_lookup_iptype_uniqueId)) {
                    retryValidIptype = "0";
                } else {
                    retryValidIptype = "1";
                }
                // retryLinkReuse is worked out again for each retry from that retry's own ids.
                if (TextUtils.equals(retryValidIptype, "0") || TextUtils.isEmpty(retryItem.af_SL_lookup_iptype_uniqueId)) {
                    retryLinkReuse = "1";
                } else {
                    retryLinkReuse = "0";
                }
                // Copies are taken so each retry report changes only its own maps.
                HashMap<String, String> dataHashMap2 = new HashMap<>(dataHashMap);
                HashMap<String, String> tagHashMap2 = new HashMap<>(tagHashMap);
                HashMap<String, Long> longDataHashMap2 = new HashMap<>(longDataHashMap);
                // Retry reports are marked invalid with v_validReport 0 and carry their index i in
                // av_currentRetryIndex.
                longDataHashMap2.put("v_validReport", 0L);
                longDataHashMap2.put("av_currentRetryIndex", (long) i);
                longDataHashMap2.put("v_SL_send", retrySendCost);
                longDataHashMap2.put("v_SL_recv", SL_RECV_COST);
                longDataHashMap2.put("v_SL_transfer", SL_TRANSFER_COST);
                longDataHashMap2.put("v_SL_dns", SL_DNS_COST);
                longDataHashMap2.put("v_SL_tcp", SL_TCP_COST);
                longDataHashMap2.put("v_SL_ssl", SL_HANDLESHAKE_COST);
                dataHashMap2.put("f_SL_vip", retryItem.tf_SL_vip);
                dataHashMap2.put("f_SL_iptype", retryItem.tf_SL_iptype);
                dataHashMap2.put("af_validIptype", retryValidIptype);
                dataHashMap2.put("f_SL_linkreuse", retryLinkReuse);
                dataHashMap2.put("f_SL_ipv6", retryItem.tf_SL_ipv6);
                dataHashMap2.put("f_SL_reuselink", retryItem.tf_SL_reuselink);
                longDataHashMap2.put("v_SL_sendsize", retryItem.v_SL_sendsize);
                longDataHashMap2.put("v_SL_recvsize", retryItem.v_SL_recvsize);
                longDataHashMap2.put("av_SL_imptotal_network", SL_NETWORK_COST);
                longDataHashMap2.put("v_SL_svrcost", retryItem.v_SL_svrcost);
                dataHashMap2.put("af_SL_bizCode", String.valueOf(retryItem.and_SL_bizCode));
                // Every earlier retry goes to the bad case group, never to the main report.
                getMonitorHelper().reportBadCase(tagHashMap2, dataHashMap2, longDataHashMap2);
                if (totalCost >= getMonitorHelper().getTimeLimit().enableLoggerTotalcostLimit) {
                    b_2.c("RequestTimeCostMonitor", "reportCMTV->traceId:%s retry, currentSize:%d, tags:%s ,reportDatas:%s,longData:%s",
                            reportModel.traceId, requestTimeCostModelHashMap.size(), tagHashMap2.toString(),
                            dataHashMap2.toString(), longDataHashMap2.toString());
                } else {
                    b_2.b("RequestTimeCostMonitor", "reportCMTV->traceId:%s retry, currentSize:%d, tags:%s ,reportDatas:%s,longData:%s",
                            reportModel.traceId, requestTimeCostModelHashMap.size(), tagHashMap2.toString(),
                            dataHashMap2.toString(), longDataHashMap2.toString());
                }
                // Reassigning the locals makes the next retry copy these maps, so keys set for one
                // retry persist into the next unless overwritten.
                longDataHashMap = longDataHashMap2;
                dataHashMap = dataHashMap2;
                tagHashMap = tagHashMap2;
            }
        }
    }


    /**
     * Sends per-link schedule reports for hosts the helper matches. code is the four-digit link
     * type; the string and long maps are reportCMTV's fields and values. For each set digit among
     * the first three, the method fills the same tags, stringFields and values maps and calls
     * reportScheduleHost. A "1110" request therefore makes three calls with t_linktype "1", "2"
     * and "3", each overwriting keys written by the one before.
     */
    private void reportHostSchedule(String currentHost, RequestTimeCostModel model, String code, HashMap<String, String> tmpSLRequestErrorRecord, HashMap<String, Long> tmpSLRequestCostRecord) {
        if (!getMonitorHelper().isHostMatched(currentHost)) {
            b_2.c("RequestTimeCostMonitor", "reportHostSchedule: host:%s not hit pattern, return.", currentHost);
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> stringFields = new HashMap<>();
        HashMap<String, Object> values = new HashMap<>();


        tags.put("t_titanver", model.requestDetailModel.titanVer);
        // t_issetlink is "1" only when the long link type field equals that exact string.
        tags.put("t_issetlink", TextUtils.equals("00000001", model.f_LL_linktype) ? "1" : "0");

        // "wifi" and "nonet" are kept as the operator tag. Other values are kept only when the
        // helper accepts them as operator codes, and anything else becomes "other".
        final String simOperator = getMonitorHelper().getSimOperator();
        if ("wifi".equals(simOperator) || "nonet".equals(simOperator)) {
            tags.put("t_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
        } else {
            if (getMonitorHelper().isValidOperatorCode(simOperator)) {
                tags.put("t_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
            } else {
                tags.put("t_operator", "other");
            }
        }
        // The app id is fixed at "1", so the empty check never applies.
        String appId = "1";
        tags.put("t_appid", TextUtils.isEmpty(appId) ? "-" : appId);
        tags.put("t_host", currentHost);

        stringFields.put("f_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
        stringFields.put("f_path", tmpSLRequestErrorRecord.get("f_path") != null ? tmpSLRequestErrorRecord.get("f_path") : "-");
        stringFields.put("real_cip", TextUtils.isEmpty(model.requestDetailModel.clientIp) ? "-" : model.requestDetailModel.clientIp);
        stringFields.put("f_cache_cip", TextUtils.isEmpty(model.requestDetailModel.cachedClientIp) ? "-" : model.requestDetailModel.cachedClientIp);

        // A code shorter than four characters sends nothing. reportCMTV always passes four
        // characters.
        if (code.length() >= 4) {
            if (code.charAt(0) == '1') {
                tags.put("t_linktype", "1");
                // Long link code: a positive status code is used for both tag and field. Otherwise
                // the tag is the recorded report code and the field is the long link error, or "-"
                // when that is empty.
                if (model.requestDetailModel.LL_status_code > 0) {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.LL_status_code));
                    stringFields.put("f_error", String.valueOf(model.requestDetailModel.LL_status_code));
                } else {
                    tags.put("t_code", model.t_report_code);
                    stringFields.put("f_error", TextUtils.isEmpty(model.f_LL_error) ? "-" : model.f_LL_error);
                }

                tags.put("t_iptype", TextUtils.isEmpty(model.f_LL_iptype) ? "-" : model.f_LL_iptype);
                String vip = model.f_LL_vip;
                // VIPs the helper treats as local are tagged "local". The f_vip field still
                // carries the raw value, or "-" when it is empty.
                if (getMonitorHelper().isLocalVip(vip)) {
                    tags.put("t_vip", "local");
                } else
                    tags.put("t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_cachestate_gslb", TextUtils.isEmpty(model.f_LL_linkcachestate_gslb) ? "-" : model.f_LL_linkcachestate_gslb);
                stringFields.put("f_ismultiset", TextUtils.isEmpty(model.f_LL_ismultiset) ? "-" : model.f_LL_ismultiset);
                // Long link values come from the model; reportCMTV set v_LL_totalcost just before
                // calling this method.
                values.put("v_totalcost", model.v_LL_totalcost);
                values.put("v_svrcost", model.v_LL_svrcost);
                values.put("v_networkcost", model.v_LL_nettransfer);
                getMonitorHelper().reportScheduleHost(tags, stringFields, values);

                b_2.b("RequestTimeCostMonitor", "reportHostSchedule titan: tags" + tags + " fields:" + stringFields + " data:" + values);

            }
            if (code.charAt(1) == '1') {
                tags.put("t_linktype", "2");
                PnetDetailModelItem pnetDetailModelItem = null;

                if (model.requestDetailModel.pnetDetailModel != null) {
                    pnetDetailModelItem = model.requestDetailModel.pnetDetailModel.a();
                }
                // Short link code: a positive okhttp status from the current retry record, else
                // the f_SL_error string already in the field map. Without a retry record, the pnet
                // item's error is used when the pnet link was used; otherwise the code is "-1" and
                // the field "-".
                RequestDetailModel.RetryDetailModel retryDetailModel = model.requestDetailModel.getCurrentRetryDetailModel();
                if (retryDetailModel != null) {
                    if (retryDetailModel.and_SL_okhttp_statuscode > 0) {
                        tags.put("t_code", String.valueOf(retryDetailModel.and_SL_okhttp_statuscode));
                        stringFields.put("f_error", String.valueOf(retryDetailModel.and_SL_okhttp_statuscode));
                    } else {
                        tags.put("t_code", tmpSLRequestErrorRecord.get("f_SL_error") != null ? tmpSLRequestErrorRecord.get("f_SL_error") : "-");
                        stringFields.put("f_error", tmpSLRequestErrorRecord.get("f_SL_error") != null ? tmpSLRequestErrorRecord.get("f_SL_error") : "-");
                    }
                } else if (model.requestDetailModel.use_pnet_link && pnetDetailModelItem != null) {
                    tags.put("t_code", String.valueOf(pnetDetailModelItem.err));
                    stringFields.put("f_error", String.valueOf(pnetDetailModelItem.err));
                } else {
                    tags.put("t_code", "-1");
                    stringFields.put("f_error", "-");
                }

                tags.put("t_iptype", tmpSLRequestErrorRecord.get("f_SL_iptype") != null ? tmpSLRequestErrorRecord.get("f_SL_iptype") : "-");
                String vip = tmpSLRequestErrorRecord.get("f_SL_vip");
                if (getMonitorHelper().isLocalVip(vip)) {
                    tags.put("t_vip", "local");
                } else
                    tags.put("t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_vip", TextUtils.isEmpty(vip) ? "-" : vip);

                stringFields.put("f_cachestate_gslb", tmpSLRequestErrorRecord.get("f_SL_cachestate_gslb") != null ? tmpSLRequestErrorRecord.get("f_SL_cachestate_gslb") : "-");
                stringFields.put("f_ismultiset", TextUtils.isEmpty(model.requestDetailModel.f_SL_ismultiset) ? "-" : model.requestDetailModel.f_SL_ismultiset);
                // Values are read back from reportCMTV's long map, with 0 for missing keys.
                Long totalCost = tmpSLRequestCostRecord.get("v_SL_totalcost");
                values.put("v_totalcost", totalCost == null ? 0 : totalCost);
                Long svr = tmpSLRequestCostRecord.get("v_SL_svrcost");
                values.put("v_svrcost", svr == null ? 0 : svr);
                Long networkCost = tmpSLRequestCostRecord.get("v_SL_nettransfer");
                values.put("v_networkcost", networkCost == null ? 0 : networkCost);
                getMonitorHelper().reportScheduleHost(tags, stringFields, values);
                b_2.b("RequestTimeCostMonitor", "reportHostSchedule short link: tags" + tags + " fields:" + stringFields + " data:" + values);
            }
            if (code.charAt(2) == '1') {
                tags.put("t_linktype", "3");
                // Quic code: the positive f_QC_status_code when set. Otherwise and_QC_statuscode
                // is the tag and f_QC_error from the map is the field.
                if (model.requestDetailModel.f_QC_status_code > 0) {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.f_QC_status_code));
                    stringFields.put("f_error", String.valueOf(model.requestDetailModel.f_QC_status_code));
                } else {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.and_QC_statuscode));
                    stringFields.put("f_error", tmpSLRequestErrorRecord.get("f_QC_error") != null ? tmpSLRequestErrorRecord.get("f_QC_error") : "-");
                }

                tags.put("t_iptype", "-");
                String vip = tmpSLRequestErrorRecord.get("f_QC_c_vip");
                if (getMonitorHelper().isLocalVip(vip)) {
                    tags.put("t_vip", "local");
                } else
                    tags.put("t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_cachestate_gslb", "-");
                stringFields.put("f_ismultiset", TextUtils.isEmpty(model.requestDetailModel.f_QC_ismultiset) ? "-" : model.requestDetailModel.f_QC_ismultiset);

                Long totalCost = tmpSLRequestCostRecord.get("v_QC_totalcost");
                values.put("v_totalcost", totalCost == null ? 0 : totalCost);
                Long svr = tmpSLRequestCostRecord.get("v_QC_svrcost");
                values.put("v_svrcost", svr == null ? 0 : svr);

                // Recomputed with the same formula as qcNetworkCost in reportCMTV.
                long networkCost = model.requestDetailModel.v_QC_c_transfer + model.requestDetailModel.v_QC_c_send + model.requestDetailModel.v_QC_c_recv_data - model.requestDetailModel.v_QC_svrcost;
                values.put("v_networkcost", networkCost);

                getMonitorHelper().reportScheduleHost(tags, stringFields, values);

                b_2.b("RequestTimeCostMonitor", "reportHostSchedule quic: tags" + tags + " fields:" + stringFields + " data:" + values);
            }
        }

    }

    /**
     * Determine whether app freeze event isHappened
     * return true if it's not happened , return false if it's happened
     */
    private boolean enableReportCheckFreeze(Map<String, Long> values, String code) {
        // Missing values count as 0. The total limit depends on which stages the link type
        // includes, and each stage total is checked against its own limit plus the buffer. With
        // the field defaults, "1100" allows a total of 10000 + 50000 + 5000 = 65000, so a total of
        // 70000 returns false. A quic total above 15000 or a short link total above 55000 also
        // returns false.
        if (values != null) {
            long quicCost = values.get("v_QC_totalcost") == null ? 0 : values.get("v_QC_totalcost");
            long totalcost = values.get("v_totalcost") == null ? 0 : values.get("v_totalcost");
            long titanCost = values.get("v_LL_totalcost") == null ? 0 : values.get("v_LL_totalcost");
            long shortConn = values.get("v_SL_totalcost") == null ? 0 : values.get("v_SL_totalcost");
            long limiteQuic = getMonitorHelper().getTimeLimit().quicLimit;
            long limiteTitan = getMonitorHelper().getTimeLimit().titanLimit;
            long limiteOkhttp = getMonitorHelper().getTimeLimit().okhttpLimit;
            long limitebuffer = getMonitorHelper().getTimeLimit().bufferLimit;
            long limitTotal;
            if (TextUtils.equals(code, "1000")) {
                limitTotal = limiteTitan + limitebuffer;
            } else if (TextUtils.equals(code, "0100")) {
                limitTotal = limiteOkhttp + limitebuffer;
            } else if (TextUtils.equals(code, "1100")) {
                limitTotal = limiteTitan + limiteOkhttp + limitebuffer;
            } else if (TextUtils.equals(code, "0010")) {
                limitTotal = limiteQuic + limitebuffer;
            } else if (TextUtils.equals(code, "0110")) {
                limitTotal = limiteQuic + limiteOkhttp + limitebuffer;
            } else if (TextUtils.equals(code, "1010")) {
                limitTotal = limiteQuic + limiteTitan + limitebuffer;
            } else if (TextUtils.equals(code, "1110")) {
                limitTotal = limiteQuic + limiteTitan + limiteOkhttp + limitebuffer;
            } else {//default :all run at same time
                // Unlisted codes such as "0000" get the widest total limit: all three link limits
                // plus the buffer.
                limitTotal = limiteQuic + limiteTitan + limiteOkhttp + limitebuffer;
            }
            if (totalcost > limitTotal || quicCost > (limiteQuic + limitebuffer)
                    || titanCost > limiteTitan + limitebuffer || shortConn > limiteOkhttp + limitebuffer) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the helper; with the fallback helper, the result is the interface's default.
     */
    public boolean isForeground() {
        return getMonitorHelper().isForeground();
    }

    /**
     * Formats as "exceptionType:<simple name> exceptionStr:<message>"; an IOException with message
     * "reset" gives "exceptionType:IOException exceptionStr:reset". A null argument gives "", and
     * so does a Throwable raised while formatting.
     */
    public static String getExceptionDeatil(Throwable e) {
        if (e == null) {
            return "";
        }

        String ret = "";
        try {
            ret = "exceptionType:" + e.getClass().getSimpleName() + " exceptionStr:" + e.getMessage();
        } catch (Throwable t) {

        }

        return ret;
    }

    /**
     * Convert net type int to str
     *
     * @return statistics net type
     */
    public static String getStatisticsNetTypeStr() {
        // Maps the helper's network type: -1 nonet, 1 wifi, 2 2G, 3 3G, 4 4G, 5 wap, 6 5G,
        // anything else "other". This numbering differs from getStatisticsNetTypeStrFromPnet,
        // where 0 is nonet and 5 is 5G.
        int networkType = getMonitorHelper().getStatisticsNetType();
        if (networkType == -1)
            return "nonet";
        else if (networkType == 2) {
            return "2G";
        } else if (networkType == 3) {
            return "3G";
        } else if (networkType == 4) {
            return "4G";
        } else if (networkType == 6) {
            return "5G";
        } else if (networkType == 1) {
            return "wifi";
        } else if (networkType == 5) {
            return "wap";
        }
        return "other";
    }

    /**
     * Folds the ip types "6", "7" and "8" into "4" and returns any other value unchanged. A null
     * argument throws NullPointerException because the switch is on a String.
     */
    public static String processSLIpType(String iptype) {
        switch (iptype) {
            case "6":
            case "7":
            case "8":
                return "4";
            default:
                return iptype;
        }
    }

    /**
     * Only converts the int to its decimal string; for example 3 becomes "3".
     */
    public static String processPnetdnsType(int typeint) {
        String type = String.valueOf(typeint);
        return type;
    }


    /**
     * Returns null or empty input unchanged. Otherwise the result comes from c in
     * com.melvetor.android.common.b.c.b_2.
     */
    public static String getPMMUrlWithoutQuery(String urlStrParam) {
        if (TextUtils.isEmpty(urlStrParam)) {
            return urlStrParam;
        }
        return com.melvetor.android.common.b.c.b_2.c(urlStrParam);
    }

    /**
     * Prefers the business status code when api time info is used and that code is nonzero;
     * otherwise returns reportCode. For example, (true, 0, 502) gives 502, (true, 40001, 200)
     * gives 40001 and (false, 40001, 200) gives 200.
     */
    public static int getApiReportCode(boolean useApiTimeInfo, int statusCode, int reportCode) {
        if (!useApiTimeInfo || statusCode == 0) {
            return reportCode;
        }
        return statusCode;
    }

    /**
     * Pnet numbering: 0 nonet, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, anything else "other".
     */
    public static String getStatisticsNetTypeStrFromPnet(int type) {
        if (type == 0)
            return "nonet";
        else if (type == 1) {
            return "wifi";
        } else if (type == 2) {
            return "2G";
        } else if (type == 3) {
            return "3G";
        } else if (type == 4) {
            return "4G";
        } else if (type == 5) {
            return "5G";
        }
        return "other";
    }

    /**
     * Limits read from the helper by this class, with Gson names matching the field names. The
     * quic, titan, okhttp and buffer limits feed enableReportCheckFreeze. monitorLimit is the
     * eviction delay. enableLoggerTotalcostLimit is the total cost from which the model detail is
     * attached and the other b_2 call is chosen.
     */
    public static final class TimeLimit {
        @SerializedName("quicLimit")
        public long quicLimit = 10000;
        @SerializedName("titanLimit")
        public long titanLimit = 10000;
        @SerializedName("okhttpLimit")
        public long okhttpLimit = 50000;
        @SerializedName("bufferLimit")
        public long bufferLimit = 5000;
        @SerializedName("monitorLimit")
        public long monitorLimit = 50000;
        @SerializedName("enableLoggerTotalcostLimit")
        public long enableLoggerTotalcostLimit = 1000;

    }


    /**
     * Per-trace-id record that joins the long link data from recordLongLinkTimeInfo with the
     * detail model from requestEnd. reportCMTV reads both and writes v_LL_totalcost back into it.
     */
    public static class RequestTimeCostModel {
        /**
         * Lists the trace state, the long link strings and values, and the attached detail model's
         * own text; the result is sent in and_modelDetail and in eviction error reports. The gap
         * values, the multiset flag and state, the cache and uid states and the extra maps are not
         * included.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("RequestTimeCostModel{");
            sb.append("traceId='").append(traceId).append('\'');
            sb.append(", hasCollectTimeInfoFromLongLink=").append(hasCollectTimeInfoFromLongLink);
            sb.append(", requestDone=").append(requestDone);
            sb.append(", t_report_code='").append(t_report_code).append('\'');
            sb.append(", f_LL_error='").append(f_LL_error).append('\'');
            sb.append(", f_LL_foreground='").append(f_LL_foreground).append('\'');
            sb.append(", f_LL_startground='").append(f_LL_startground).append('\'');
            sb.append(", f_LL_endground='").append(f_LL_endground).append('\'');
            sb.append(", f_LL_startnet='").append(f_LL_startnet).append('\'');
            sb.append(", f_LL_endnet='").append(f_LL_endnet).append('\'');
            sb.append(", f_LL_host='").append(f_LL_host).append('\'');
            sb.append(", f_LL_vip='").append(f_LL_vip).append('\'');
            sb.append(", f_LL_iptype='").append(f_LL_iptype).append('\'');
            sb.append(", f_LL_net='").append(f_LL_net).append('\'');
            sb.append(", f_LL_ipv6='").append(f_LL_ipv6).append('\'');
            sb.append(", f_LL_waitlink='").append(f_LL_waitlink).append('\'');
            sb.append(", f_LL_multiset='").append(f_LL_multiset).append('\'');
            sb.append(", f_LL_apihost='").append(f_LL_apihost).append('\'');
            sb.append(", f_LL_linktype='").append(f_LL_linktype).append('\'');
            sb.append(", f_LL_ziptype='").append(f_LL_ziptype).append('\'');
            sb.append(", v_LL_sendsize=").append(v_LL_sendsize);
            sb.append(", v_LL_recvsize=").append(v_LL_recvsize);
            sb.append(", v_LL_totalcost=").append(v_LL_totalcost);
            sb.append(", v_LL_nettransfer=").append(v_LL_nettransfer);
            sb.append(", v_LL_svrcost=").append(v_LL_svrcost);
            sb.append(", v_LL_send=").append(v_LL_send);
            sb.append(", v_LL_recv=").append(v_LL_recv);
            sb.append(", v_LL_transfer=").append(v_LL_transfer);
            sb.append(", v_LL_inner_imptotal=").append(v_LL_inner_imptotal);
            sb.append(", v_LL_app2native=").append(v_LL_app2native);
            sb.append(", v_LL_native2titan=").append(v_LL_native2titan);
            sb.append(", v_LL_titan2mars=").append(v_LL_titan2mars);
            sb.append(", v_LL_taskqueue=").append(v_LL_taskqueue);
            sb.append(", v_LL_glbcost=").append(v_LL_glbcost);
            sb.append(", v_LL_waitlink=").append(v_LL_waitlink);
            sb.append(", v_LL_req2buf=").append(v_LL_req2buf);
            sb.append(", v_LL_netqueue=").append(v_LL_netqueue);
            sb.append(", v_LL_net2titan=").append(v_LL_net2titan);
            sb.append(", v_LL_buf2resp=").append(v_LL_buf2resp);
            sb.append(", v_LL_nativeontaskend=").append(v_LL_nativeontaskend);
            sb.append(", v_LL_brsize=").append(v_LL_brsize);
            sb.append(", v_LL_busize=").append(v_LL_busize);
            sb.append(", v_LL_ersize=").append(v_LL_ersize);
            sb.append(", v_LL_eusize=").append(v_LL_eusize);
            sb.append(", v_LL_httpbrsize=").append(v_LL_httpbrsize);
            sb.append(", v_LL_httpbusize=").append(v_LL_httpbusize);
            sb.append(", v_LL_taskendcb=").append(v_LL_taskendcb);
            sb.append(", tf_LL_url='").append(tf_LL_url).append('\'');
            sb.append(", requestDetailModel=").append(requestDetailModel);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Defaults seen when requestEnd creates the model and no long link data arrives: "" for
         * most strings, "0" for multiset, cache, uid and net change states, 0 for values, and
         * empty extra maps. f_LL_iptype is "" here, while recordLongLinkTimeInfo writes "0" for a
         * missing key.
         */
        public RequestTimeCostModel() {
            this.t_report_code = "";

            this.f_LL_error = "";
            this.f_LL_foreground = "";
            this.f_LL_startground = "";
            this.f_LL_endground = "";
            this.f_LL_startnet = "";
            this.f_LL_endnet = "";
            this.f_LL_host = "";
            this.f_LL_vip = "";
            this.f_LL_iptype = "";
            this.f_LL_net = "";
            this.f_LL_ipv6 = "";
            this.f_LL_waitlink = "";

            this.f_LL_multiset = "";
            this.f_LL_ismultiset = "0";
            this.f_LL_multisetlink = "0";
            this.f_LL_cachestate_gslb = "0";
            this.f_LL_novauid_state = "0";
            this.f_LL_linknovauid_state = "0";
            this.f_LL_cachestate_httpdns = "0";
            this.f_LL_linkcachestate_gslb = "0";
            this.f_LL_linkcachestate_httpdns = "0";

            this.f_LL_apihost = "";
            this.f_LL_linktype = "";
            this.f_LL_ziptype = "";
            this.f_LL_netchange_state = "0";
            this.v_LL_lastsend_gap = 0;
            this.v_LL_lastrecv_gap = 0;
            this.v_LL_switchground_gap = 0;

            this.v_LL_procstart_gap = 0;
            this.v_LL_sendsize = 0;
            this.v_LL_recvsize = 0;
            this.v_LL_totalcost = 0;
            this.v_LL_nettransfer = 0;
            this.v_LL_svrcost = 0;
            this.v_LL_send = 0;
            this.v_LL_recv = 0;
            this.v_LL_transfer = 0;
            this.v_LL_inner_imptotal = 0;
            this.v_LL_app2native = 0;
            this.v_LL_native2titan = 0;
            this.v_LL_titan2mars = 0;
            this.v_LL_taskqueue = 0;
            this.v_LL_glbcost = 0;
            this.v_LL_waitlink = 0;
            this.v_LL_req2buf = 0;
            this.v_LL_netqueue = 0;
            this.v_LL_net2titan = 0;
            this.v_LL_buf2resp = 0;
            this.v_LL_nativeontaskend = 0;

            this.v_LL_brsize = 0;
            this.v_LL_busize = 0;
            this.v_LL_ersize = 0;
            this.v_LL_eusize = 0;
            this.v_LL_httpbrsize = 0;
            this.v_LL_httpbusize = 0;
            this.v_LL_taskendcb = 0;
            this.f_exp_map = new HashMap<>();
            this.v_exp_map = new HashMap<>();
            this.tf_LL_url = "";
        }

        /**
         * Map key for this model; toString and the eviction error report include it.
         */
        String traceId;
        boolean hasCollectTimeInfoFromLongLink;// 是否已经采集到来自长链的时间信息
        /**
         * Set only by requestEnd; tryReportCmtv reports nothing until it is true.
         */
        boolean requestDone;
        /**
         * Long link report code. reportCMTV uses it as the titan-link error when resp_code is -1,
         * and reportHostSchedule uses it as the long link t_code when no positive status code is
         * set.
         */
        String t_report_code;
        //StringKey
        String f_LL_error;
        String f_LL_foreground;
        String f_LL_startground;
        String f_LL_endground;
        String f_LL_startnet;
        String f_LL_endnet;
        String f_LL_host;
        String f_LL_vip;
        String f_LL_iptype;
        String f_LL_net;
        String f_LL_ipv6;
        String f_LL_waitlink;

        String f_LL_multiset;
        String f_LL_ismultiset;
        String f_LL_multisetlink;
        String f_LL_cachestate_gslb;
        String f_LL_novauid_state;
        String f_LL_linknovauid_state;
        String f_LL_cachestate_httpdns;
        String f_LL_linkcachestate_gslb;
        String f_LL_linkcachestate_httpdns;

        String f_LL_apihost;
        String f_LL_linktype;
        String f_LL_ziptype;
        String f_LL_netchange_state;

        //TimeKey
        long v_LL_lastsend_gap;
        long v_LL_lastrecv_gap;
        long v_LL_switchground_gap;
        long v_LL_procstart_gap;
        long v_LL_sendsize;
        long v_LL_recvsize;
        /**
         * Not set by recordLongLinkTimeInfo; reportCMTV fills it from the detail model's long link
         * start and end timestamps.
         */
        long v_LL_totalcost;
        /**
         * Derived in recordLongLinkTimeInfo as transfer plus send plus receive, minus the server
         * cost.
         */
        long v_LL_nettransfer;
        long v_LL_svrcost;
        long v_LL_send;
        long v_LL_recv;
        long v_LL_transfer;
        long v_LL_inner_imptotal;
        long v_LL_app2native;
        long v_LL_native2titan;
        long v_LL_titan2mars;
        long v_LL_taskqueue;
        long v_LL_glbcost;
        long v_LL_waitlink;
        long v_LL_req2buf;
        long v_LL_netqueue;
        long v_LL_net2titan;
        long v_LL_buf2resp;
        long v_LL_nativeontaskend;
        long v_LL_brsize;
        long v_LL_busize;
        long v_LL_ersize;
        long v_LL_eusize;
        long v_LL_httpbrsize;
        long v_LL_httpbusize;
        long v_LL_taskendcb;

        /**
         * Extra string and long entries whose keys start with "f_exp" and "v_exp"; reportCMTV
         * merges them into its field and value maps.
         */
        Map<String, String> f_exp_map;
        Map<String, Long> v_exp_map;
        /**
         * Long link URL from the detail map's t_url key; reportCMTV uses it for the long link api
         * item.
         */
        String tf_LL_url;

        /**
         * Attached by requestEnd and null until then, which keeps tryReportCmtv and reportCMTV
         * from reporting.
         */
        RequestDetailModel requestDetailModel;

    }
}
