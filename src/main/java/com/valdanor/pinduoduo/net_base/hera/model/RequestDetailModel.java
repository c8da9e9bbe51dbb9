/*
 * Carries what is recorded about one network request for reporting: identity and URL fields,
 * timestamps and costs for the QC, LL, SL and PN paths, callback and parse timings, status codes,
 * exception text, backup and retry state, and pass-through maps. Callers write the public fields
 * in place. Retry attempts are kept as nested RetryDetailModel entries in retryDetailModels, and
 * getCurrentRetryDetail picks the entry at currentRetryIndex. A per-instance TempLogCollector
 * buffers lines through addTempLog until printTempLogs dumps them once and closes the buffer.
 * toString prints a large subset of the fields.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestDetailModel {
    /**
     * Starts empty and holds RetryInfo2 entries, each pairing a RetryDetailModel with a needRetry
     * flag. toString does not print this list.
     */
    public List<RetryInfo2> retryInfoList = new ArrayList<>();

    /**
     * 耗时ms
     */
    public long elapsedMs = 0;
    /**
     * elapsedMs and extraTimeMs both start at 0, and toString prints neither.
     */
    public long extraTimeMs = 0;

    /**
     * 网络优化实验专用key
     */
    public NetworkOptExpModel networkOptExpModel = new NetworkOptExpModel();

    /**
     * 存储多活相关信息
     */
    public MultiActiveInfo multiActiveInfo = new MultiActiveInfo();

    /**
     * 日志收集工具
     */
    public TempLogCollector tempLogCollector = new TempLogCollector();

    /**
     * Per-attempt record. The constructor fixes the trace id and retry index. The remaining fields
     * cover SL timings, phase timestamps, address and link strings, sizes and costs, success and
     * retry flags, and hook costs, and callers fill all of them in after construction.
     */
    public static final class RetryDetailModel {
        public String traceId;
        public int retryIndex;


        /**
         * Sets only traceId and retryIndex. Every other field keeps its declared default: numbers
         * read 0, the two iptype strings read "0" and andSLUrl reads null until written.
         */
        public RetryDetailModel(String traceId, int retryIndex) {
            this.traceId = traceId;
            this.retryIndex = retryIndex;
        }

        /**
         * None of the timestamps in this block has an initializer, so each reads 0 until written,
         * the same as an explicit zero.
         */
        public long slSendTs;
        public long slRespTs;
        public long dnsStartTime;
        public long dnsEndTime;
        public long secureConnectStartTs;
        public long secureConnectEndTs;
        public long requestHeadersStartTs;
        public long requestHeadersEndTs;
        public long requestBodyStartTs;
        public long requestBodyEndTs;
        public long responseHeadersStartTs;
        public long responseHeadersEndTs;
        public long responseBodyStartTs;
        public long responseBodyEndTs;
        public long connectStartTs;
        public long connectFailTs;
        public long connectEndTs;

        public String tfSLVip = "";
        /**
         * The two iptype strings start at "0", while the other strings here start empty. toString
         * prints all of them inside single quotes.
         */
        public String tfSLIptype = "0";
        public String afSLIptypeUniqueId = "";
        public String afSLLookupIptype = "0";
        public String afSLLookupIptypeUniqueId = "";
        public String tfSLIpv6 = "";
        public String tfSLReuselink = "";
        public long vSLSendsize = 0;
        public long vSLRecvsize = 0;
        public long vSLNetwork = 0;
        public long vSLSvrcost = 0;
        /**
         * Unlike the four v_SL values above, vSLRetryCost and vSLWaitCost are not printed by
         * toString.
         */
        public long vSLRetryCost = 0;
        public long vSLWaitCost = 0;
        /**
         * toString prints none of the flags and counters from isSLSuccess through isFallback, but
         * it does print retryExceptionMsg.
         */
        public boolean isSLSuccess = false;
        public boolean isSLTimeout = false;
        public int slRetryCount = 0;
        public int slErrorCount = 0;
        public boolean isRetryFromMain = false;
        public boolean isSLRetrying = false;
        public boolean isFallback = false;
        public String retryExceptionMsg = "";

        /**
         * Has no default, so toString prints and_SL_url='null' until a value is assigned.
         * andSLStatusCode reads 0 until set.
         */
        public String andSLUrl;
        public int andSLStatusCode;

        // Cost of the ready and start (signing) hooks before this attempt went out on the short link.
        public long readyCost;
        public long startCost;

    // When the request went into the OkHttp chain.
    public long requestStartTime;
        /**
         * Pairs with readyCost and startCost above, because a cost's 0 default cannot by itself
         * show whether the cost was written. toString prints none of these four fields.
         */
        public boolean hasReadyCost;
        public boolean hasStartCost;

        // Sends of this call through the OkHttp chain, whether retries are left out of
        // slRetryCount, and whether a retry followed a send.
        public int sendCount;
        public boolean retryCountIgnored;
        public boolean sentAndRetry;

        /**
         * Prints traceId, the retry index, the timestamps, the address strings, the four v_SL
         * sizes and costs, the URL, the status code and the retry exception message. String values
         * are single-quoted, so a null prints as 'null'.
         */
        @Override
        public String toString() {
            return new StringBuffer("RetryDetailModel{")
                    .append("traceId='").append(traceId).append('\'')
                    .append(", retry_index=").append(retryIndex)
                    .append(", SL_send_ts=").append(slSendTs)
                    .append(", SL_resp_ts=").append(slRespTs)
                    .append(", dns_start_time=").append(dnsStartTime)
                    .append(", dns_end_time=").append(dnsEndTime)
                    .append(", secure_connect_start_ts=").append(secureConnectStartTs)
                    .append(", secure_connect_end_ts=").append(secureConnectEndTs)
                    .append(", request_headers_start_ts=").append(requestHeadersStartTs)
                    .append(", request_headers_end_ts=").append(requestHeadersEndTs)
                    .append(", request_body_start_ts=").append(requestBodyStartTs)
                    .append(", request_body_end_ts=").append(requestBodyEndTs)
                    .append(", response_headers_start_ts=").append(responseHeadersStartTs)
                    .append(", response_headers_end_ts=").append(responseHeadersEndTs)
                    .append(", response_body_start_ts=").append(responseBodyStartTs)
                    .append(", response_body_end_ts=").append(responseBodyEndTs)
                    .append(", connect_start_ts=").append(connectStartTs)
                    .append(", connect_fail_ts=").append(connectFailTs)
                    .append(", connect_end_Ts=").append(connectEndTs)
                    .append(", tf_SL_vip='").append(tfSLVip).append('\'')
                    .append(", tf_SL_iptype='").append(tfSLIptype).append('\'')
                    .append(", af_SL_iptype_uniqueId='").append(afSLIptypeUniqueId).append('\'')
                    .append(", af_SL_lookup_iptype='").append(afSLLookupIptype).append('\'')
                    .append(", af_SL_lookup_iptype_uniqueId='").append(afSLLookupIptypeUniqueId).append('\'')
                    .append(", tf_SL_ipv6='").append(tfSLIpv6).append('\'')
                    .append(", tf_SL_reuselink='").append(tfSLReuselink).append('\'')
                    .append(", v_SL_sendsize=").append(vSLSendsize)
                    .append(", v_SL_recvsize=").append(vSLRecvsize)
                    .append(", v_SL_network=").append(vSLNetwork)
                    .append(", v_SL_svrcost=").append(vSLSvrcost)
                    .append(", and_SL_url='").append(andSLUrl).append('\'')
                    .append(", and_SL_statuscode=").append(andSLStatusCode)
                    .append(", retry_exception_msg='").append(retryExceptionMsg).append('\'')
                    .append('}').toString();
        }
    }

    /**
     * traceId, clientIp, cachedClientIp, operator, chiruOrg, originUrl and method have no default,
     * so toString prints them as 'null' until they are set.
     */
    public String traceId;
    public boolean extraFlag;

    public long startTime;

    public String originUrl;

    public String method;

    /**
     * titanVer and networkType start as the string "0", not as empty strings. networkType is not
     * printed by toString.
     */
    public String titanVer = "0";
    public String networkType = "0";

    public String chiruOrg;

    /**
     * toString does not print extraInfo, and it does not print extraFlag or startTime above
     * either.
     */
    public String extraInfo = "";

    public String srcPageId = "";

    public String clientIp;
    public String cachedClientIp;
    public String operator;
    public String platform = "";

    // 忽略从traceId里读到的采样标记
    public boolean ignoreSamplingFromTrace = false;

    /**
     * toString leaves out startCost and requestStartTime.
     */
    public long startCost;

    // When the request went into the OkHttp chain.
    public long requestStartTime;

    /**
     * The prehandle stamps start at 0, as the QC and LL stamps below do, and toString prints them
     * under snake_case keys such as prehandle_api_start_ts.
     */
    public long prehandleApiStartTs = 0;
    public long prehandleQcApiStartTs = 0;
    public long prehandleRealExecuteTs = 0;

    /**
     * Never printed. toString reports qcStartTs as QC_start_ts and skips this field.
     */
    public long qcStartTsUnused = 0;
    public long qcStartTs = 0;
    public long qcPrecheckEndTs = 0;
    public long qcSendTs = 0, qcRespTs = 0, qcEndTs = 0;
    public String fSLChannelHost = "";
    public String fLLChannelHost = "";

    public long llStartTs = 0,
            llPrecheckEndTs = 0,
            llSendTs = 0,
            llRespTs = 0,
            llCallbackTs = 0,
            llEndTs = 0;
    /**
     * Starts at -1 rather than 0, so an unset status reads -1 under LL_status_code.
     */
    public int llStatusCode = -1;

    // Cost of the ready and start (signing) hooks before a long-link send.
    public long longLinkReadyCost;
    /**
     * As in RetryDetailModel, each cost has a matching has-flag because the cost's 0 default
     * cannot show whether it was written. toString prints none of these four fields, and it does
     * not print longLinkSkipTime or hasRedirect either.
     */
    public boolean hasLongLinkReadyCost;
    public long longLinkStartCost;
    public boolean hasLongLinkStartCost;
    // When the long link was skipped for this request, and whether its answer was a redirect
    // followed on the short link.
    public long longLinkSkipTime;
    public boolean hasRedirect;

    public long slStartTs = 0,
            slImptotalStartTs = 0,
            slEndTs = 0;

    public long vPNNativeTotalCost = 0;
    public long vPNNativeEndTs = 0;
    public long vPNCallbackTs = 0;

    /**
     * Has no initializer, but a long field still starts at 0, the same as the explicit zeros
     * around it.
     */
    public long vPNSendTs;
    public long vPNRespTs;
    public long vPNSvrcost = 0;

    public boolean usePnetLink = false;
    public boolean useOkhttpBackup = false;
    public boolean andOkhttpLink;
    public boolean andTitanLink;
    public boolean andTryTitanLink;
    public String andPNUrl = "";
    /**
     * Null by default. toString appends it directly, so it prints as null until a PnetDetailModel
     * is set.
     */
    public PnetDetailModel pnetDetailModel = null;

    public long handleRespBeforeHcCallbackTs = 0;
    public long handleRespRealHcCallbackTs = 0;
    public long handleRespBeforeQcCallbackTs = 0;
    public long handleRespRealQcCallbackTs = 0;
    public long handleRespQcApiEndTs = 0;
    public long handleRespApiEndTs = 0;

    public long callbackStartTs = 0;
    public long callbackEndTs = 0;

    public boolean qcCallbackOnMain = false;
    public boolean hcCallbackOnMain = false;

    public long qcParseJsonCost = 0;
    public long hcParseJsonCost = 0;

    /**
     * andLLStatusCode and andPNStatusCode start at 0, unlike llStatusCode, which starts at -1.
     */
    public int andLLStatusCode;
    public int andPNStatusCode;
    public boolean andLLCanReportPmm = false;

    public int bizcode;
    public long processAliveTime;

    /**
     * respCode starts at 0 and exceptionMsg starts empty. The multiset, cachestate, ground and net
     * strings below start as either "0" or empty, and toString prints all of them single-quoted.
     */
    public int respCode = 0;
    public String exceptionMsg = "";
    public String tfSLMultiset = "";
    public String fSLIsmultiset = "0";
    public String fSLCachestateGslb = "0";
    public String fSLNovauidState = "0";
    public String fSLCachestateHttpdns = "0";
    public String fSLIssyncgslb = "0";
    public String tfSLStartground = "";
    public String tfSLEndground = "";
    public String tfSLStartnet = "";
    public String tfSLEndnet = "";
    public boolean httpcallNoCallback = false;
    public boolean enableReportThisApi = false;
    public boolean verifyAuthRetry = false;

    /**
     * Both header maps and requestExtras stay null until assigned, unlike the pass-through maps,
     * and toString prints none of the three.
     */
    public HashMap<String, List<String>> requestHeaders;
    public HashMap<String, List<String>> responseHeaders;

    //======qc及hc回调值
    public int qcRespCode;
    public int hcRespCode;
    public long hcCustomTimeout;
    public long qcCustomTimeout;
    public String qcExceptionMsg;
    public String hcExceptionMsg;

    public boolean isQcRequest;
    public boolean longlink302;
    public String andQuicUrl;
    public long andQuicExceptionCode;
    public boolean andQuicTryquic;
    public long andRetryCount;
    /**
     * getCurrentRetryDetail uses this index into retryDetailModels. It starts at 0, so with no
     * retry entries that method returns null.
     */
    public int currentRetryIndex;

    public long avPNCookieRdCost, avPNCookieWtCost;
    public long avLLCookieRdCost, avLLCookieWtCost;

    public String andLLUrl;

    public Map<String, String> requestExtras;

    /**
     * Starts as the string "unknow", which toString prints unchanged under v_resp_content_encoding
     * until another encoding is stored.
     */
    public String vRespContentEncoding = "unknow";
    public long vCompressSize = 0;
    public long vDecompressSize = 0;
    public long vDecompressCost = 0;

    public boolean isSplitRequest = false;

    public boolean isCachedResponse = false;

    /**
     * Starts at -1, so an untouched model reports -1 rather than 0 for the active thread size.
     */
    public long avActiveThreadSize = -1;
    public long avGetActiveThreadSizeCost = 0;
    public long vLLSvrcost = 0;
    /**
     * Not printed by toString, although vLLSvrcost above is.
     */
    public long vQcSvrcost = 0;

    //多重试信息
    public ArrayList<RetryDetailModel> retryDetailModels = new ArrayList<>(3);

    /**
     * Starts empty and is not printed. The retry list above it is created with capacity 3 but no
     * entries, so getCurrentRetryDetail returns null until an entry is added.
     */
    public Map<String, String> extraFieldsMap = new HashMap<>();

    /**
     * toString leaves out the backup stamps, cost and success flag, and it also leaves out
     * pnetStatus, hcStatus, requestTag, requestUri and serverHost below.
     */
    public long backupStartTs = 0;
    public long backupEndTs = 0;
    public long backupCost = 0;
    public long backupRespTs = 0;
    public boolean isBackupSuccess = false;

    public int pnetStatus = 0;
    public int hcStatus = 0;
    public String requestTag = "";
    public String requestUri = "";
    public String serverHost = "";

    /**
     * Both pass-through maps start empty and print whole through HashMap.toString, with no fixed
     * key order.
     */
    public Map<String, String> passThroughFieldsMap = new HashMap<>();     // 透传string string类型的
    public Map<String, Long> passThroughLongMap = new HashMap<>();         // 透传string int64类型的
    public boolean isLongLinkPrecheck = false;

    /**
     * toString prints none of these four flags, and it does not print isLongLinkPrecheck above
     * either.
     */
    public boolean isSampled = false;
    public boolean isPnetSuccess = false;
    public boolean isFallbackUsed = false;
    public boolean isReportable = false;


    /**
     * Returns the retry detail at currentRetryIndex, or null when the list is null or the index is
     * at or past its size. With three entries, index 3 gives null and index 1 gives the second
     * entry.
     */
    public RequestDetailModel.RetryDetailModel getCurrentRetryDetail() {
        // Read once into a local so the bound check and the lookup use the same index even if the
        // field changes between them.
        int currentRetryIndex = this.currentRetryIndex;

        RequestDetailModel.RetryDetailModel model = null;

        // Only the upper bound is checked here, and any other index goes straight to
        // safeArrayListGet.
        if(this.retryDetailModels == null || currentRetryIndex >= NullSafeOps.safeArrayListSize(this.retryDetailModels)){
            return model;
        }

        model = NullSafeOps.safeArrayListGet(this.retryDetailModels, currentRetryIndex);
        return model;
    }

    /**
     * Forwards to the collector when one is present. The collector drops entries with an empty tag
     * or message, and after printTempLogs has run it drops every further entry.
     */
    public void addTempLog(String tag, String log) {
        if(tempLogCollector != null) {
            tempLogCollector.addLog(tag, log);
        }
    }

    /**
     * Writes all buffered entries as one info log and clears them. This also closes the collector
     * for good, because nothing in it sets the exit flag back, so call it only after the last
     * addTempLog.
     */
    public void printTempLogs() {
        if(tempLogCollector != null) {
            tempLogCollector.printAndClear();
        }
    }

    /**
     * Flattens most fields into one line, with snake_case keys in a fixed order. Nested models
     * print through their own toString, and retryDetailModels prints as a bracketed list of
     * RetryDetailModel strings.
     */
    @Override
    public String toString() {
        return new StringBuffer("RequestDetailModel{")
                .append("networkOptExpModel=").append(networkOptExpModel)
                .append(", multiActiveInfo=").append(multiActiveInfo)
                .append(", traceId='").append(traceId).append('\'')
                .append(", operator='").append(operator).append('\'')
                .append(", clientIp='").append(clientIp).append('\'')
                .append(", titanVer='").append(titanVer).append('\'')
                .append(", cachedClientIp='").append(cachedClientIp).append('\'')
                .append(", chiruOrg='").append(chiruOrg).append('\'')
                .append(", originUrl='").append(originUrl).append('\'')
                .append(", method='").append(method).append('\'')
                .append(", srcPageId='").append(srcPageId).append('\'')
                .append(", platform='").append(platform).append('\'')
                .append(", ignoreSamplingFromTrace=").append(ignoreSamplingFromTrace).append('\'')
                .append(", prehandle_api_start_ts=").append(prehandleApiStartTs)
                .append(", prehandle_qc_api_start_ts=").append(prehandleQcApiStartTs)
                .append(", prehandle_real_execute_ts=").append(prehandleRealExecuteTs)
                .append(", QC_start_ts=").append(qcStartTs)
                .append(", QC_precheck_end_ts=").append(qcPrecheckEndTs)
                .append(", QC_send_ts=").append(qcSendTs)
                .append(", QC_resp_ts=").append(qcRespTs)
                .append(", QC_end_ts=").append(qcEndTs)
                .append(", f_SL_channel_host='").append(fSLChannelHost).append('\'')
                .append(", f_LL_channel_host='").append(fLLChannelHost).append('\'')
                .append(", LL_start_ts=").append(llStartTs)
                .append(", LL_precheck_end_ts=").append(llPrecheckEndTs)
                .append(", LL_send_ts=").append(llSendTs)
                .append(", LL_resp_ts=").append(llRespTs)
                .append(", LL_callback_ts=").append(llCallbackTs)
                .append(", LL_end_ts=").append(llEndTs)
                .append(", LL_status_code=").append(llStatusCode)
                .append(", SL_start_ts=").append(slStartTs)
                .append(", SL_imptotal_start_ts=").append(slImptotalStartTs)
                .append(", SL_end_ts=").append(slEndTs)
                .append(", v_PN_native_total_cost=").append(vPNNativeTotalCost)
                .append(", v_PN_native_end_ts=").append(vPNNativeEndTs)
                .append(", v_PN_callback_ts=").append(vPNCallbackTs)
                .append(", v_PN_send_ts=").append(vPNSendTs)
                .append(", v_PN_resp_ts=").append(vPNRespTs)
                .append(", v_PN_svrcost=").append(vPNSvrcost)
                .append(", use_pnet_link=").append(usePnetLink)
                .append(", use_okhttp_backup=").append(useOkhttpBackup)
                .append(", and_PN_url='").append(andPNUrl).append('\'')
                .append(", pnetDetailModel=").append(pnetDetailModel)
                .append(", handleresp_before_hc_callback_ts=").append(handleRespBeforeHcCallbackTs)
                .append(", handleresp_real_hc_callback_ts=").append(handleRespRealHcCallbackTs)
                .append(", handleresp_before_qc_callback_ts=").append(handleRespBeforeQcCallbackTs)
                .append(", handleresp_real_qc_callback_ts=").append(handleRespRealQcCallbackTs)
                .append(", handleresp_qc_api_end_ts=").append(handleRespQcApiEndTs)
                .append(", handleresp_api_end_ts=").append(handleRespApiEndTs)
                .append(", callback_start_ts").append(callbackStartTs)
                .append(", callback_end_ts").append(callbackEndTs)
                .append(", qc_callback_on_main").append(qcCallbackOnMain)
                .append(", hc_callback_on_main").append(hcCallbackOnMain)
                .append(", qc_parse_json_cost=").append(qcParseJsonCost)
                .append(", hc_parse_json_cost=").append(hcParseJsonCost)
                .append(", and_LL_statuscode=").append(andLLStatusCode)
                .append(", and_PN_statuscode=").append(andPNStatusCode)
                .append(", and_LL_can_report_pmm=").append(andLLCanReportPmm)
                .append(", bizcode=").append(bizcode)
                .append(", process_alive_time=").append(processAliveTime)
                .append(", resp_code=").append(respCode)
                .append(", exception_msg='").append(exceptionMsg).append('\'')
                .append(", tf_SL_multiset='").append(tfSLMultiset).append('\'')
                .append(", f_SL_ismultiset='").append(fSLIsmultiset).append('\'')
                .append(", f_SL_cachestate_gslb='").append(fSLCachestateGslb).append('\'')
                .append(", f_SL_novauid_state='").append(fSLNovauidState).append('\'')
                .append(", f_SL_cachestate_httpdns='").append(fSLCachestateHttpdns).append('\'')
                .append(", f_SL_issyncgslb='").append(fSLIssyncgslb).append('\'')
                .append(", tf_SL_startground='").append(tfSLStartground).append('\'')
                .append(", tf_SL_endground='").append(tfSLEndground).append('\'')
                .append(", tf_SL_startnet='").append(tfSLStartnet).append('\'')
                .append(", tf_SL_endnet='").append(tfSLEndnet).append('\'')
                .append(", and_okhttp_link=").append(andOkhttpLink)
                .append(", and_titan_link=").append(andTitanLink)
                .append(", and_try_titan_link=").append(andTryTitanLink)
                .append(", httpcall_no_callback=").append(httpcallNoCallback)
                .append(", enable_report_this_api=").append(enableReportThisApi)
                .append(", verify_auth_retry=").append(verifyAuthRetry)
                .append(", qc_resp_code=").append(qcRespCode)
                .append(", hc_resp_code=").append(hcRespCode)
                .append(", hc_custom_timeout=").append(hcCustomTimeout)
                .append(", qc_custom_timeout=").append(qcCustomTimeout)
                .append(", qc_exception_msg='").append(qcExceptionMsg).append('\'')
                .append(", hc_exception_msg='").append(hcExceptionMsg).append('\'')
                .append(", isQcRequest=").append(isQcRequest)
                .append(", longlink302=").append(longlink302)
                .append(", and_quic_url='").append(andQuicUrl).append('\'')
                .append(", and_quic_exception_code=").append(andQuicExceptionCode)
                .append(", and_quic_tryquic=").append(andQuicTryquic)
                .append(", and_retry_count=").append(andRetryCount)
                .append(", current_retry_index=").append(currentRetryIndex)
                .append(", av_PN_cookie_rd_cost=").append(avPNCookieRdCost)
                .append(", av_PN_cookie_wt_cost=").append(avPNCookieWtCost)
                .append(", av_LL_cookie_rd_cost=").append(avLLCookieRdCost)
                .append(", av_LL_cookie_wt_cost=").append(avLLCookieWtCost)
                .append(", and_LL_url='").append(andLLUrl).append('\'')
                .append(", v_resp_content_encoding='").append(vRespContentEncoding).append('\'')
                .append(", v_compress_size=").append(vCompressSize)
                .append(", v_decompress_size=").append(vDecompressSize)
                .append(", v_decompress_cost=").append(vDecompressCost)
                .append(", v_LL_svrcost").append(vLLSvrcost)
                .append(", av_active_thread_size=").append(avActiveThreadSize)
                .append(", av_get_active_thread_size_cost=").append(avGetActiveThreadSizeCost)
                .append(", retryDetailModels=").append(retryDetailModels)
                .append(", pass_through_fileds_map=").append(passThroughFieldsMap)
                .append(", pass_through_long_map=").append(passThroughLongMap)
                .append('}').toString();
    }

}
