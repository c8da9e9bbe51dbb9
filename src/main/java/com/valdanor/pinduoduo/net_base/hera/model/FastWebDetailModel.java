package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FastWebView上报数据模型
 */
public final class FastWebDetailModel {
    /**
     * Timestamps start at 0, so a phase that never ran keeps 0 and prints as 0 in toString.
     */
    public long call_start_ts = 0;
    public long dns_end_ts = 0;
    public long dns_start_ts = 0;
    public long request_body_end_ts = 0;
    public long request_body_start_ts = 0;
    public long request_headers_end_ts = 0;
    public long request_headers_start_ts = 0;
    public long response_body_end_ts = 0;
    public long response_body_start_ts = 0;
    public long response_headers_end_ts = 0;
    public long response_headers_start_ts = 0;
    public long secure_connect_end_ts = 0;
    public long secure_connect_start_ts = 0;
    /**
     * The capital T in connect_end_Ts is part of the field name, and toString prints it with the
     * same spelling. Renaming the field would change the printed key.
     */
    public long connect_end_Ts = 0;
    public long connect_start_ts = 0;
    public long connect_fail_ts = 0;
    public long request_fail_ts = 0;
    public long response_fail_ts = 0;
    public long callback_ts = 0;
    public boolean usequic = false;
    public long process_alive = 0;
    /**
     * Starts at -1 rather than 0, so an error code that was never set prints as -1.
     */
    public int pquic_errorcode = -1;
    /**
     * The field name is spelled pass_through_fileds, and toString prints that exact spelling. Keys
     * map to string values here, while pass_through_values holds long values.
     */
    public HashMap<String, String> pass_through_fileds = new HashMap<>();
    public HashMap<String, Long> pass_through_values = new HashMap<>();
    /**
     * code also starts at -1, so a missing response code can be told apart from a real one.
     */
    public int code = -1;
    public String error_msg = "";
    public boolean has_dns_process = false;
    public String scheme = "";
    public String host = "";
    public String path = "";
    public boolean is_valid_report = false;
    public boolean is_backup_retry_request = false;
    /**
     * This is an AtomicBoolean rather than a plain boolean, so one compare-and-set can decide
     * which caller handles the callback when several threads race. The field is final in practice,
     * so reassigning it would break that sharing.
     */
    public AtomicBoolean has_callback_this_request = new AtomicBoolean(false);
    public long backup_retry_start_ts = 0;

    // 多活功能&配置状态
    public boolean isMultiActiveFuncEnable = false;
    public boolean isMultiActiveConfigEnable = false;

    /**
     * The multi-active result fields below default to false, empty and 0 until a multi-active
     * attempt fills them.
     */
    public boolean isMultiActiveSuccess = false;
    public String multiActiveRedirectHost = "";
    public long multiActiveStartTime = 0L;  // 多活记录开始结束时间
    public long multiActiveEndTime = 0L;

    @Override
    public String toString() {
        // Each field is appended by hand, so a new field shows up in the log only if it is also
        // added here.
        return new StringBuffer("FastWebDetailModel{")
                .append("call_start_ts=").append(call_start_ts)
                .append(", dns_end_ts=").append(dns_end_ts)
                .append(", dns_start_ts=").append(dns_start_ts)
                .append(", request_body_end_ts=").append(request_body_end_ts)
                .append(", request_body_start_ts=").append(request_body_start_ts)
                .append(", request_headers_end_ts=").append(request_headers_end_ts)
                .append(", request_headers_start_ts=").append(request_headers_start_ts)
                .append(", response_body_end_ts=").append(response_body_end_ts)
                .append(", response_body_start_ts=").append(response_body_start_ts)
                .append(", response_headers_end_ts=").append(response_headers_end_ts)
                .append(", response_headers_start_ts=").append(response_headers_start_ts)
                .append(", secure_connect_end_ts=").append(secure_connect_end_ts)
                .append(", secure_connect_start_ts=").append(secure_connect_start_ts)
                .append(", connect_end_Ts=").append(connect_end_Ts)
                .append(", connect_start_ts=").append(connect_start_ts)
                .append(", connect_fail_ts=").append(connect_fail_ts)
                .append(", request_fail_ts=").append(request_fail_ts)
                .append(", response_fail_ts=").append(response_fail_ts)
                .append(", callback_ts=").append(callback_ts)
                .append(", usequic=").append(usequic)
                .append(", process_alive=").append(process_alive)
                .append(", pquic_errorcode=").append(pquic_errorcode)
                .append(", pass_through_fileds=").append(pass_through_fileds)
                .append(", pass_through_values=").append(pass_through_values)
                .append(", code=").append(code).append(", error_msg='").append(error_msg).append('\'')
                .append(", has_dns_process=").append(has_dns_process)
                .append(", scheme='").append(scheme).append('\'')
                .append(", host='").append(host).append('\'')
                .append(", path='").append(path).append('\'')
                .append(", is_valid_report=").append(is_valid_report)
                .append(", is_backup_retry_request=").append(is_backup_retry_request)
                .append(", has_callback_this_request=").append(has_callback_this_request)
                .append(", backup_retry_start_ts=").append(backup_retry_start_ts)
                .append(", isMultiActiveFuncEnable=").append(isMultiActiveFuncEnable)
                .append(", isMultiActiveConfigEnable=").append(isMultiActiveConfigEnable)
                .append(", isMultiActiveSuccess=").append(isMultiActiveSuccess)
                .append(", multiActiveRedirectHost=").append(multiActiveRedirectHost)
                .append(", multiActiveStartTime=").append(multiActiveStartTime)
                .append(", multiActiveEndTime=").append(multiActiveEndTime)
                .append('}').toString();
    }
}
