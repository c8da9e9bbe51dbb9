/*
 * Holds the report for one fast-web request: timestamps for the call, DNS, connect, secure
 * connect, request and response phases, failure stamps, an error code and message, URL parts,
 * backup-retry state, multiActive state and two pass-through maps. Every field is public and
 * mutable, and the class has no accessors, so callers write values straight into it. Timestamps
 * start at 0, while pquicErrorCode and code start at -1. toString flattens most of the fields into
 * a single snake_case key=value line for logging.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FastWebView上报数据模型
 */
public final class FastWebDetailModel {
    /**
     * All phase timestamps below start at 0, so a phase that was never stamped still prints as 0
     * in toString.
     */
    public long callStartTs = 0;
    public long dnsEndTs = 0;
    public long dnsStartTs = 0;
    public long requestBodyEndTs = 0;
    public long requestBodyStartTs = 0;
    public long requestHeadersEndTs = 0;
    public long requestHeadersStartTs = 0;
    public long responseBodyEndTs = 0;
    public long responseBodyStartTs = 0;
    public long responseHeadersEndTs = 0;
    public long responseHeadersStartTs = 0;
    public long secureConnectEndTs = 0;
    public long secureConnectStartTs = 0;
    /**
     * The capital T in connectEndTs is part of the field name, and toString prints it with the
     * same spelling. Renaming the field would change the printed key.
     */
    public long connectEndTs = 0;
    public long connectStartTs = 0;
    public long connectFailTs = 0;
    public long requestFailTs = 0;
    public long responseFailTs = 0;
    public long callbackTs = 0;
    public boolean useQuic = false;
    public long processAlive = 0;
    /**
     * Starts at -1, as code does below, so an untouched model reports -1 for both codes, not 0.
     */
    public int pquicErrorCode = -1;
    /**
     * The field name is spelled passThroughFields, and toString prints that exact spelling. Keys
     * map to string values here, while passThroughValues holds long values.
     */
    public HashMap<String, String> passThroughFields = new HashMap<>();
    /**
     * Both pass-through maps are created empty for each model, and toString prints them whole
     * through HashMap.toString, so their keys come out in no fixed order.
     */
    public HashMap<String, Long> passThroughValues = new HashMap<>();
    public int code = -1;
    public String errorMsg = "";
    public boolean hasDnsProcess = false;
    public String scheme = "";
    public String host = "";
    public String path = "";
    public boolean isValidReport = false;
    public boolean isBackupRetryRequest = false;
    /**
     * Kept as an AtomicBoolean so the flag can be tested and set across threads without a lock.
     * The field itself is not final, and toString prints the flag's current value.
     */
    public AtomicBoolean hasCallbackThisRequest = new AtomicBoolean(false);
    public long backupRetryStartTs = 0;
    /**
     * On a backup request: whether the original went out again by retry; shared with the caller
     * that recorded the backup, null on other requests.
     */
    public AtomicBoolean backupHasBeenSentByRetry;

    // 多活功能&配置状态
    public boolean isMultiActiveFuncEnable = false;
    public boolean isMultiActiveConfigEnable = false;

    /**
     * multiActiveRedirectHost starts empty rather than null, so toString prints an empty value
     * until a host is stored.
     */
    public boolean isMultiActiveSuccess = false;
    public String multiActiveRedirectHost = "";
    // Marked as a fast-web request, and when that was seen in the OkHttp chain.
    public boolean isFastWeb = false;
    public long fastWebStartTime = 0L;
    public long multiActiveStartTime = 0L;  // 多活记录开始结束时间
    public long multiActiveEndTime = 0L;

    @Override
    public String toString() {
        // Built as one chained StringBuffer. isFastWeb, fastWebStartTime and
        // backupHasBeenSentByRetry are not printed. error_msg, scheme, host and path are wrapped
        // in single quotes, but multiActiveRedirectHost is not.
        return new StringBuffer("FastWebDetailModel{")
                .append("call_start_ts=").append(callStartTs)
                .append(", dns_end_ts=").append(dnsEndTs)
                .append(", dns_start_ts=").append(dnsStartTs)
                .append(", request_body_end_ts=").append(requestBodyEndTs)
                .append(", request_body_start_ts=").append(requestBodyStartTs)
                .append(", request_headers_end_ts=").append(requestHeadersEndTs)
                .append(", request_headers_start_ts=").append(requestHeadersStartTs)
                .append(", response_body_end_ts=").append(responseBodyEndTs)
                .append(", response_body_start_ts=").append(responseBodyStartTs)
                .append(", response_headers_end_ts=").append(responseHeadersEndTs)
                .append(", response_headers_start_ts=").append(responseHeadersStartTs)
                .append(", secure_connect_end_ts=").append(secureConnectEndTs)
                .append(", secure_connect_start_ts=").append(secureConnectStartTs)
                .append(", connect_end_Ts=").append(connectEndTs)
                .append(", connect_start_ts=").append(connectStartTs)
                .append(", connect_fail_ts=").append(connectFailTs)
                .append(", request_fail_ts=").append(requestFailTs)
                .append(", response_fail_ts=").append(responseFailTs)
                .append(", callback_ts=").append(callbackTs)
                .append(", usequic=").append(useQuic)
                .append(", process_alive=").append(processAlive)
                .append(", pquic_errorcode=").append(pquicErrorCode)
                .append(", pass_through_fileds=").append(passThroughFields)
                .append(", pass_through_values=").append(passThroughValues)
                .append(", code=").append(code).append(", error_msg='").append(errorMsg).append('\'')
                .append(", has_dns_process=").append(hasDnsProcess)
                .append(", scheme='").append(scheme).append('\'')
                .append(", host='").append(host).append('\'')
                .append(", path='").append(path).append('\'')
                .append(", is_valid_report=").append(isValidReport)
                .append(", is_backup_retry_request=").append(isBackupRetryRequest)
                .append(", has_callback_this_request=").append(hasCallbackThisRequest)
                .append(", backup_retry_start_ts=").append(backupRetryStartTs)
                .append(", isMultiActiveFuncEnable=").append(isMultiActiveFuncEnable)
                .append(", isMultiActiveConfigEnable=").append(isMultiActiveConfigEnable)
                .append(", isMultiActiveSuccess=").append(isMultiActiveSuccess)
                .append(", multiActiveRedirectHost=").append(multiActiveRedirectHost)
                .append(", multiActiveStartTime=").append(multiActiveStartTime)
                .append(", multiActiveEndTime=").append(multiActiveEndTime)
                .append('}').toString();
    }
}
