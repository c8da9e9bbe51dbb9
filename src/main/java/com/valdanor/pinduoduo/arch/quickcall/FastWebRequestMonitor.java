/*
 * Turns per-request FastWebDetailModel timings into monitoring reports. Reports are sent on the
 * network handler thread one second after reportFastWeb is called. A process-wide singleton holds
 * a list of paths read from configuration and refreshed by a change listener. Requests whose path
 * is in that list also send a second, multi-active report. fromCall and fromResponse read the
 * detail model from the okhttp request tag.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Call;

public class FastWebRequestMonitor {
    private static volatile FastWebRequestMonitor instance;
    private List<String> reportPaths = new ArrayList<>();

    private FastWebRequestMonitor() {
        // The default value is a JSON array holding one path, and it applies when the key is
        // unset.
        String fastWebPartReportConfig = Configuration.getInstance().getConfiguration("Network.config_for_fast_web_part_report", "[\"/sub_often_buy_goods.html\"]");
        if (!TextUtils.isEmpty(fastWebPartReportConfig)) {
            try {
                // A parse failure or a null result keeps the previous list, which starts out
                // empty.
                List<String> tempList = JSONFormatUtils.fromJson(fastWebPartReportConfig, List.class);
                if (tempList != null) {
                    reportPaths = tempList;
                }
            } catch (Exception e) {
                Logger.e("FastWebRequestMonitor", "fastWebPartReportConfig parse error" + e.toString());
            }
        }
        Logger.i("FastWebRequestMonitor", "fastWebPartReportConfig: " + reportPaths);

        // The listener replaces the whole list on each valid update; an empty new value or a parse
        // error leaves the current list unchanged.
        Configuration.getInstance().registerListener("Network.config_for_fast_web_part_report", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if ("Network.config_for_fast_web_part_report".equals(key)) {
                    if (!TextUtils.isEmpty(newValue)) {
                        try {
                            List<String> tempList = JSONFormatUtils.fromJson(newValue, List.class);
                            if (tempList != null) {
                                reportPaths = tempList;
                                Logger.i("FastWebRequestMonitor", "fastWebPartReportConfig changed: " + reportPaths);
                            }
                        } catch (Exception e) {
                            Logger.e("FastWebRequestMonitor", "fastWebPartReportConfig parse error" + e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses double-checked locking on the volatile field, so the constructor, including listener
     * registration, runs at most once.
     */
    public static FastWebRequestMonitor getInstance() {
        if (instance == null) {
            synchronized (FastWebRequestMonitor.class) {
                if (instance == null) {
                    instance = new FastWebRequestMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a null call or request, or when the request has no FastWebDetailModel tag.
     */
    public static FastWebDetailModel fromCall(Call call) {
        if (call == null || call.request() == null) {
            return null;
        }
        return call.request().tag(FastWebDetailModel.class);
    }

    public static FastWebDetailModel fromResponse(Request response) {
        if (response != null) {
            return response.tag(FastWebDetailModel.class);
        }
        return null;
    }

    /**
     * 报多活相关指标
     */
    private void reportMultiActive(FastWebDetailModel detail) {
        // Sends report 91018 with the code, host, path, scheme and the multi-active flags as
        // strings. It also sends the redirect host, with an empty string for null, and the
        // multi-active cost.
        Logger.i("FastWebRequestMonitor", "fastWebPartReportPathList enable");
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> extras = new HashMap<>();
        HashMap<String, Long> longMap = new HashMap<>();

        tags.put("t_code", String.valueOf(detail.code));
        tags.put("t_host", detail.host);
        tags.put("t_path", detail.path);
        tags.put("t_scheme", detail.scheme);

        tags.put("t_is_multi_active_func_enable", (detail.isMultiActiveFuncEnable ? "true" : "false"));
        tags.put("t_is_multi_active_config_enable", (detail.isMultiActiveConfigEnable ? "true" : "false"));
        tags.put("t_is_multi_active_success", (detail.isMultiActiveSuccess ? "true" : "false"));

        extras.put("t_multi_active_redirect_host", (detail.multiActiveRedirectHost == null ? "" : detail.multiActiveRedirectHost));

        // The cost is reported only if both timestamps are positive and end follows start;
        // otherwise it is -1. For example, start 1000 and end 1250 give 250.
        if (detail.multiActiveStartTime > 0 && detail.multiActiveEndTime > 0 && detail.multiActiveEndTime > detail.multiActiveStartTime) {
            longMap.put("v_multi_active_cost_time", (detail.multiActiveEndTime - detail.multiActiveStartTime));
        } else {
            longMap.put("v_multi_active_cost_time", -1L);
        }

        CustomReport report = new CustomReport.CustomReportBuilder()
                .setReportId(91018L)
                .setTags(tags)
                .setExtras(extras)
                .setLongFields(longMap)
                .build();
        ITracker.PMMReport().report(report);
    }

    /**
     * fastweb监控上报
     */
    public void reportFastWeb(FastWebDetailModel detail) {
        // The report is built after a 1000 ms delay on the shared network handler, so it reads the
        // model's fields as they stand at that time, not at call time.
        NetworkHandlerHolder.getHandler().postDelayed("FastWebRequestMonitor#report", new Runnable() {
            @Override
            public void run() {
                // A null model is logged and produces no report.
                if (detail == null) {
                    Logger.e("FastWebRequestMonitor", "fastwebModel is null ignore this report");
                } else {
                    HashMap<String, String> tags = new HashMap<>();
                    HashMap<String, String> extras = new HashMap<>();
                    HashMap<String, Long> longMap = new HashMap<>();
                    long backUpRetryGapCost = 0;
                    // Each duration below stays 0 unless both of its timestamps are positive.
                    if (detail.callStartTs > 0 && detail.backupRetryStartTs > 0) {
                        backUpRetryGapCost = detail.backupRetryStartTs - detail.callStartTs;
                    }

                    long totalCost = 0;
                    if (detail.callStartTs > 0 && detail.callbackTs > 0) {
                        totalCost = detail.callbackTs - detail.callStartTs;
                    }

                    //计算实际请求总时长
                    long realCost = totalCost;
                    // Subtracts the time before the backup retry started. For example, callStart
                    // 1000, backupRetryStart 1300 and callback 2000 give a total of 1000, a gap of
                    // 300 and a real cost of 700.
                    if (backUpRetryGapCost > 0) {
                        realCost = totalCost - backUpRetryGapCost;
                    }

                    long dnsCost = 0;
                    if (detail.dnsEndTs > 0 && detail.dnsStartTs > 0) {
                        dnsCost = detail.dnsEndTs - detail.dnsStartTs;
                    }

                    long sendBodyCost = 0;
                    if (detail.requestBodyEndTs > 0 && detail.requestBodyStartTs > 0) {
                        sendBodyCost = detail.requestBodyEndTs - detail.requestBodyStartTs;
                    }

                    long sendHeaderCost = 0;
                    if (detail.requestHeadersEndTs > 0 && detail.requestHeadersStartTs > 0) {
                        sendHeaderCost = detail.requestHeadersEndTs - detail.requestHeadersStartTs;
                    }

                    // The send cost is the header time plus the body time.
                    long send_cost = sendHeaderCost + sendBodyCost;

                    long read_cost = 0;
                    if (detail.responseBodyEndTs > 0 && detail.responseBodyStartTs > 0) {
                        read_cost = detail.responseBodyEndTs - detail.responseBodyStartTs;
                    }

                    long transfer_cost = 0;
                    if (detail.responseHeadersEndTs > 0 && detail.responseHeadersStartTs > 0) {
                        transfer_cost = detail.responseHeadersEndTs - detail.responseHeadersStartTs;
                    }

                    long sslcost = 0;
                    if (detail.secureConnectEndTs > 0 && detail.secureConnectStartTs > 0) {
                        sslcost = detail.secureConnectEndTs - detail.secureConnectStartTs;
                    }
                    // TCP time excludes the TLS handshake. For example, connectStart 100,
                    // connectEnd 180 and ssl 50 give 30.
                    long tcpCost = 0;

                    //处理tcp连接失败的情况
                    if (detail.connectFailTs > 0 && detail.connectStartTs > 0) {
                        tcpCost = detail.connectFailTs - detail.connectStartTs - sslcost;
                    }

                    // When a connect end is present it overrides the value computed from a connect
                    // failure.
                    if (detail.connectEndTs > 0 && detail.connectStartTs > 0) {
                        tcpCost = detail.connectEndTs - detail.connectStartTs - sslcost;
                    }

                    tags.put("t_code", String.valueOf(detail.code));
                    tags.put("t_host", detail.host);
                    tags.put("t_path", detail.path);
                    tags.put("t_scheme", detail.scheme);
                    tags.put("t_has_dns_process", String.valueOf(detail.hasDnsProcess));
                    tags.put("t_valid_report", String.valueOf((detail.isValidReport ? "1" : "0")));
                    tags.put("t_is_backup_retry", String.valueOf(detail.isBackupRetryRequest ? "1" : "0"));

                    //多活相关自定义tag或者属性
                    tags.put("t_is_multi_active_func_enable", (detail.isMultiActiveFuncEnable ? "true" : "false"));
                    tags.put("t_is_multi_active_config_enable", (detail.isMultiActiveConfigEnable ? "true" : "false"));
                    tags.put("t_is_multi_active_success", (detail.isMultiActiveSuccess ? "true" : "false"));


                    extras.put("f_error_msg", detail.errorMsg == null ? "" : detail.errorMsg);
                    extras.put("t_multi_active_redirect_host", (detail.multiActiveRedirectHost == null ? "" : detail.multiActiveRedirectHost));

                    // Pass-through fields are added after f_error_msg and the redirect host, so
                    // they can replace those two keys. Keys put afterwards, such as
                    // af_pquic_errorcode, replace any pass-through values.
                    if (detail.passThroughFields != null) {
                        extras.putAll(detail.passThroughFields);
                    }
                    // Pass-through numeric values go in before the v_SL_* keys, so the fixed keys
                    // win on a clash.
                    if (detail.passThroughValues != null) {
                        longMap.putAll(detail.passThroughValues);
                    }

                    //上报fastweb请求的pquic errorCode
                    extras.put("af_pquic_errorcode", String.valueOf(detail.pquicErrorCode));
                    // The experiment flag defaults to true, in which case the whole model's
                    // toString is attached and logged.
                    if (AbTest.instance().isFlowControl("ab_enable_fill_all_info_61000", true)) {
                        String detailModelStr = detail.toString();
                        extras.put("af_fastweb_detail", detailModelStr);
                        Logger.i("FastWebRequestMonitor", "fill all info af_fastweb_detail:%s", detailModelStr);
                    }

                    // 上报响应是否来自QUIC
                    extras.put("f_resp_from_quic", detail.useQuic ? "1" : "0");

                    longMap.put("v_SL_total", totalCost);
                    longMap.put("v_SL_dns", dnsCost);
                    longMap.put("v_SL_send", send_cost);
                    longMap.put("v_SL_recv", read_cost);
                    longMap.put("v_SL_transfer", transfer_cost);
                    longMap.put("v_SL_ssl", sslcost);
                    longMap.put("v_SL_tcp", tcpCost);
                    longMap.put("av_proc_duration", detail.processAlive);
                    //v_SL_backup_retry_gap 备份重试发起时间与call开始时间的差值
                    longMap.put("v_SL_backup_retry_gap", backUpRetryGapCost);
                    //v_SL_real_total 真正的请求耗时，等于v_SL_total-备份重试间隔
                    longMap.put("v_SL_real_total", realCost);

                    if (detail.multiActiveStartTime > 0 && detail.multiActiveEndTime > 0 && detail.multiActiveEndTime > detail.multiActiveStartTime) {
                        longMap.put("v_multi_active_cost_time", (detail.multiActiveEndTime - detail.multiActiveStartTime));
                    } else {
                        longMap.put("v_multi_active_cost_time", -1L);
                    }

                    // The offsets below are measured from call start, and each is 0 unless its
                    // timestamp is positive and later than callStartTs.
                    if (detail.callStartTs > 0) {
                        long dns_cost = 0L;
                        if (detail.dnsStartTs > 0 && detail.dnsStartTs > detail.callStartTs) {
                            dns_cost = detail.dnsStartTs - detail.callStartTs;
                        }
                        long connect_cost = 0L;
                        if (detail.connectStartTs > 0 && detail.connectStartTs > detail.callStartTs) {
                            connect_cost = detail.connectStartTs - detail.callStartTs;
                        }
                        long send_header_cost = 0L;
                        if (detail.requestHeadersStartTs > 0 && detail.requestHeadersStartTs > detail.callStartTs) {
                            send_header_cost = detail.requestHeadersStartTs - detail.callStartTs;
                        }
                        long send_body_cost = 0L;
                        // This value is the response-headers start minus call start, reported
                        // under the send-body-end key.
                        if (detail.responseHeadersStartTs > 0 && detail.responseHeadersStartTs > detail.callStartTs) {
                            send_body_cost = detail.responseHeadersStartTs - detail.callStartTs;
                        }

                        long read_header_cost = 0L;
                        // This value is the response-headers end minus call start, reported under
                        // the read-header-start key.
                        if (detail.responseHeadersEndTs > 0 && detail.responseHeadersEndTs > detail.callStartTs) {
                            read_header_cost = detail.responseHeadersEndTs - detail.callStartTs;
                        }

                        longMap.put("v_start_to_dns_start_cost", dns_cost);
                        longMap.put("v_start_to_connect_start_cost", connect_cost);
                        longMap.put("v_start_to_send_header_start_cost", send_header_cost);
                        longMap.put("v_start_to_send_body_end_cost", send_body_cost);
                        longMap.put("v_start_to_read_header_start_cost", read_header_cost);
                    }

                    // The main report always uses id 90362. The multi-active report is sent in
                    // addition to it, never instead of it.
                    CustomReport report = new CustomReport.CustomReportBuilder()
                            .setReportId(90362L)
                            .setTags(tags)
                            .setExtras(extras)
                            .setLongFields(longMap)
                            .build();
                    ITracker.PMMReport().report(report);

                    //配置中的路径额外上报多活测速指标
                    if (reportPaths != null && reportPaths.contains(detail.path)) {
                        reportMultiActive(detail);
                    }
                    Logger.d("FastWebRequestMonitor", "report fastWeb:tags:%s ,fileds:%s ,values:%s", tags, extras, longMap);
                }
            }
        }, 1000L);
    }
}
