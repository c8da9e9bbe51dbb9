package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.d.b_2;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.pent.PnetDetailModelItem;
import java.util.HashMap;
import java.util.Map;

public class RequestTimeCostMonitor {

    /**
     * Reports one record per link whose digit in code is '1': first digit long link, second short
     * link, third quic. The same three maps are reused and overwritten for each link, so keys set
     * by an earlier branch and not reset by a later one carry over into the later report. Codes
     * shorter than four characters report nothing.
     */
    private void reportHostSchedule(String currentHost, RequestTimeCostModel model, String code, HashMap<String, String> tmpSLRequestErrorRecord, HashMap<String, Long> tmpSLRequestCostRecord) {
        // Hosts outside the configured pattern are dropped before any tag is built.
        if (!getMonitorHelper().isHostMatched(currentHost)) {
            b_2.c("RequestTimeCostMonitor", "reportHostSchedule: host:%s not hit pattern, return.", currentHost);
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> stringFields = new HashMap<>();
        HashMap<String, Object> values = new HashMap<>();


        tags.put("t_titanver", model.requestDetailModel.titanVer);
        // Only a link type equal to exactly "00000001" sets this flag; any other value, including
        // empty, gives "0".
        tags.put("t_issetlink", TextUtils.equals("00000001", model.f_LL_linktype) ? "1" : "0");

        final String simOperator = getMonitorHelper().getSimOperator();
        // "wifi" and "nonet" are passed through without the operator-code check; other values are
        // kept only if the helper accepts them as an operator code, otherwise grouped as "other".
        if ("wifi".equals(simOperator) || "nonet".equals(simOperator)) {
            tags.put("t_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
        } else {
            if (getMonitorHelper().isValidOperatorCode(simOperator)) {
                tags.put("t_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
            } else {
                tags.put("t_operator", "other");
            }
        }
        String appId = "1";
        tags.put("t_appid", TextUtils.isEmpty(appId) ? "-" : appId);
        tags.put("t_host", currentHost);

        stringFields.put("f_operator", TextUtils.isEmpty(simOperator) ? "-" : simOperator);
        // Missing map entries are reported as "-" so every field key is always present.
        stringFields.put("f_path", tmpSLRequestErrorRecord.get("f_path") != null ? tmpSLRequestErrorRecord.get("f_path") : "-");
        stringFields.put("real_cip", TextUtils.isEmpty(model.requestDetailModel.clientIp) ? "-" : model.requestDetailModel.clientIp);
        stringFields.put("f_cache_cip", TextUtils.isEmpty(model.requestDetailModel.cachedClientIp) ? "-" : model.requestDetailModel.cachedClientIp);

        if (code.length() >= 4) {
            if (code.charAt(0) == '1') {
                tags.put("t_linktype", "1");
                // A positive long-link status code takes priority; otherwise the report code and
                // the stored error text are used.
                if (model.requestDetailModel.LL_status_code > 0) {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.LL_status_code));
                    stringFields.put("f_error", String.valueOf(model.requestDetailModel.LL_status_code));
                } else {
                    tags.put("t_code", model.t_report_code);
                    stringFields.put("f_error", TextUtils.isEmpty(model.f_LL_error) ? "-" : model.f_LL_error);
                }

                tags.put("t_iptype", TextUtils.isEmpty(model.f_LL_iptype) ? "-" : model.f_LL_iptype);
                String vip = model.f_LL_vip;
                // Addresses the helper classes as local are grouped under one "local" tag, while
                // the raw address still goes to f_vip.
                if (getMonitorHelper().isLocalVip(vip)) {
                    tags.put("t_vip", "local");
                } else
                    tags.put("t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                stringFields.put("f_cachestate_gslb", TextUtils.isEmpty(model.f_LL_linkcachestate_gslb) ? "-" : model.f_LL_linkcachestate_gslb);
                stringFields.put("f_ismultiset", TextUtils.isEmpty(model.f_LL_ismultiset) ? "-" : model.f_LL_ismultiset);
                values.put("v_totalcost", model.v_LL_totalcost);
                values.put("v_svrcost", model.v_LL_svrcost);
                values.put("v_networkcost", model.v_LL_transfer);
                getMonitorHelper().reportScheduleHost(tags, stringFields, values);

                b_2.b("RequestTimeCostMonitor", "reportHostSchedule titan: tags" + tags + " fields:" + stringFields + " data:" + values);

            }
            if (code.charAt(1) == '1') {
                tags.put("t_linktype", "2");
                PnetDetailModelItem pnetDetailModelItem = null;

                if (model.requestDetailModel.pnetDetailModel != null) {
                    pnetDetailModelItem = model.requestDetailModel.pnetDetailModel.a();
                }
                RequestDetailModel.RetryDetailModel retryDetailModel = model.requestDetailModel.getCurrentRetryDetailModel();
                // Error source priority for the short link: the retry record's status code if
                // positive, else the recorded short-link error; without a retry record, the pnet
                // error when the pnet link was used; else "-1".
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
                // A missing cost is reported as 0 rather than left out, so every report carries
                // all three values.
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
                // A positive quic status code is used for both tag and error; otherwise the tag
                // falls back to the other quic status field and the error text comes from the
                // record map.
                if (model.requestDetailModel.f_QC_status_code > 0) {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.f_QC_status_code));
                    stringFields.put("f_error", String.valueOf(model.requestDetailModel.f_QC_status_code));
                } else {
                    tags.put("t_code", String.valueOf(model.requestDetailModel.and_QC_statuscode));
                    stringFields.put("f_error", tmpSLRequestErrorRecord.get("f_QC_error") != null ? tmpSLRequestErrorRecord.get("f_QC_error") : "-");
                }

                // The quic report has no IP type or GSLB cache state, so both are fixed to "-".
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

                // Network cost is transfer plus send plus received data minus server time, e.g.
                // 120 + 30 + 50 - 80 = 120. It can go negative if the server time is larger.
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
        // A null map skips every check and returns true, so missing cost data never suppresses a
        // report.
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
            // The code string marks which links ran, one digit each: first long link, second short
            // link, third quic. The allowed total is the sum of the limits of the links that ran
            // plus the buffer; with defaults, "1100" gives 10000 + 50000 + 5000 = 65000.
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
                limitTotal = limiteQuic + limiteTitan + limiteOkhttp + limitebuffer;
            }
            // Each per-link cost is also checked against its own limit plus the buffer, so one
            // slow link fails the check even when the total is within range. A cost absent from
            // the map counts as 0 and never exceeds.
            if (totalcost > limitTotal || quicCost > (limiteQuic + limitebuffer)
                    || titanCost > limiteTitan + limitebuffer || shortConn > limiteOkhttp + limitebuffer) {
                return false;
            }
        }
        return true;
    }

