/*
 * Sends CDN fetch telemetry to the ITracker PMM reporter in three forms: one custom report per
 * finished load built from CdnMonitorParams, one error report per failed fetch, and one resource
 * report per network trace for the "iris" and "config" business types. Each public entry point
 * first runs cheap checks on the caller's thread. These are a rate read once at class load, an AB
 * switch, and either a once-only finished flag or a cancel flag plus a result-code filter. Only
 * then does it queue the actual report building on an Image-biz IO task. reportFailure and
 * reportFailureInfo adapt the two parameter holders to reportFetchFailed, and reportFinishedDetail
 * calls reportFileResource for the traces it walks.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.basiccomponent.cdn.settings.CdnConfigFacade;
import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.ProcessUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.CustomReport.CustomReportBuilder;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ErrorReport.ErrorReportBuilder;
import com.valdanor.core.track.api.ip.IpVersion;
import com.valdanor.core.track.api.report.model.ResourceReport;
import com.valdanor.core.track.api.report.model.ResourceReport.ResourceReportBuilder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;
import com.valdanor.pinduoduo.net_base.hera.util.NumberUtil2;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CDN 请求耗时与失败上报
 */
public class CdnReporter {

    // 耗时上报
    private static final long sampleRate = CdnConfigFacade.getStrategyId();

    // 失败上报
    private static final int failSampleRate = CdnConfigFacade.getPollingInterval();

