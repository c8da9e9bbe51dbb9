/*
 * Sends report payloads over HTTP, chooses a host for each attempt, retries failures and tracks
 * whether the primary report host should be bypassed for a while. report() sorts a URL into a
 * request type, and send() builds and enqueues the call. The callbacks move to the BC shared
 * handler to run handleResponse or handleFailure, which either finish the request through the CMT
 * callback or schedule another send(). Repeated downgrade codes from the origin host set
 * originHostBanned, which makes buildUrl switch to backup hosts over http until a delayed task or
 * a later origin success clears it. Configuration is reloaded whenever its key changes, and each
 * config getter falls back to a default when its field is unset.
 */
package com.valdanor.pinduoduo.pmm.request;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.StringCallback;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.cmt.PddReportManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.ZeusReporter;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReportRequestManager {
    private static final String TAG = "PddReport.ReportRequestManager";
    private static final String KEY_REPORT_REQUEST_CONFIG = "pmm.request_config";
    /**
     * Cap on calls parked by enqueueIfBackground; once it is reached, further calls are not stored
     * and only a warning is logged.
     */
    private static final int MAX_PENDING_QUICK_CALLS = 50;
    // 上报host域名降级次数
    private int originHostDowngradeCount = 0;
    // 上报host是否被禁用
    private boolean originHostBanned = false;
    /**
     * Replaced as a whole by loadConfig; each getter copies it to a local first, so a reload
     * cannot swap it between the null check and the field read.
     */
    private ReportRequestConfig config;
    /**
     * Filled lazily by getFallbackHost.
     */
    private String hostCache;
    /**
     * Calls parked while the app is in the background; access is guarded by the
     * ReportRequestManager class lock.
     */
    private final Set<QuickCall> quickCalls = new HashSet<>();

    /**
     * Loads the config before registering the listener, so the getters have values from the first
     * use; only InstanceHolder calls this.
     */
    private ReportRequestManager() {
        loadConfig();
        Configuration.getInstance().registerListener(KEY_REPORT_REQUEST_CONFIG, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String newValue) {
                // The listener is registered for this key, but the key is checked again before
                // reloading.
                if (TextUtils.equals(key, KEY_REPORT_REQUEST_CONFIG)) {
                    loadConfig();
                }
            }
        });
    }

    /**
     * Success is always reported as error code 0 and status 200, whatever code was actually
     * received; ignored codes, and exhausted retries without abNetworkStrategy, also end here.
     */
    private void reportSuccess(final ReportRequest reportRequest) {
        sendCmtCallback(reportRequest.requestId, reportRequest.path, 0, 200L);
    }

    /**
     * Failure is reported as error code 1 with status 0.
     */
    private void reportFailed(final ReportRequest reportRequest) {
        sendCmtCallback(reportRequest.requestId, reportRequest.path, 1, 0);
    }

    /**
     * On UnsatisfiedLinkError the native callback is tried once more; a second error is only
     * logged, so no callback is delivered in that case.
     */
    private void sendCmtCallback(long requestId, String url, int errorCode, long httpStatusCode) {
        try {
            CmtReporter.cmtSendCallback(requestId, url, errorCode, httpStatusCode);
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, "try once more, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e:%s", url, httpStatusCode, e.toString());
            try {
                CmtReporter.cmtSendCallback(requestId, url, errorCode, httpStatusCode);
            } catch (UnsatisfiedLinkError e1) {
                Logger.e(TAG, "try once more end, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e2:%s", url, httpStatusCode, e1.toString());
            }
        }
    }

    /**
     * 恢复原始域名状态
     * @param opportunity 恢复时机
     */
    private void recoverOriginHostState(String opportunity) {
        // The downgrade counter is reset every time, but a log entry is written only when a ban is
        // actually lifted.
        originHostDowngradeCount = 0;
        if (originHostBanned) {
            originHostBanned = false;
            Logger.i(TAG, "recoverOriginHostState, opportunity:" + opportunity);
        }
    }

    /**
     * 判断是否为降级请求
     * @param reportRequest 请求
     * @return 是否为降级请求
     */
    private boolean isDowngradeRequest(ReportRequest reportRequest) {
        // Counts as a downgrade only when the attempt that just ended went to the origin host and
        // its code is listed. With the default list 502, 503, 504, a 503 from the origin host
        // counts, but a 503 from a backup host does not.
        ReportRequestConfig config = this.config;
        if (config != null && config.downgradeCodeList != null) {
            return TextUtils.equals(reportRequest.host, getOriginHost()) && config.downgradeCodeList.contains(reportRequest.responseCode);
        }
        return false;
    }

    /**
     * 判断是否为忽略code
     * @param code 返回码
     * @return 是否为忽略code
     */
    private boolean isIgnoredCode(int code) {
        // The default list is empty, so no code is ignored unless the config lists it.
        ReportRequestConfig config = this.config;
        if (config != null && config.ignoreCodeList != null) {
            return config.ignoreCodeList.contains(code);
        }
        return false;
    }

    private String getScheme() {
        // Local mode forces http before the config is consulted.
        if (isLocalMode()) {
            return "http";
        }
        ReportRequestConfig config = this.config;
        if (config != null && !TextUtils.isEmpty(config.reportScheme)) {
            return config.reportScheme;
        }
        return "https";
    }

    private String getOriginHost() {
        ReportRequestConfig config = this.config;
        if (config != null && !TextUtils.isEmpty(config.originHost)) {
            return config.originHost;
        }
        return "apm-a.report.example";
    }

    private String getCmtBackupHost() {
        if (isLocalMode()) {
            // In local mode both backup getters return the same fallback host.
            return getFallbackHost();
        }
        ReportRequestConfig config = this.config;
        if (config != null && !TextUtils.isEmpty(config.cmtBackupHost)) {
            return config.cmtBackupHost;
        }
        return "apm.report.example";
    }

    private String getPmmBackupHost() {
        if (isLocalMode()) {
            return getFallbackHost();
        }
        ReportRequestConfig config = this.config;
        if (config != null && !TextUtils.isEmpty(config.pmmBackupHost)) {
            return config.pmmBackupHost;
        }
        return "apm.report.example";
    }

    private String getFallbackHost() {
        // Decoded once and kept in hostCache for later calls.
        if (hostCache == null) {
            hostCache = new String(StringCallback.decode("YXBtLmh1dGFvamllLmNvbQ=="));
        }
        return hostCache;
    }

    private String getAcHost() {
        if (isLocalMode()) {
            // Unlike getFallbackHost, this value is decoded again on every call and is not cached.
            return new String(StringCallback.decode("dGsuaHV0YW9qaWUuY29t"));
        }
        return "ac.report.example";
    }

    private boolean isLocalMode() {
        return PMMReport.getInstance().isEnabled();
    }

    /**
     * Values of zero or below count as unset, so a configured retry_count of 0 still gives 2. The
     * getters below follow the same rule.
     */
    private int getRetryCount() {
        ReportRequestConfig config = this.config;
        if (config != null && config.retryCount > 0) {
            return config.retryCount;
        }
        return 2;
    }

    /**
     * In seconds; retryOrFinish multiplies it by 1000 to get the delay in milliseconds.
     */
    private int getRetryInterval() {
        ReportRequestConfig config = this.config;
        if (config != null && config.retryInterval > 0) {
            return config.retryInterval;
        }
        return 5;
    }

    private int getHostBanThreshold() {
        ReportRequestConfig config = this.config;
        if (config != null && config.hostBanThreshold > 0) {
            return config.hostBanThreshold;
        }
        return 5;
    }

    private int getHostRecoverInterval() {
        ReportRequestConfig config = this.config;
        if (config != null && config.hostRecoverInterval > 0) {
            return config.hostRecoverInterval;
        }
        // 300 seconds, which matches host_recover_interval in the default config.
        return 5 * 60;
    }

    /**
     * Produces a string such as app=A&pid=P&reqId=42&length=1024 and also stores it on the request
     * for logging. The length is the byte count for a byte[], the string length for a String, and
     * 0 for any other payload type.
     */
    private String buildRequestInfo(ReportRequest reportRequest) {
        String requestInfo = "";
        requestInfo = appendQueryParam(requestInfo, "app", PMMReport.getInstance().getAppName());
        requestInfo = appendQueryParam(requestInfo, "pid", PMMReport.getInstance().getPid());
        requestInfo = appendQueryParam(requestInfo, "reqId", String.valueOf(reportRequest.requestId));
        long dataLength = 0;
        if (reportRequest.data instanceof byte[]) {
            dataLength = ((byte[]) reportRequest.data).length;
        } else if (reportRequest.data instanceof String) {
            dataLength = NullSafeOps.safeStringLength((String) reportRequest.data);
        }
        requestInfo = appendQueryParam(requestInfo, "length", String.valueOf(dataLength));
        reportRequest.requestInfo = requestInfo;
        return requestInfo;
    }

    private String appendQueryParam(String requestInfo, String key, String value) {
        // Only the first pair is written without a leading ampersand.
        if (TextUtils.isEmpty(requestInfo)) {
            return key + "=" + value;
        } else {
            return requestInfo + "&" + key + "=" + value;
        }
    }

    /**
     * Stores the holder's instance in the static field on the first call; the holder class and its
     * instance are created when InstanceHolder is first touched.
     */
    public static ReportRequestManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    private void loadConfig() {
        String defaultConfig = "{\n" +
                "    \"origin_host\": \"apm-a.report.example\",\n" +
                "    \"report_scheme\": \"https\",\n" +
                "    \"pmm_backup_host\": \"apm.report.example\",\n" +
                "    \"cmt_backup_host\": \"apm.report.example\",\n" +
                "    \"retry_count\": 2,\n" +
                "    \"retry_interval\": 5,\n" +
                "    \"host_ban_threshold\": 5,\n" +
                "    \"host_recover_interval\": 300,\n" +
                "    \"downgrade_code_list\": [\n" +
                "        502,\n" +
                "        503,\n" +
                "        504\n" +
                "    ],\n" +
                "    \"ignore_code_list\": []\n" +
                "}";
        // The default JSON is used only when the configuration has no value for this key.
        String requestConfigStr = Configuration.getInstance().getConfiguration(KEY_REPORT_REQUEST_CONFIG, defaultConfig);
        Logger.i(TAG, "parseReportRequestConfig, requestConfigStr:" + requestConfigStr);
        this.config = JSONFormatUtils.fromJson(requestConfigStr, ReportRequestConfig.class);
    }

    private void handleResponse(HttpErrorResponse<String> response, ReportRequest reportRequest) {
        // The code is recorded before branching, because isDowngradeRequest and isIgnoredCode read
        // it from the request.
        reportRequest.responseCode = response.code();
        if (response.isSuccessful()) {
            Logger.i(TAG, "PddReport onResponseSuccess, reportRequest:%s", reportRequest.toString());
            reportSuccess(reportRequest);
            // Only a success on the origin host clears the downgrade count and the ban; a success
            // on a backup host leaves them unchanged.
            if (NullSafeOps.safeStringEquals(getOriginHost(), reportRequest.host)) {
                recoverOriginHostState("originHostSuccess");
            }
        } else {
            Logger.i(TAG, "PddReport onResponseFail, reportRequest:%s", reportRequest.toString());
            // retryOrFinish only schedules the retry with a delay, so by the time the retry runs
            // buildUrl already sees any ban that checkOriginHostBan sets on the next line.
            retryOrFinish(reportRequest);
            checkOriginHostBan(reportRequest);
        }
    }

    private void handleFailure(IOException e, ReportRequest reportRequest) {
        // On a failure while there is no network connection, no retry is made and the callback gets
        // error code 2 with status 0.
        if (NetworkUtils.isNetworkConnected(NewBaseApplication.getContext())) {
            // A classified network error code takes the place of the HTTP code, so it is matched
            // against the downgrade and ignore lists in the same way.
            reportRequest.responseCode = NetworkErrorClassifier.getErrorCode(e);
            Logger.i(TAG, "PddReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), e.getMessage());
            retryOrFinish(reportRequest);
            checkOriginHostBan(reportRequest);
        } else {
            Logger.i(TAG, "isConnected is false, PddReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), e.getMessage());
            sendCmtCallback(reportRequest.requestId, reportRequest.path, 2, 0);
        }
    }

    /**
     * 构建请求URL地址
     * @param reportRequest 请求
     * @return 请求URL
     */
    private String buildUrl(ReportRequest reportRequest) {
        String requestUrl;
        // 请求类型: 0 cmt备用地址, 1 zeus, 2 gif, 3 pmm
        if (reportRequest.requestType == 2) {
            // Gif requests always use plain http to the ac host, with the path appended as given.
            reportRequest.host = getAcHost();
            requestUrl = "http://" + getAcHost() + reportRequest.path;
        } else if (reportRequest.requestType == 0) {
            // Type 0 paths are complete URLs and are used unchanged; the host is not set.
            requestUrl = reportRequest.path;
        } else if (reportRequest.path.startsWith("/")) {
            String scheme = getScheme();
            String targetHost = getOriginHost();
            // The choice is based on the previous attempt. For example, a first try to the origin
            // host that returns 503 is a downgrade request, so the retry goes to the backup host
            // over http; with the default limit, the attempt made at retryCount 2 also goes to a
            // backup host.
            if (reportRequest.retryCount >= getRetryCount() || isDowngradeRequest(reportRequest) || originHostBanned || isLocalMode()) {
                if (reportRequest.requestType == 3) {
                    targetHost = getPmmBackupHost();
                } else {
                    targetHost = getCmtBackupHost();
                }
                scheme = "http";
            }
            reportRequest.host = targetHost;
            String path = reportRequest.path;
            // The query is dropped, so "/api/x?a=1" becomes "/api/x".
            if (path.contains("?")) {
                path = SafeOperations.safeSubstringRange(path, 0, path.indexOf("?"));
            }
            requestUrl = scheme + "://" + targetHost + path;
        } else {
            // The path already contains a host, so only the scheme is added in front; the host
            // field stays as it was.
            requestUrl = getScheme() + "://" + reportRequest.path;
        }
        return requestUrl;
    }

    /**
     * 重试或完成上报请求
     * @param reportRequest 请求
     */
    private void retryOrFinish(final ReportRequest reportRequest) {
        // With the default limit of 2, a request is sent at most three times: once at retryCount 0
        // and then at 1 and 2. A failure at 2 finishes it.
        final int retryCountLimit = getRetryCount();
        if (reportRequest.retryCount >= retryCountLimit) {
            // When retries are used up, a failure is reported only if abNetworkStrategy is set;
            // otherwise the request is recorded as a success.
            if (PddReportManager.getInstance().abNetworkStrategy) {
                reportFailed(reportRequest);
            } else {
                reportSuccess(reportRequest);
            }
            Logger.i(TAG, "retryCount >= retryCountLimit, sendRequestFinished, reportRequest:%s", reportRequest.toString());
        } else if (isIgnoredCode(reportRequest.responseCode)) {
            reportSuccess(reportRequest);
            Logger.i(TAG, "ignoreRetry, reportRequest:%s", reportRequest.toString());
        } else {
            // The count is increased before scheduling, so buildUrl for the retry sees the new
            // value when it picks a host.
            reportRequest.retryCount++;
            ThreadPool.getInstance().delayTask(ThreadBiz.BC, "ReportRequestManager#retryReportRequest",
                    new NoLogRunnable() {
                        @Override
                        public void run() {
                            send(reportRequest);
                        }
                    }, getRetryInterval() * 1000);
        }
    }

    /**
     * 检查上报域名是否需要被禁用
     * @param reportRequest 请求
     */
    private void checkOriginHostBan(ReportRequest reportRequest) {
        // The counter is shared across all requests. It grows with each downgrade response and is
        // reset only by an origin success or by recovery; other failures leave it unchanged.
        if (isDowngradeRequest(reportRequest)) {
            originHostDowngradeCount++;
        }
        // The !originHostBanned check keeps repeated downgrades from scheduling several recovery
        // tasks. With the defaults, the fifth downgrade response sets the ban, and it is lifted
        // after 300 seconds.
        if (originHostDowngradeCount >= getHostBanThreshold() && !originHostBanned) {
            originHostBanned = true;
            Logger.i(TAG, "originHost is banned, originHostDowngradeCount:" + originHostDowngradeCount);
            // 延迟后恢复原始域名
            ThreadPool.getInstance().delayTask(ThreadBiz.BC, "ReportRequestManager#recoverOriginHostState",
                    new Runnable() {
                        @Override
                        public void run() {
                            recoverOriginHostState("delayTask");
                        }
                    }, getHostRecoverInterval() * 1000);
        }
    }

    public void report(long requestId, String url, Object data, String dataDesc) {
        // A null payload or a null URL is reported as a success (code 0, status 200) and nothing
        // is sent.
        if (data == null) {
            Logger.i(TAG, "data is null, return");
            sendCmtCallback(requestId, url, 0, 200L);
            return;
        }
        if (url == null) {
            reportNullUrl();
            sendCmtCallback(requestId, "", 0, 200L);
            return;
        }
        int requestType;
        // The order of the checks decides the type: a URL that matches several checks gets the
        // first one, so the PMM check comes before the Zeus, cmt and gif checks.
        if (PMMReport.getInstance().isPmmApi(url)) {
            requestType = 3;
        } else if (ZeusReporter.getInstance().isZeusUrl(url)) {
            requestType = 1;
        } else if (url.startsWith("http") && url.contains("cmt")) {
            requestType = 0;
        } else if (ZeusReporter.getInstance().isGifUrl(url)) {
            requestType = 2;
        } else {
            reportInvalidUrl(url);
            sendCmtCallback(requestId, url, 0, 200L);
            return;
        }
        ReportRequest reportRequest = new ReportRequest(requestType, data, requestId, url, dataDesc);
        send(reportRequest);
    }

    public void send(final ReportRequest reportRequest) {
        // In the background, any request whose path lacks "background_allow" is reported as failed
        // at once and is not retried.
        if (PMMReport.getInstance().isBackground() && !reportRequest.path.contains("background_allow")) {
            reportFailed(reportRequest);
            Logger.i(TAG, "sendRequestFailed when app onBackground, reportRequest:%s", reportRequest);
            return;
        }
        // The map is always attached as a tag, even when it is empty.
        final Map businessInfo = new HashMap();
        if (reportRequest.path.contains("background_allow") && reportRequest.dataDesc != null) {
            NullSafeOps.safeMapPut(businessInfo,"netlog_businessinfo", reportRequest.dataDesc);
        }
        String requestUrl = buildUrl(reportRequest);
        QuickCall.Builder builder = QuickCall.newWebBuilder(requestUrl);
        builder.setFollowRedirects(false).putTag(Map.class, businessInfo).addHeader("ignoreWrapRisk", "true");
        if (reportRequest.data instanceof byte[]) {
            // A byte[] payload is sent as octet-stream with Content-Encoding added as a query
            // parameter, and a String payload is sent as JSON; any other payload type gets no
            // body.
            builder.addQueryParameter("Content-Encoding", "gzip").
                    setRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), (byte[]) reportRequest.data));
        } else if (reportRequest.data instanceof String) {
            builder.setJsonString((String) reportRequest.data);
        }
        if (reportRequest.requestType == 3) {
            // Only PMM requests carry x-pmm-info.
            builder.addQueryParameter("x-pmm-info", buildRequestInfo(reportRequest));
        }
        builder.setAutoAddCommonHeader(false);
        // QuickCall's own retry is off, so retryOrFinish is the only thing that retries.
        builder.setRetryEnabled(false);
        builder.setAffiliatedMonitor(false);
        QuickCall call = builder.build();
        call.enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(final IOException e) {
                // Both callbacks post their work to the BC shared handler, so the response
                // handling and the host-ban state updates run there and not on the callback's
                // thread.
                HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#handleOnFailure", new NoLogRunnable() {
                    @Override
                    public void run() {
                        handleFailure(e, reportRequest);
                    }
                });
            }

            @Override
            public void onResponse(final HttpErrorResponse<String> response) {
                HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#handleOnResponse", new NoLogRunnable() {
                    @Override
                    public void run() {
                        handleResponse(response, reportRequest);
                    }
                });
            }
        });
    }

    /**
     * Plain substring checks against the three hosts; in local mode both backup checks use the
     * fallback host. The url must not be null.
     */
    public boolean isPmmUrl(String url) {
        return url.contains(getOriginHost()) || url.contains(getPmmBackupHost()) || url.contains(getCmtBackupHost());
    }

    public String resolveUrl(String url) {
        if (url.contains("?")) {
            url = SafeOperations.safeSubstringRange(url, 0, url.indexOf("?"));
        }
        if (isLocalMode()) {
            return "http://" + getFallbackHost() + url;
        }
        return getScheme() + "://" + getOriginHost() + url;
    }

    public void sendGzipData(final String url, final byte[] body, final String id) {
        // A null body is dropped silently. This path does not retry, has no CMT callback, and only
        // logs the outcome; here Content-Encoding is sent as a form parameter.
        if (body == null) {
            return;
        }
        QuickCall quickCall = QuickCall.newWebBuilder(resolveUrl(url)).setFollowRedirectsLegacy(false)
                .addFormParameter("Content-Encoding", "gzip")
                .setRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), body)).build();
        // In the background the call is parked or dropped instead of being sent.
        if (enqueueIfBackground(quickCall)) {
            return;
        }
        quickCall.enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(IOException e) {
                Logger.w(TAG, "onFailure, url:%s, id:%s, e stack:%s", url, id, Log.getStackTraceString(e));
            }

            @Override
            public void onResponse(HttpErrorResponse<String> httpErrorResponse) {
                Logger.i(TAG, "onResponse, url:%s, id:%s, responseCode:%s", url, id, httpErrorResponse.code());
            }
        });
    }

    // 缓存数据到quickCalls
    public boolean enqueueIfBackground(QuickCall quickCall) {
        // Returns true whenever the app is in the background, even when the cap is reached and the
        // call is not stored, so the caller never sends it at that moment.
        if (PMMReport.getInstance().isBackground()) {
            synchronized (ReportRequestManager.class) {
                if (quickCalls.size() < MAX_PENDING_QUICK_CALLS) {
                    quickCalls.add(quickCall);
                } else {
                    Logger.w(TAG, "quickCalls.size() >= " + MAX_PENDING_QUICK_CALLS);
                }
            }
            return true;
        }
        return false;
    }

    public void reportNullUrl() {
        // Reported with error code -1.
        PMMReport.getInstance().reportError(-1, "url is null");
    }

    public void reportInvalidUrl(String url) {
        // Reported with error code -2, and the message includes the rejected URL.
        PMMReport.getInstance().reportError(-2, "url is " + url);
    }

    /**
     * Cached by getInstance after the first call.
     */
    private static ReportRequestManager instance;

    private static class InstanceHolder {
        static final ReportRequestManager instance = new ReportRequestManager();
    }
}
