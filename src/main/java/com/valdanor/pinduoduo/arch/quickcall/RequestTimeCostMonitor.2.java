package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;
import android.util.Pair;
import com.valdanor.core.a.a_2;
import com.valdanor.core.d.b_2;
import com.valdanor.pinduoduo.arch.http.api.RequestDetailModel;
import com.valdanor.pinduoduo.arch.quickcall.iptest.IpCheckUtils;
import com.valdanor.pinduoduo.pent.PnetDetailModelItem;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers the timing, link and size details of one request into tag, string and long maps and
 * hands them to the monitor helper. requestTimeCostModelHashMap is only read here for its size,
 * which goes into the log lines.
 */
public class RequestTimeCostMonitor {
    private final HashMap<String, RequestTimeCostModel> requestTimeCostModelHashMap = new HashMap<>();

    /**
     * Builds the timing and link details of one request and reports them.
     */
    private void reportCMTV(RequestTimeCostModel reportModel) {
        // Nothing is built when monitoring is off or when the request opted out of reporting.
        if (!getMonitorHelper().enableMonitor()) {
            return;
        }
        if (reportModel == null || reportModel.requestDetailModel == null) {
            return;
        }
        RequestDetailModel requestDetailModel = reportModel.requestDetailModel;
        if (!requestDetailModel.enable_report_this_api) {
            b_2.c("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV", requestDetailModel.traceId);
            return;
        }
        HashMap<String, String> tagHashMap = new HashMap<>();
        HashMap<String, String> dataHashMap = new HashMap<>();
        HashMap<String, Long> longDataHashMap = new HashMap<>();
        String chiruOrgansition = TextUtils.isEmpty(requestDetailModel.chiruOrg) ? "-" : requestDetailModel.chiruOrg;
        String f_custom_timeout = "-";
        // A custom timeout is reported only for requests with a trace id and a positive timeout.
        // Otherwise it is "-".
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
        PnetDetailModelItem pnetItem = requestDetailModel.pnetDetailModel != null
                ? requestDetailModel.pnetDetailModel.a() : null;
        // On the okhttp backup path only the end foreground and network state are sampled here.
        // The start values are left as they were.
        if (requestDetailModel.use_okhttp_backup) {
            requestDetailModel.tf_SL_endground = getMonitorHelper().isForeground() ? "1" : "0";
            requestDetailModel.tf_SL_endnet = getStatisticsNetTypeStr();
        } else if (pnetItem != null) {
            requestDetailModel.tf_SL_endground = pnetItem.endForeground ? "1" : "0";
            requestDetailModel.tf_SL_endnet = getStatisticsNetTypeStrFromPnet(pnetItem.endNettype);
            requestDetailModel.tf_SL_startground = pnetItem.startForeground ? "1" : "0";
            requestDetailModel.tf_SL_startnet = getStatisticsNetTypeStrFromPnet(pnetItem.startNettype);
        }

        // Each gap below is reported as 0 unless both timestamps are positive. This keeps unset
        // timestamps from producing large bogus values.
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
        // The callback gap follows the client that issued the request: the quic-call gap for qc
        // requests and the http-call gap otherwise.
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
        long llTotalCost = 0;
        if (requestDetailModel.LL_start_ts > 0 && requestDetailModel.LL_end_ts > 0) {
            // The long link total is written back into the report model. The later put of
            // reportModel.v_LL_totalcost under the same key therefore reports this value when it
            // was computed.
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
        // When both are present, the okhttp retry record takes precedence over the pnet item for
        // the short link costs.
        if (curRetryDetailModel != null) {
            // A non-zero okhttp status code takes precedence. Otherwise the biz code stands in as
            // the error.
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
                // The handshake cost must be computed before this line, because the TCP cost
                // excludes it. For example, with connect from 10 to 80 and TLS from 30 to 70, the
                // TCP cost is 70 - 40 = 30.
                SL_TCP_COST = curRetryDetailModel.connect_end_Ts - curRetryDetailModel.connect_start_ts - SL_HANDLESHAKE_COST;
            }
            // A connect failure timestamp takes precedence over a connect end when both are set,
            // because this assignment comes last.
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

        // The quic network cost is the client send, transfer and receive time less the server
        // time. For example, 10 + 80 + 20 - 50 = 60.
        long qcNetworkCost = requestDetailModel.v_QC_c_send + requestDetailModel.v_QC_c_transfer
                + requestDetailModel.v_QC_c_recv_data - requestDetailModel.v_QC_svrcost;
        // The quic foreground is "1" only when the request both started and ended in the
        // foreground.
        String qcForeground = TextUtils.equals("1", requestDetailModel.f_QC_startground)
                && TextUtils.equals("1", requestDetailModel.f_QC_endground) ? "1" : "0";

        // t_linktype digits: long link, short link, quic, unused
        String linkType = "";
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

        // The branch order decides the link type. Quic wins first. Okhttp wins unless the titan
        // long link was both tried and used. Titan wins next. Everything else is reported as
        // "0000".
        if (requestDetailModel.and_quic_link) {
            linkType = "0010";
            // A response code of -1 means no HTTP status was received, so the link's own error
            // code is reported instead.
            if (requestDetailModel.resp_code == -1) {
                linkTypeError = "" + requestDetailModel.and_quic_exception_code;
            } else if (requestDetailModel.resp_code > 50000) {
                linkTypeError = "" + requestDetailModel.resp_code * -1;
            } else {
                linkTypeError = "" + requestDetailModel.resp_code;
            }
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
            // If the URL cannot be parsed, scheme, host and path stay empty and f_url is cleared,
            // so the report still goes out.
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
            // The first digit marks a titan attempt and the third marks a quic attempt. The okhttp
            // link always sets the second digit.
            if (requestDetailModel.and_try_titan_link) {
                linkType = requestDetailModel.and_quic_tryquic ? "1110" : "1100";
            } else {
                linkType = requestDetailModel.and_quic_tryquic ? "0110" : "0100";
            }
            // Without an HTTP status, the okhttp status code is used when it is non-zero and the
            // biz code otherwise. The pnet error follows if there is no retry record, and an empty
            // string if neither exists.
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
            if (requestDetailModel.QC_start_ts > 0 && requestDetailModel.SL_end_ts > 0) {
                impTotal = requestDetailModel.SL_end_ts - requestDetailModel.QC_start_ts;
            }
            if (requestDetailModel.SL_end_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
                handleResp = requestDetailModel.handleresp_api_end_ts - requestDetailModel.SL_end_ts;
            }
            f_ismultiset = requestDetailModel.f_SL_ismultiset;
            f_cachestate_gslb = requestDetailModel.f_SL_cachestate_gslb;
            f_cachestate_httpdns = requestDetailModel.f_SL_cachestate_httpdns;
            if (curRetryDetailModel != null) {
                f_vip = curRetryDetailModel.tf_SL_vip;
                svrCost = curRetryDetailModel.v_SL_svrcost;
                sendSize = curRetryDetailModel.v_SL_sendsize;
                recvSize = curRetryDetailModel.v_SL_recvsize;
                t_net = requestDetailModel.tf_SL_endnet;
                // The short link foreground is "1" only when the link both started and ended in
                // the foreground.
                t_foreground = TextUtils.equals("1", requestDetailModel.tf_SL_startground)
                        && TextUtils.equals("1", requestDetailModel.tf_SL_endground) ? "1" : "0";
                t_iptype = processSLIpType(curRetryDetailModel.tf_SL_iptype);
                // validIptype stays "1" unless both ids are present and differ.
                if (!TextUtils.isEmpty(curRetryDetailModel.af_SL_iptype_uniqueId)
                        && !TextUtils.isEmpty(curRetryDetailModel.af_SL_lookup_iptype_uniqueId)) {
                    validIptype = TextUtils.equals(curRetryDetailModel.af_SL_iptype_uniqueId,
                            curRetryDetailModel.af_SL_lookup_iptype_uniqueId) ? "1" : "0";
                }
                // Reuse is reported as "0" only when the ip type matches and a lookup id exists. A
                // missing lookup id counts as a reused link.
                if (!TextUtils.equals(validIptype, "0")
                        && !TextUtils.isEmpty(curRetryDetailModel.af_SL_lookup_iptype_uniqueId)) {
                    linkReuse = "0";
                } else {
                    linkReuse = "1";
                }
                if (curRetryDetailModel.SL_resp_ts > 0 && requestDetailModel.SL_imptotal_start_ts > 0) {
                    slImpTotal = curRetryDetailModel.SL_resp_ts - requestDetailModel.SL_imptotal_start_ts;
                }
                if (curRetryDetailModel.SL_send_ts > 0 && curRetryDetailModel.SL_resp_ts > 0) {
                    SL_NETWORK_COST = curRetryDetailModel.SL_resp_ts - curRetryDetailModel.SL_send_ts;
                }
                if (requestDetailModel.SL_end_ts > 0 && curRetryDetailModel.SL_resp_ts > 0) {
                    slCheckResult = requestDetailModel.SL_end_ts - curRetryDetailModel.SL_resp_ts;
                }
                // The network cost is what remains after DNS, TLS, TCP and server time are taken
                // out. For example, 200 - 20 - 40 - 30 - 50 = 60. The result can be negative when
                // the parts exceed the measured total.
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
                // In the pnet case SL_NETWORK_COST was already set from pnetItem.connTotal above.
                // SL_NETWORK_COST is otherwise 0, so the result may be negative.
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
            // This is the long link with an optional quic attempt. The second digit stays 0
            // because no short link was used.
            linkType = requestDetailModel.and_quic_tryquic ? "1010" : "1000";
            if (requestDetailModel.resp_code == -1) {
                // The long link has no status of its own in this case, so the report model's code
                // is used.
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
                    // The host comes from the long link model rather than from the parsed URL.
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
            if (requestDetailModel.LL_end_ts > 0 && requestDetailModel.QC_start_ts > 0) {
                impTotal = requestDetailModel.LL_end_ts - requestDetailModel.QC_start_ts;
            }
            if (requestDetailModel.LL_end_ts > 0 && requestDetailModel.handleresp_api_end_ts > 0) {
                handleResp = requestDetailModel.handleresp_api_end_ts - requestDetailModel.LL_end_ts;
            }
            f_ismultiset = reportModel.f_LL_ismultiset;
            f_cachestate_gslb = reportModel.f_LL_cachestate_gslb;
            f_cachestate_httpdns = reportModel.f_LL_cachestate_httpdns;
            // The titan branch reasserts the computed total. It is 0 when either long link
            // timestamp was missing.
            reportModel.v_LL_totalcost = llTotalCost;
            // the long link reports no short link costs except the transfer cost
            SL_DNS_COST = 0;
            SL_TCP_COST = 0;
            SL_HANDLESHAKE_COST = 0;
            SL_SEND_COST = 0;
            SL_RECV_COST = 0;
        } else {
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
        // Experiment and pass-through maps are merged before the fixed keys. A fixed key written
        // later with the same name overrides them.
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
        if (requestDetailModel.networkOptExpModel != null) {
            Pair reportData = requestDetailModel.networkOptExpModel.getReportData();
            // The pair's halves are cast to HashMap. getReportData() must return a non-null pair
            // whose halves are HashMaps, or null halves.
            if (reportData.first != null && !((HashMap) reportData.first).isEmpty()) {
                dataHashMap.putAll((Map<String, String>) reportData.first);
            }
            if (reportData.second != null && !((HashMap) reportData.second).isEmpty()) {
                longDataHashMap.putAll((Map<String, Long>) reportData.second);
            }
        }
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
        // Retry-record keys and pnet keys are exclusive. Only the source chosen above fills the
        // short link details.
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
            // The pnet DNS type is mapped again here, so f_SL_iptype matches t_iptype for pnet.
            dataHashMap.put("f_SL_iptype", processPnetdnsType(pnetItem.dnsType));
            dataHashMap.put("f_SL_linkreuse", linkReuse);
            dataHashMap.put("f_SL_reusetls", reuseTls);
            // The ipv6 flag is derived from the literal ip rather than from a recorded field.
            dataHashMap.put("f_SL_ipv6", IpCheckUtils.isIPv6LiteralAddress(pnetItem.ip) ? "1" : "0");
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

        boolean enableReportToPmmWithPath = getMonitorHelper().enableReportWithPath(retPath);
        String modelDetail = reportModel.toString();
        // The model dump is attached when the flag is on, which it is by default, or when the
        // request is slow enough to be logged at the higher level.
        if (a_2.a().isFlowControl("ab_enable_report_and_modelDetail_60700", true)
                || totalCost >= getMonitorHelper().getTimeLimit().enableLoggerTotalcostLimit) {
            dataHashMap.put("and_modelDetail", modelDetail);
        }

        // Samples that fail the freeze check go only to the bad case group. They skip the path,
        // host and per-link api reports.
        if (enableReportCheckFreeze(longDataHashMap, linkType)) {
            getMonitorHelper().report(tagHashMap, dataHashMap, longDataHashMap);
            reportHostSchedule(retHost, reportModel, linkType, dataHashMap, longDataHashMap);
            if (enableReportToPmmWithPath) {
                // The tags are copied so that t_path and t_chiru_org go only to the core api
                // report and not into tagHashMap, which is reused later.
                HashMap<String, String> tagHashMapWithPath = new HashMap<>(tagHashMap);
                tagHashMapWithPath.put("t_path", retPath);
                tagHashMapWithPath.put("t_chiru_org", chiruOrgansition);
                // These removals change the shared dataHashMap. They take effect after report()
                // and reportHostSchedule() have read it, but they do affect the api error report
                // and the retry bad-case reports below. Those therefore lack f_path and
                // f_chiru_org whenever the path report is enabled.
                dataHashMap.remove("f_path");
                dataHashMap.remove("f_chiru_org");
                getMonitorHelper().reportCoreApi(tagHashMapWithPath, dataHashMap, longDataHashMap);
                b_2.c("RequestTimeCostMonitor", "reportCMTV: path:" + retPath);
            }
            if (getMonitorHelper().reportApi()) {
                boolean isH5 = "android_h5".equals(requestDetailModel.platform);
                //上报qc的api
                if (linkType.charAt(2) == '1' && requestDetailModel.and_QC_can_report_pmm) {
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
                    long llCost = reportModel.v_LL_send + reportModel.v_LL_recv + reportModel.v_LL_transfer;
                    // If the send, receive and transfer parts sum to zero or less, the long link's
                    // inner total is used instead.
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
                    int code = 0;
                    if (requestDetailModel.use_pnet_link) {
                        code = requestDetailModel.and_PN_statuscode;
                    } else if (curRetryDetailModel != null) {
                        code = curRetryDetailModel.and_SL_okhttp_statuscode;
                    }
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

        if (a_2.a().isFlowControl("ab_network_api_error_6230", false)) {
            int apiErrorCode = 200;
            try {
                apiErrorCode = Integer.parseInt(linkTypeError);
            } catch (NumberFormatException e) {
                // an empty or non-numeric error code is not reported as an api error
            }
            // The api error report fires only for numeric codes other than 200. The quic and long
            // link codes above can be negative.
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
        // Slow requests are logged at a higher level so that they are kept. Others go to the
        // verbose log.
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
                && a_2.a().isFlowControl("ab_enable_report_retryDetail_55500", true)) {
            String retryLinkReuse = linkReuse;
            // The loop stops before the last entry. The last entry is taken to be the current
            // retry, which was already reported through curRetryDetailModel above. That is why the
            // guard needs size() > 1.
            for (int i = 0; i < requestDetailModel.retryDetailModels.size() - 1; i++) {
                RequestDetailModel.RetryDetailModel retryItem = requestDetailModel.retryDetailModels.get(i);
                if (retryItem == null) {
                    continue;
                }
                // SL_DNS_COST and the other SL_* cost variables are shared with the final report
                // and are not reset per retry. When a retry lacks a timestamp pair, it reports the
                // value left by the previous retry, or by the final request for the first retry.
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
                String retryValidIptype;
                if (!TextUtils.isEmpty(retryItem.af_SL_iptype_uniqueId)
                        && !TextUtils.isEmpty(retryItem.af_SL_lookup_iptype_uniqueId)
                        && !TextUtils.equals(retryItem.af_SL_iptype_uniqueId, retryItem.af_SL_lookup_iptype_uniqueId)) {
                    retryValidIptype = "0";
                } else {
                    retryValidIptype = "1";
                }
                // Once retryLinkReuse becomes "1" it never returns to "0", so every later retry
                // also reports reuse. It starts from the final request's linkReuse.
                if (TextUtils.equals(retryValidIptype, "0") || TextUtils.isEmpty(retryItem.af_SL_lookup_iptype_uniqueId)) {
                    retryLinkReuse = "1";
                }
                // Copies are made so that the per-retry overrides below do not change the maps
                // that were already reported for this round.
                HashMap<String, String> dataHashMap2 = new HashMap<>(dataHashMap);
                HashMap<String, String> tagHashMap2 = new HashMap<>(tagHashMap);
                HashMap<String, Long> longDataHashMap2 = new HashMap<>(longDataHashMap);
                // Earlier retries are always marked as invalid samples, whatever
                // isNetworkCostLegal was for the request.
                longDataHashMap2.put("v_validReport", 0L);
                // This is a new key, av_currentRetryIndex, and it holds the loop index i. It sits
                // beside the request's av_current_retry_index rather than replacing it.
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
                // Each retry's maps become the base for the next one, so later retries start from
                // the values set for the previous retry rather than from the final request's maps.
                // Keys a retry does not overwrite carry over from earlier retries.
                longDataHashMap = longDataHashMap2;
                // The reassignment also feeds the next iteration's copies. The caller's view of
                // dataHashMap is not used after this loop.
                dataHashMap = dataHashMap2;
                tagHashMap = tagHashMap2;
            }
        }
    }
}