    public boolean isForeground() {
        return getMonitorHelper().isForeground();
    }

    /**
     * Null gives an empty string. Any throwable raised while building the text also leaves the
     * result empty instead of propagating.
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
        // The helper's numeric type is mapped to a label; unlisted values, including 0, become
        // "other". This mapping differs from the pnet one below, where 0 means no network and 5
        // means 5G.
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
     * Types 6, 7 and 8 are merged into "4" for reporting; all others pass unchanged. A null
     * argument throws, since switching on a String dereferences it.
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

    public static String processPnetdnsType(int typeint) {
        String type = String.valueOf(typeint);
        return type;
    }


    public static String getPMMUrlWithoutQuery(String urlStrParam) {
        // Null and empty input are returned as they are, without stripping.
        if (TextUtils.isEmpty(urlStrParam)) {
            return urlStrParam;
        }
        return com.melvetor.android.common.b.c.b_2.c(urlStrParam);
    }

    /**
     * The status code replaces the report code only when API time info is in use and the status is
     * nonzero.
     */
    public static int getApiReportCode(boolean useApiTimeInfo, int statusCode, int reportCode) {
        if (!useApiTimeInfo || statusCode == 0) {
            return reportCode;
        }
        return statusCode;
    }

    /**
     * Pnet network types use their own numbering; anything outside 0 to 5 becomes "other".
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
     * Default time limits used when no configuration overrides them. The serialized names match
     * the field names so configuration keys map directly.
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


    public static class RequestTimeCostModel {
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
         * String fields start empty and state flags start at "0", so reports built from an
         * unfilled model never carry null strings; requestDetailModel and traceId are still left
         * null.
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

        String traceId;
        /**
         * Set once timing data from the long link has been collected.
         */
        boolean hasCollectTimeInfoFromLongLink;// 是否已经采集到来自长链的时间信息
        boolean requestDone;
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
        long v_LL_totalcost;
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

        Map<String, String> f_exp_map;
        Map<String, Long> v_exp_map;
        String tf_LL_url;

        RequestDetailModel requestDetailModel;

    }

}