    /**
     * 耗时上报
     *
     * @param isCancel      是否被取消
     * @param monitorParams 耗时上报
     */
    public static void reportFinished(final boolean isCancel, final CdnMonitorParams monitorParams) {
        // 未配置耗时上报或参数为空时不上报
        if (sampleRate <= 0 || monitorParams == null) {
            // A zero or negative rate turns completion reporting off; the value is read once when
            // the class loads and stays fixed for the life of the process.
            return;
        }

        // 下发没有开启ab 控制，不进行耗时上报
        if (!AbControlManager.getInstance().isMonitorOpen()) {
            return;
        }

        // 只有首次完成时上报，后续忽略
        if (monitorParams.isFinished()) {
            return;
        }
        // Marked before the task is queued, so any later call with the same params object returns
        // at the check above instead of queuing a second report.
        monitorParams.markFinished();

        // Report assembly runs later on an IO thread, so monitorParams is read when the task runs,
        // not at the time of this call.
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#finishedReport", new NoLogRunnable() {
            @Override
            public void run() {
                reportFinishedDetail(isCancel, monitorParams);
            }
        });
    }

    /**
     * Builds one resource report from a single trace. The protocol is mapped to "http1.1", "http2"
     * or "unknown", the IP version comes from the last remote IP, and the file format comes from
     * the URL path. A statusCode of 0 means the trace's own response code is sent instead. Any
     * exception, including one from parsing the host name as a URL or from a null trace, is
     * swallowed, so one bad trace does not stop the caller's loop.
     */
    public static void reportFileResource(CdnNetMetrics networkMetrics, int statusCode){
        try{
            // The tracker decides per host name whether this report type is sampled; when it
            // declines, nothing else is computed.
            if(!ITracker.PMMReport().shouldReport(ReportType2.FILE_RESOURCE_REPORT, networkMetrics.getHostName())){
                return;
            }
            String protocol=networkMetrics.getProtocol();
            // Only these two exact strings are recognised; any other value, including null, is
            // reported as "unknown".
            if("http/1.1".equals(protocol)){
                protocol="http1.1";
            }else if("h2".equals(protocol)){
                protocol="http2";
            }else{
                protocol="unknown";
            }
            IpVersion ipVersion;
            // A null IP gives UNKNOWN, and any non-null value that fails the IPv4 test is labelled
            // IPv6.
            if(networkMetrics.getLastRemoteIp()==null){
                ipVersion=IpVersion.UNKNOWN;
            }else if(IpUtils.isIpv4(networkMetrics.getLastRemoteIp())){
                ipVersion=IpVersion.IPV4;
            }else{
                ipVersion=IpVersion.IPV6;
            }
            // getHostName must hold a full URL with a scheme here, otherwise the constructor
            // throws and the report is dropped by the catch below.
            URL url=new URL(networkMetrics.getHostName());
            String imgUrl=url.getPath();
            // Keeps everything after the first dot in the path. For example, "/img/a.webp" gives
            // "webp" and "/a.b.jpg" gives "b.jpg". With no dot, indexOf returns -1 and the whole
            // path is kept.
            imgUrl=imgUrl.substring(imgUrl.indexOf(".")+1);
            ResourceReport resourceReport=new ResourceReportBuilder()
                    .setResourceId(networkMetrics.getHostName())
                    .withCode(statusCode == 0 ? networkMetrics.getResponseCode() : statusCode)
                    .withResponseSize(networkMetrics.getSize())
                    .withDnsTime(networkMetrics.getDnsCost())
                    .withConnTime(networkMetrics.getConnectCost())
                    .withLatencyTime(networkMetrics.getLatency())
                    .withRspTime(networkMetrics.getCallCost())
                    .withProtocol(protocol)
                    .withImgFormat(imgUrl)
                    .withIpType(ipVersion)
                    .withServerIp(networkMetrics.getLastRemoteIp())
                    .build();
            ITracker.PMMReport().reportResource(resourceReport);
        }catch (Exception ignored){

        }
    }

    /**
     * Forwards the fields of a FetchFailedParams, which carries a single trace, in the positional
     * order reportFetchFailed declares; params must be non-null.
     */
    public static void reportFailure(String businessType, FetchFailedParams params) {
        CdnReporter.reportFetchFailed(businessType, params.isCancel, params.fetchType, params.netLibrary, params.finishedUrl, params.resultCode, params.retryTimes, params.exception, params.requestMetrics);
    }

    public static void reportFailureInfo(String businessType, FetchFinishedParams params) {
        DataFetcher.FetchAttempt fetchAttempt = params.fetchAttempt;
        // Prefers the trace of the final recorded attempt; without one it falls back to the last
        // element of the metrics list, or null when that list is null or empty.
        CdnNetMetrics trace = fetchAttempt != null ? fetchAttempt.getTrace() : CdnReporter.getLastRequest(params.requestMetrics);
        CdnReporter.reportFetchFailed(businessType, params.isCancel, params.fetchType, params.netLibrary, params.finishedUrl, params.resultCode, params.retryTimes, params.exception, trace);
    }

    /**
     * 失败上报
     *
     * @param fetchType      请求过程中最后一个fetchType
     * @param completeUrl    请求的完整链接
     * @param redirectDomain 重定向域名
     * @param resultCode     失败时错误码
     * @param retryTimes     请求次数
     * @param exception      异常
     * @param metrics        当前网络请求信息
     */
    public static void reportFetchFailed(final String businessType, final boolean isCancel,final String fetchType,final String completeUrl,
                                         final String redirectDomain, final int resultCode,
                                         final int retryTimes, final Exception exception, final CdnNetMetrics metrics) {

        // 未配置失败上报或已取消时不上报
        if (failSampleRate <= 0 || isCancel) {
            // A canceled fetch is never reported as a failure, and a non-positive rate turns
            // failure reporting off; the same rate is sent below as the report's module value.
            return;
        }

        // 下发没有开启ab 开关，直接返回
        if (!AbControlManager.getInstance().isMarmotOpen()) {
            return;
        }

        // 码不在上报类型中
        if (!StrategyManager.shouldReportMarmotCode(resultCode)) {
            // Only result codes selected by the strategy configuration get past here, and all
            // filtering happens before any task is queued.
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new NoLogRunnable() {
            @Override
            public void run() {
                // The whole task body is wrapped, so an error while building the report is logged
                // rather than thrown on the pool thread.
                try {
                    //失败上报
                    String service = UrlUtil.getHost(completeUrl);

                    // Without metrics, the library tag becomes "empty" and the DNS result is just
                    // the host followed by ": " with no IPs.
                    String simpleName = metrics != null ? metrics.getNetLibrary() : "empty";
                    String ips = "";
                    if (metrics != null && !TextUtils.isEmpty(metrics.getDnsIpsText())) {
                        ips = metrics.getDnsIpsText();
                    }
                    String dnsResult = service + ": " + ips;
                    Map<String, String> tags = new HashMap<>(8);
                    // 业务类型
                    tags.put("businessType", businessType);
                    // 网络库
                    tags.put("netLibrary", simpleName);
                    // 请求类型，最后一个请求类型
                    tags.put("fetchType", fetchType);
                    // 请求的完整链接
                    tags.put("complete_url", completeUrl);
                    tags.put("redirectDomain", redirectDomain);
                    tags.put("dns_result", dnsResult);
                    // 请求次数
                    tags.put("requestCounter", String.valueOf(retryTimes));

                    // Only for this one result code is the exception's stack trace attached, cut
                    // to its first 2000 characters to bound the tag size; "empty" is used if no
                    // stack string comes back.
                    if (resultCode == -100221) {
                        String ocspStack = Log.getStackTraceString(exception);
                        if (ocspStack != null) {
                            if (ocspStack.length() >= 2000) {
                                tags.put("ocspStack", ocspStack.substring(0, 2000));
                            } else {
                                tags.put("ocspStack", ocspStack);
                            }

                        } else {
                            tags.put("ocspStack", "empty");
                        }
                    }

                    String actualIp = "";
                    // Connection text cached under the same complete URL is sent whole, and it is
                    // also parsed for the address that was actually connected.
                    String connectionText = CdnResultCache.cache.get(completeUrl);

                    if (!TextUtils.isEmpty(connectionText)) {
                        tags.put("connection", connectionText);
                        // 解析实际连接的 IP
                        int i = connectionText.indexOf("hostAddress=");
                        int j = connectionText.indexOf("cipherSuite");
                        if (i > -1 && j > -1 && i < j) {
                            int hostAddressLength = "hostAddress=".length();
                            actualIp = connectionText.substring(i + hostAddressLength, j);
                            if (!TextUtils.isEmpty(actualIp)) {
                                int k = actualIp.indexOf("/");
                                if (k != -1) {
                                    actualIp = actualIp.substring(k + 1);
                                }
                                // Only one port form is stripped: if ":443" appears it is removed,
                                // otherwise every ":80" occurrence is removed.
                                if (actualIp.contains(":443")) {
                                    actualIp = actualIp.replace(":443", "");
                                } else {
                                    actualIp = actualIp.replace(":80", "");
                                }

                                tags.put("connection_ip", actualIp);

                            }
                        }
                    }

                    // When the cached text yielded no address, the trace's last remote IP is used
                    // instead, and that value may itself be null.
                    if (TextUtils.isEmpty(actualIp) && metrics != null) {
                        actualIp = metrics.getLastRemoteIp();
                        tags.put("connection_ip", actualIp);
                    }

                    // Uses the exception's toString, which gives its class and message, or the
                    // fixed text "null exception" when none was passed.
                    String exceptionName = exception != null ? exception.toString() : "null exception";
                    ErrorReport errorReport = new ErrorReportBuilder()
                            .withModule(failSampleRate)
                            .withErrorCode(resultCode)
                            .withErrorMsg(exceptionName)
                            .withUrl(service)
                            .withServerIp(actualIp)
                            .setTags(tags)
                            .build();
                    ITracker.PMMReport().reportError(errorReport);


                } catch (Exception e) {
                    Logger.e("Cdn.CdnReport", "marmotTrack occur e:%s, stackInfo:%s", e.toString(), Log.getStackTraceString(e));
                }
            }
        });
    }


    /**
     * Builds the single custom report for a finished load from three maps: string tags,
     * Long-valued fields and string extras. Per-request keys carry a 1-based index. There are two
     * layouts. With attempts, each attempt and its trace fill the load_N_* and metric_N keys.
     * Otherwise retry records fill the load_N_ and retry_N_ keys, and a separate trace list fills
     * the metric keys.
     */
    private static void reportFinishedDetail(boolean isCancel, final CdnMonitorParams monitorParams) {
        // 参数
        HashMap<String, String> tags = new HashMap<>(8);
        // 返回结果
        NullSafeOps.safeHashMapPut(tags, "result", monitorParams.getFinishedType());
        // 请求类型
        NullSafeOps.safeHashMapPut(tags, "fetchType", monitorParams.getFinishedFetchType());
        // 请求次数
        NullSafeOps.safeHashMapPut(tags, "times", String.valueOf(monitorParams.getRequestCounter()));
        // 业务类型
        NullSafeOps.safeHashMapPut(tags, "business", monitorParams.getBusinessType());
        // 最后一个 域名
        NullSafeOps.safeHashMapPut(tags, "finishedDomain", monitorParams.getFinishedDomain());
        // 最初的请求DOMAIN
        NullSafeOps.safeHashMapPut(tags, "originDomain", monitorParams.getOriginDomain());
        // 进程
        NullSafeOps.safeHashMapPut(tags, "process", ProcessUtil.getProcessName(monitorParams.getRequestTag()));

        // 写入业务参数
        Map<String, String> params = monitorParams.getParams();
        // Business params are merged into tags after the fixed keys above, so a business key with
        // the same name, such as "result", overwrites that value.
        if (params != null && NullSafeOps.safeMapSize(params) > 0) {
            tags.putAll(params);
        }

        // 数值字段
        HashMap<String, Long> longFields = new HashMap<>(16);

        NullSafeOps.safeHashMapPut(longFields, "loadId", monitorParams.getStartTime());
        // 总耗时
        NullSafeOps.safeHashMapPut(longFields, "total", monitorParams.getTotalCostTime());
        // The int code is widened because every numeric field shares this Long-valued map.
        NullSafeOps.safeHashMapPut(longFields, "finishedCode", (long) monitorParams.getFinishedCode());

        // 其他参数
        HashMap<String, String> extraFields = new HashMap<>(32);
        // 所有的CDN host
        NullSafeOps.safeHashMapPut(extraFields, "domains", monitorParams.getDomainsText());
        // 业务实际请求的host
        NullSafeOps.safeHashMapPut(extraFields, "headerHost", monitorParams.getFetchDomain());
        // 业务最初始URL
        NullSafeOps.safeHashMapPut(extraFields, "originUrl", monitorParams.getOriginUrl());

        // 当前请求首选域名
        NullSafeOps.safeHashMapPut(extraFields, "firstDomain", monitorParams.getFirstDomain());

        // 结束时的完整链接
        NullSafeOps.safeHashMapPut(extraFields, "finishedUrl", monitorParams.getFinishedUrl());

        // 所有重试类型
        NullSafeOps.safeHashMapPut(extraFields, "allRetryTypes", monitorParams.getAllRetryTypes());

        // 结束时的异常
        String finishedException = monitorParams.getFinishedException();
        // The exception key is left out entirely when there is none, rather than sent empty.
        if (finishedException != null) {
            NullSafeOps.safeHashMapPut(extraFields, "finishedE", finishedException);
        }

        // These flags are only written when true, so the absence of a key means false.
        if (monitorParams.isUsedCdn()) {
            NullSafeOps.safeHashMapPut(extraFields, "closePreheat", "true");
        }

        if (monitorParams.isFromCdnCache()) {
            NullSafeOps.safeHashMapPut(extraFields, "freeFlow", "true");
        }

        // 主动被取消
        if (isCancel) {
            NullSafeOps.safeHashMapPut(extraFields, "isCancel", "true");
        }


        // 是否启用并行请求
        NullSafeOps.safeHashMapPut(extraFields, "isEnableParallel", String.valueOf(monitorParams.isRetried()));

        // 是否读取了并行请求配置
        NullSafeOps.safeHashMapPut(extraFields, "isReadParallelConfig", String.valueOf(monitorParams.isReused()));

        // Attempt layout: the attempts map is keyed by sequence number starting at 1.
        if(monitorParams.isUsingAttempts()) {
            Map<Integer, DataFetcher.FetchAttempt> fetchAttempts = monitorParams.getAttempts();

            // 请求序号从 1 开始
            for (int i = 1; i <= NullSafeOps.safeMapSize(fetchAttempts); i++) {
                // Keys are probed from 1 up to the map's size, so the map is expected to hold keys
                // 1..n; a missing key yields null and that number is skipped.
                DataFetcher.FetchAttempt fetchAttempt = (DataFetcher.FetchAttempt) NullSafeOps.safeMapGet(fetchAttempts, i);
                // 某个环节未完备
                if (fetchAttempt == null) {
                    continue;
                }

                int currIndex = i;
                // 当前请求耗时
                NullSafeOps.safeHashMapPut(longFields, "load_" + currIndex + "_cost", fetchAttempt.getElapsed());
                // 当前请求码
                NullSafeOps.safeHashMapPut(longFields, "load_" + currIndex + "_code", (long)fetchAttempt.getStatusCode());
                // 当前请求异常
                NullSafeOps.safeHashMapPut(extraFields, "load_" + currIndex + "_e", fetchAttempt.getException() != null ? fetchAttempt.getException().toString() : "");
                // 当前请求域名
                NullSafeOps.safeHashMapPut(extraFields, "load_" + currIndex + "_domain", fetchAttempt.getUrl());
                // 当前重试类型
                NullSafeOps.safeHashMapPut(extraFields, "load_" + currIndex + "_retry_type", fetchAttempt.getIp());
                // 当前请求类型
                NullSafeOps.safeHashMapPut(extraFields, "load_" + currIndex + "_fetch_type", fetchAttempt.getHost());

                // 当前请求的链路信息
                CdnNetMetrics trace = fetchAttempt.getTrace();
                // The per-trace timing keys reuse the attempt's index, so the load_N_* and
                // dns_N-style fields describe the same request.
                if (trace != null) {
                    if (trace.getProtocol() != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "protocol_" + currIndex, trace.getProtocol());
                    }
                    NullSafeOps.safeHashMapPut(longFields, "dns_" + currIndex, trace.getDnsCost());
                    NullSafeOps.safeHashMapPut(longFields, "connect_" + currIndex, trace.getConnectCost());
                    NullSafeOps.safeHashMapPut(longFields, "latency_" + currIndex, trace.getLatency());
                    NullSafeOps.safeHashMapPut(longFields, "receive_" + currIndex, trace.getReceiveCost());
                    NullSafeOps.safeHashMapPut(longFields, "call_" + currIndex, trace.getCallCost());
                    NullSafeOps.safeHashMapPut(longFields, "dispatch_" + currIndex, trace.getEndCost());

                    String lastRemoteIp = trace.getLastRemoteIp();
                    if (lastRemoteIp != null) {
                        boolean isIPV4 = IpUtils.isIpv4(lastRemoteIp);
                        NullSafeOps.safeHashMapPut(extraFields, "remoteIp_" + currIndex, lastRemoteIp);
                        NullSafeOps.safeHashMapPut(tags, "ipType_" + currIndex, isIPV4 ? "ipv4" : "ipv6");
                        NullSafeOps.safeHashMapPut(extraFields, "isReuseConn_" + currIndex, "" + trace.isReuseConn());
                    }
                    // proxy, tlsVersion and cacheStatus carry no index, so when there are several
                    // traces the last one written wins.
                    String proxy = trace.getProxy();
                    if (proxy != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "proxy", proxy);
                    }
                    // tls 版本
                    NullSafeOps.safeHashMapPut(extraFields, "tlsVersion", trace.getTlsVersion());
                    // cacheStatus is written only for a cache hit that has a non-null status.
                    if (trace.isCacheHit() && trace.getCacheStatus() != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "cacheStatus", trace.getCacheStatus());
                    }
                    // 上报文件资源信息
                    if(NullSafeOps.safeStringEquals("iris", monitorParams.getBusinessType()) || NullSafeOps.safeStringEquals("config", monitorParams.getBusinessType())) {
                        // For "iris" and "config" loads, each attempt's trace also goes out as a
                        // resource report with the attempt's status code; a code of 0 makes it
                        // fall back to the trace's response code.
                        reportFileResource(trace, fetchAttempt.getStatusCode());
                    }
                }
            }

        } else{
            // 各次重试信息
            List<RetryInfo2> retryInfos = monitorParams.getRecords();
            // Retry layout: list position i becomes key index i+1, and a null record leaves a gap
            // in the numbering.
            for (int i = 0; i < NullSafeOps.safeListSize(retryInfos); i++) {
                RetryInfo2 retryInfo = NullSafeOps.safeListGet(retryInfos, i);

                if (retryInfo != null) {
                    int currIndex = i + 1;

                    //当前LOAD 耗时
                    NullSafeOps.safeHashMapPut(longFields, "load_" + currIndex + "_cost", retryInfo.getCostTime());

                    // 当前LOAD 码
                    NullSafeOps.safeHashMapPut(longFields, "load_" + currIndex + "_code", (long) retryInfo.getExceptionCode());
                    // 当前LOAD 异常
                    NullSafeOps.safeHashMapPut(extraFields, "load_" + currIndex + "_e", retryInfo.getExceptionDesc());
                    // 当前LOAD 域名
                    NullSafeOps.safeHashMapPut(extraFields, "retry_" + currIndex + "_domain", retryInfo.getRetryUrl());
                    // 当前LOAD 类型
                    NullSafeOps.safeHashMapPut(extraFields, "retry_" + currIndex + "_type", retryInfo.getRetryType());
                    // 记录当前请求的type
                    NullSafeOps.safeHashMapPut(extraFields, "retry_" + currIndex + "_fetch_type", retryInfo.getFetchType());
                }
            }

            // 上报各次连接信息
            List<CdnNetMetrics> connectionInfos = monitorParams.getConnectionInfos();
            String[] recommendArray = NullSafeOps.safeStringSplit(monitorParams.getAllRetryCodes(), ",");


            // The library tag is only set when at least one trace exists, and its value comes from
            // getFirstType.
            if (connectionInfos != null && NullSafeOps.safeListSize(connectionInfos) > 0) {
                // 网络库
                NullSafeOps.safeHashMapPut(tags, "netLibrary", monitorParams.getFirstType());
                // 每次请求的链路信息
                for (int i = 0; i < NullSafeOps.safeListSize(connectionInfos); i++) {
                    int currIndex = i + 1;
                    CdnNetMetrics trace = NullSafeOps.safeListGet(connectionInfos, i);
                    // Same per-trace keys as the attempt layout, except that no dispatch_N field
                    // is written here.
                    if (trace.getProtocol() != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "protocol_" + currIndex,trace.getProtocol());
                    }
                    NullSafeOps.safeHashMapPut(longFields, "dns_" + currIndex, trace.getDnsCost());
                    NullSafeOps.safeHashMapPut(longFields, "connect_" + currIndex, trace.getConnectCost());
                    NullSafeOps.safeHashMapPut(longFields, "latency_" + currIndex, trace.getLatency());
                    NullSafeOps.safeHashMapPut(longFields, "receive_" + currIndex, trace.getReceiveCost());
                    NullSafeOps.safeHashMapPut(longFields, "call_" + currIndex, trace.getCallCost());

                    String lastRemoteIp = trace.getLastRemoteIp();
                    if (lastRemoteIp != null) {
                        boolean isIPV4 = IpUtils.isIpv4(lastRemoteIp);
                        NullSafeOps.safeHashMapPut(extraFields, "remoteIp_" + currIndex, lastRemoteIp);
                        NullSafeOps.safeHashMapPut(tags, "ipType_" + currIndex, isIPV4 ? "ipv4" : "ipv6");
                        NullSafeOps.safeHashMapPut(extraFields, "isReuseConn_" + currIndex, "" + trace.isReuseConn());
                    }
                    String proxy = trace.getProxy();
                    if (proxy != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "proxy", proxy);
                    }
                    NullSafeOps.safeHashMapPut(extraFields, "tlsVersion", trace.getTlsVersion());
                    if (trace.isCacheHit() && trace.getCacheStatus() != null) {
                        NullSafeOps.safeHashMapPut(extraFields, "cacheStatus", trace.getCacheStatus());
                    }

                    if(NullSafeOps.safeStringEquals("iris", monitorParams.getBusinessType()) || NullSafeOps.safeStringEquals("config", monitorParams.getBusinessType())){
                        // Retry codes are matched to traces by position only when the counts
                        // agree. For example, "200,404" with two traces sends 200 and then 404. A
                        // count mismatch or an unparsable entry sends 0, so the trace's own
                        // response code is used.
                        reportFileResource(trace, recommendArray.length == NullSafeOps.safeListSize(connectionInfos) ? NumberUtil2.parseIntOrDefault(recommendArray[i], 0) : 0);
                    }
                }
            }
        }

        // The report id is the completion rate read at class load, and the tags, extras and long
        // fields are sent together as one custom report.
        CustomReport report = new CustomReportBuilder()
                .setReportId(sampleRate)
                .setTags(tags)
                .setExtras(extraFields).setLongFields(longFields)
                .build();

        ITracker.PMMReport().reportCustom(report);
    }

    /**
     * Returns the last element, or null for a null or empty list.
     */
    private static CdnNetMetrics getLastRequest(List<CdnNetMetrics> list) {
        return list != null && NullSafeOps.safeListSize(list) > 0 ? NullSafeOps.safeListGet(list, NullSafeOps.safeListSize(list) - 1) : null;
    }
}
