/*
 * Downloads one remote resource through a CDN, with retries and timed parallel requests, and hands
 * a single final result to a DataCallback. The constructor picks the first URL by passing the
 * rewritten URL through the free-flow, preheat, backup and downgrade strategies. setDataCallback
 * stores the callback and starts the first request. Each request is registered in activeTasks and
 * may arm a timer that launches a parallel request; every completion goes through onFetchResult,
 * which picks a retry path from the error code or ends the load. The finished flag lets only the
 * first ending reach callback.onComplete. Shared state is guarded by locking on the instance and
 * by atomics.
 */
package com.valdanor.basiccomponent.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandlerProvider;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.basiccomponent.cdn.monitor.CdnReporter;
import com.valdanor.basiccomponent.cdn.monitor.FetchFailedParams;
import com.valdanor.basiccomponent.cdn.monitor.FetchFinishedParams;
import com.valdanor.basiccomponent.cdn.monitor.LoadEventListener;
import com.valdanor.basiccomponent.cdn.util.CdnCacheKeys;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CdnFetcher implements DataFetcher {
    private static final String TAG = "Cdn.ParallelTask";

    private final Context context;
    private final long startTime;
    private final CdnRequestHandlerProvider taskFactory;
    private final String bizId;
    private final long loadId;
    private final String initialUrl;
    private final int maxAttempts;
    private final int parallelDelaySec; // 数据并发请求间隔时间
    private final int maxParallel; // 数据并发请求线程数
    private final List<String> triedUrls; // 用过的头部域名列表
    /**
     * Handlers whose requests are in flight; its size is compared with maxParallel, so a handler
     * must be removed on completion to free a slot.
     */
    private final Set<CdnRequestHandler> activeTasks;
    /**
     * Pending parallel-request timers, kept so that finishing or cancelling can stop them before
     * they fire.
     */
    private final Set<ScheduledFuture<?>> scheduledTimeouts;
    /**
     * Set once by finishFetch; after that, new requests are refused and late results are only
     * released.
     */
    private final AtomicBoolean finished;
    private final LoadEventListener monitor;

    /**
     * URL rewritten by the client's URL selector; it is the retry target for APN/WAP codes and the
     * fallback first URL.
     */
    private String redirectUrl = "";
    /**
     * Counts every attempt, including parallel and retry ones, and is checked against maxAttempts.
     */
    private final AtomicInteger attemptCount = new AtomicInteger(0);
    /**
     * Error codes of all failed attempts so far, handed to the strategy when it chooses a retry
     * URL.
     */
    private final List<Integer> failedCodes = new ArrayList<>();
    private String host; // 本次请求host
    private final AtomicBoolean oneTimeUsed = new AtomicBoolean(false); // 是否用过临时降级请求，只用1次
    private CdnRequestOptions options;
    private DataCallback callback; // 最终结果回调

    /**
     * Handler whose result was delivered, so that release() can free it later.
     */
    private CdnRequestHandler lastTask;
    private volatile boolean cancelled = false; // 是否被取消
    private long cancelTime = 0L; // 被取消的时间

    public CdnFetcher(CdnClient cdnClient, CdnRequestHandlerProvider taskFactory,
                      String originUrl, CdnRequestOptions options) {

        if (originUrl == null) {
            throw new IllegalArgumentException("Remote resource originUrl must not be null!");
        }

        this.startTime = TimeUtil.now();
        String originHost = UrlUtil.getHost(originUrl);
        this.taskFactory = taskFactory;
        context = cdnClient.getContext();
        bizId = cdnClient.getBusinessType();
        this.options = options;
        loadId = getIdFromOptions(options);
        // The monitor and bizId must be set before resolveOptimalUrl runs, because that method
        // reads bizId and reports through the monitor.
        monitor = cdnClient.getMonitor().create(loadId);
        monitor.setFallbackMode(true);
        initialUrl = resolveOptimalUrl(cdnClient, originUrl);
        // The attempt limit is chosen by the original host, not by the rewritten host.
        maxAttempts = resolveMaxAttempts(options, originHost);
        parallelDelaySec = options != null ? options.connectRetries : 3;
        maxParallel = options != null ? options.readRetries : 3;
        triedUrls = new Vector<>();
        // Concurrent sets, because timer threads, request callbacks and cancel() all touch them.
        activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<CdnRequestHandler, Boolean>());
        scheduledTimeouts = Collections.newSetFromMap(new ConcurrentHashMap<ScheduledFuture<?>, Boolean>());
        finished = new AtomicBoolean(false);
        if (options != null) {
            monitor.setFlags(options.reportEnabled, true);
        }
    }

    private long getIdFromOptions(CdnRequestOptions options) {
        if (options == null) {
            return -1;
        } else {
            return options.timeout;
        }
    }

    /**
     * A positive retryCount in the options wins; zero, a negative value or null options fall back
     * to the per-host threshold from StrategyManager.
     */
    private int resolveMaxAttempts(CdnRequestOptions options, String host) {
        if(options != null && options.retryCount > 0){
            return options.retryCount;
        }
        return StrategyManager.getRetryThreshold(host);
    }

    /**
     * host and ip are labels stored on the attempt, such as "serial"/"first" for the first call or
     * "parallel"/"timeout" for a timer-started one; they are not resolved addresses.
     */
    private void requestUrl(CdnRequestHandler handler, final String url, String host, String ip) {
        if (!canFetchMore()) {
            return;
        }

        ScheduledFuture<?> timeoutFuture;
        final DataFetcher.FetchAttempt attempt;
        // Creating the attempt raises attemptCount and the handler joins activeTasks before
        // capacity is checked again, so the timer decision counts this request. Example with
        // maxParallel 3 and maxAttempts 3: the first request leaves 1 active and 1 attempt, so a
        // timer is armed; the third leaves 3 attempts, so no timer is armed.
        synchronized (this) {
            attempt = createAttempt(url, host, ip);

            activeTasks.add(handler);

            if (canFetchMore()) { // 还能并发时，超时后发起并行请求
                // When the timer fires while the network is up, the slow attempt is recorded as a
                // socket-timeout failure for its domain. If capacity allows, it is tagged with
                // code -200000 and another URL is fetched by a fresh handler, while the slow
                // request keeps running.
                timeoutFuture = ThreadPool.getInstance().delayTask(ThreadBiz.BC, "DataFetchAsyncTask#parallelRequest", new Runnable() {
                    public void run() {
                        if (NetworkUtils.isNetworkConnected(context)) {
                            String attemptUrl = attempt.url;
                            Exception ex = CdnCacheKeys.socketTimeoutException;
                            FetcherRecord.onFetchFailed(attemptUrl, NetworkErrorClassifier.getErrorCode(ex), ex.toString()); // 更新域名的链接状态
                            // This marks the failure as already recorded, so onFetchResult skips
                            // the second FetcherRecord.onFetchFailed call if this attempt later
                            // fails.
                            attempt.enabled = true;
                            if (canFetchMore()) {

                                String toFetchUrl = resolveRetryUrl(url, attempt);
                                updateAttempt(attempt, -200000, CdnCacheKeys.fakeAsyncStartException);
                                Logger.i(TAG, "loadId:%d, start asyncParallelFetchData, toFetchUrl:%s, timeout fetchUrl:%s", loadId, toFetchUrl, url);
                                requestUrl(taskFactory.getHandler(), toFetchUrl, "parallel", "timeout");
                            }
                        }
                    }
                }, parallelDelaySec * 1000L);
                scheduledTimeouts.add(timeoutFuture);
            } else {
                timeoutFuture = null;
            }
        }

        // 网络请求
        handler.onPrepare(url, attempt, new DataCallback() {
            @Override
            public void onSuccess(byte[] data) {
                callback.onSuccess(data);
            }

            @Override
            public void onComplete(byte[] data, Exception ex) {
                synchronized (CdnFetcher.this) {
                    activeTasks.remove(handler);
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(false);
                        scheduledTimeouts.remove(timeoutFuture);
                    }
                }
                onFetchResult(handler, attempt, data, ex, url);
            }
        });
    }

    /**
     * New requests are allowed only when the load is not finished or cancelled, there is a free
     * parallel slot, and the attempt budget is not used up.
     */
    private synchronized boolean canFetchMore() {
        return !finished.get() && !cancelled && activeTasks.size() < maxParallel && attemptCount.get() < maxAttempts;
    }

    private void onFetchResult(CdnRequestHandler handler, FetchAttempt attempt,
                               byte[] data, Exception ex, String fetchUrl) {
        // A result that arrives after another request has already finished the load is dropped,
        // and its buffer is released if it carried data.
        if (finished.get()) {
            if (data != null) {
                handler.release();
            }
            return;
        }
        if (ex != null) {
            // The root cause is classified, so wrapped exceptions map to the same error code as
            // bare ones.
            Exception realEx = NetworkErrorClassifier.unwrapRootCause(ex);
            updateAttempt(attempt, NetworkErrorClassifier.getErrorCode(realEx), realEx);
            synchronized (this) {
                failedCodes.add(attempt.statusCode);
            }
            // 没网络了不继续请求，告诉用户没网络了
            if (!NetworkUtils.isNetworkConnected(context)) {
                attempt.exception = new NetDisconnectedException(attempt.exception);
                monitor.onDisconnected(buildFetchEvent("disconnected", fetchUrl, attempt));
                finishFetch(handler, null, attempt.exception);
                return;
            }
            // 超过尝试次数阈值结束请求
            if (attemptCount.get() >= maxAttempts) {
                // The completing handler has already left activeTasks, so the last in-flight
                // request to fail sees a size of 0 and ends the load. Earlier ones only report.
                if (activeTasks.size() == 0) {
                    monitor.onLoadLimitEnd(buildFetchEvent("limit_times", fetchUrl, attempt));
                    finishFetch(handler, null, attempt.exception);
                } else {
                    // 只需要统计，现在不结束请求，而是等最后的请求结果回来后结束请求
                    CdnReporter.reportFetchFailed(bizId, cancelled, attempt.host, fetchUrl, this.host,
                            attempt.statusCode, attempt.attempt, attempt.exception, attempt.trace);
                }
                return;
            }
            // 不再重试的错误
            if (StrategyManager.isIgnoreCode(attempt.statusCode)) {
                monitor.onIgnored(buildFetchEvent("ignore", fetchUrl, attempt));
                finishFetch(handler, null, attempt.exception);
                return;
            }
            // Skipped when the parallel timer has already recorded this attempt as a timeout.
            if (!attempt.enabled) {
                FetcherRecord.onFetchFailed(attempt.url, attempt.statusCode, attempt.exception.toString()); // 更新域名的链接状态
            }
            if (StrategyManager.isDowngradeCode(attempt.statusCode) || StrategyManager.isDowngradeCodeInRange(attempt.statusCode)) {
                // For codes of 400 or above the handler is released before it is reused for the
                // alternative URL.
                if (attempt.statusCode >= 400) {
                    handler.release();
                }
                String toFetchUrl = resolveRetryUrl(fetchUrl, attempt);
                monitor.onDowngradeRetry(buildDowngradeEvent("downgrade", fetchUrl, toFetchUrl, attempt));
                requestUrl(handler, toFetchUrl, attempt.host, "downgrade");
            } else if (StrategyManager.isUseHttpCode(attempt.statusCode)) {
                String toFetchUrl;
                if (AbControlManager.getInstance().isDowngradeIfSslError()) {
                    toFetchUrl = resolveRetryUrl(fetchUrl, attempt);
                    toFetchUrl = UrlUtil.toHttp(toFetchUrl);
                } else {
                    toFetchUrl = UrlUtil.toHttp(fetchUrl);
                }
                monitor.onReplaceHttpRetry(buildDowngradeEvent("switch_http", fetchUrl, toFetchUrl, attempt));
                requestUrl(handler, toFetchUrl, attempt.host, "switch_http");
            } else if (StrategyManager.isJustRetryCode(attempt.statusCode)) {
                // oneTimeUsed is shared by all attempts of this fetcher, so a second just-retry
                // code from any request ends the load.
                if (oneTimeUsed.get()) {
                    monitor.onOneTimeEnd(buildFetchEvent("one_time", fetchUrl, attempt));
                    finishFetch(handler, null, attempt.exception);
                } else {
                    oneTimeUsed.set(true);
                    monitor.onOneTimeRetry(buildDowngradeEvent("one_time", fetchUrl, fetchUrl, attempt));
                    requestUrl(handler, fetchUrl, attempt.host, "one_time");
                }
            } else if (StrategyManager.isRemoveQueryCode(attempt.statusCode)) {
                handler.release();
                String toFetchUrl = UrlUtil.stripQuery(fetchUrl);
                monitor.onRemoveQueryRetry(buildDowngradeEvent("remove_query", fetchUrl, toFetchUrl, attempt));
                requestUrl(handler, toFetchUrl, attempt.host, "remove_query");
            } else if (StrategyManager.isApnWapCode(attempt.statusCode)) {
                // Retries against the rewritten URL, whatever the failing URL was.
                monitor.onRedirectRetry(buildDowngradeEvent("redirect_domain", fetchUrl, redirectUrl, attempt));
                requestUrl(handler, redirectUrl, attempt.host, "redirect_domain");
            } else {
                monitor.onUnknownEnd(buildFetchEvent("unknown", fetchUrl, attempt));
                finishFetch(handler, null, attempt.exception);
            }
        } else {
            // An empty body still counts as success here; data.length requires data to be non-null
            // when ex is null.
            FetcherRecord.markDomainRecovered(attempt.url); // 请求successful，表示这个链接可用
            updateAttempt(attempt, 200, null);
            monitor.onSuccess(buildFetchEvent("success", fetchUrl, attempt), data.length);
            finishFetch(handler, data, null);
        }
    }

    /**
     * Synchronized so failedCodes, which is appended to under the same lock, does not change while
     * the strategy reads it.
     */
    private synchronized String resolveRetryUrl(String fetchUrl, FetchAttempt attempt) {
        return StrategyManager.getInstance().resolveUrl(bizId, fetchUrl, attempt.url, triedUrls, failedCodes, redirectUrl, host);
    }

    private void finishFetch(CdnRequestHandler handler, byte[] data, Exception ex) {
        // The compare-and-set guarantees one final callback even when several requests end at
        // once; a losing request only frees its buffer.
        if (finished.compareAndSet(false, true)) {
            callback.onComplete(data, ex);
            lastTask = handler;
            cancelAllTasks();
        } else {
            if (data != null) {
                handler.release();
            }
        }
    }

    private void cancelAllTasks() {
        synchronized (this) {
            for (CdnRequestHandler handler : activeTasks) {
                // Other handlers are reset and timers are cancelled without interrupting, so a
                // timer body that is already running may still call canFetchMore, which is now
                // false.
                handler.reset();
            }
            activeTasks.clear();
            for (ScheduledFuture<?> timeout : scheduledTimeouts) {
                timeout.cancel(false);
            }
            scheduledTimeouts.clear();
        }
    }

    private FetchAttempt createAttempt(String url, String host, String ip) {
        FetchAttempt attempt = new FetchAttempt();
        attempt.startTime = TimeUtil.now();
        // Attempt numbers start at 1 and follow the shared counter, so parallel attempts get
        // distinct numbers.
        attemptCount.incrementAndGet();
        String domainUrl = UrlUtil.getHost(url);
        attempt.attempt = attemptCount.get();
        attempt.url = domainUrl;
        // Only the host is stored, both on the attempt and in triedUrls, and repeats are kept.
        triedUrls.add(domainUrl);
        boolean domainListed = StrategyManager.isDomainListed(domainUrl);
        // For listed domains the rewritten host goes out as a Host header. The options object is
        // created if missing and changed in place, so the header stays for all later attempts.
        if (domainListed) {
            if (options == null) {
                options = new CdnRequestOptions();
            }
            options.addHeader("Host", this.host);
        }
        attempt.options = options;

        attempt.host = host;
        attempt.ip = ip;
        monitor.onLoadStart(host, attempt.attempt, url, domainUrl, domainListed);
        getStats().addAttempt(attempt);
        return attempt;
    }

    private void updateAttempt(FetchAttempt attempt, int statusCode, Exception exception) {
        attempt.statusCode = statusCode;
        attempt.exception = exception;
        attempt.elapsed = TimeUtil.elapsedSince(attempt.startTime);
        // The attempt is added to the stats again after its status changes, so they hold the
        // updated outcome.
        getStats().addAttempt(attempt);
    }

    private String resolveOptimalUrl(CdnClient cdnClient, String originUrl) {
        long time = TimeUtil.now();
        StringBuilder sb = new StringBuilder();
        String cdnOptUrl = originUrl;
        boolean preheatClosed = false;
        boolean enableFreeFlow = false;
        sb.append("originUrl:").append(originUrl).append("\n");
        try {
            // 重定向url后的host
            redirectUrl = cdnClient.getUrlSelector().rewrite(originUrl);
            host = UrlUtil.getHost(redirectUrl);
            // Hosts containing a hyphen are passed through StrategyManager.mapDomain, and host is
            // recomputed from the mapped URL.
            if (host.contains("-")) {
                redirectUrl = StrategyManager.mapDomain(host, redirectUrl);
                host = UrlUtil.getHost(redirectUrl);
            }
            sb.append("redirectUrl:").append(redirectUrl).append("\n");

            // 尝试获取免流url
            Pair<Boolean, String> strategyPair = cdnClient.getPrimaryStrategy().intercept(bizId, redirectUrl, host);
            // A free-flow URL, when granted, takes the place of the preheat lookup.
            if (strategyPair.first) {
                enableFreeFlow = true;
                cdnOptUrl = strategyPair.second;
                sb.append("freeFlowUrl:").append(cdnOptUrl).append("\n");
            } else {
                // 获取Cdn厂商url
                strategyPair = cdnClient.getPreheatStrategy().intercept(bizId, redirectUrl, host);
                if (!strategyPair.first) {
                    preheatClosed = true;
                    sb.append("close preheat, ");
                }
                cdnOptUrl = strategyPair.second;
                sb.append("cdnFirmUrl:").append(cdnOptUrl).append("\n");
            }

            // The backup strategy runs only if the step before it accepted the URL.
            if (strategyPair.first) {
                // 尝试获取备份url
                strategyPair = cdnClient.getBackupStrategy().intercept(bizId, cdnOptUrl, host);
                cdnOptUrl = strategyPair.second;
                sb.append("backupUrl:").append(cdnOptUrl).append("\n");
            }

            // strategyPair now holds the last decision. Example: free-flow declines, preheat
            // accepts and backup declines, so the downgrade strategy is tried on the backup
            // result, and redirectUrl is used if it declines too. When preheat is closed, the
            // downgrade strategy is skipped.
            if (!strategyPair.first) {
                // 降级到resolve ip
                if (preheatClosed) {
                    cdnOptUrl = redirectUrl;
                } else {
                    Pair<Boolean, String> downgradePair = cdnClient.getDowngradeStrategy().intercept(bizId, cdnOptUrl, host);
                    cdnOptUrl = downgradePair.first ? downgradePair.second : redirectUrl;
                }
                sb.append("downgradeIpUrl:").append(cdnOptUrl).append("\n");
            }
        } catch (Exception ex) {
            // If the failure happened before the rewrite, the origin is used for both redirectUrl
            // and host. cdnOptUrl keeps its last assigned value, which is the origin if nothing
            // had replaced it yet.
            if (redirectUrl == null || redirectUrl.isEmpty()) {
                redirectUrl = originUrl;
                host = UrlUtil.getHost(originUrl);
            }
            Logger.e(TAG, "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(ex));
        }
        // The URL choice is reported even when an exception cut the chain short.
        monitor.onOptimalUrl(preheatClosed, enableFreeFlow, time, originUrl, sb.toString(), host);
        return cdnOptUrl;
    }

    private FetchFinishedParams buildFetchEvent(String action, String url, FetchAttempt attempt) {
        Map<Integer, FetchAttempt> attemptMap = getStats().getAttempts();
        List<CdnNetMetrics> netMetricsList = new ArrayList<>();
        // The attempt map is read with keys 1 up to its size, and entries without a trace are
        // skipped.
        for(int i=1;i<= NullSafeOps.safeMapSize(attemptMap); ++i) {
            FetchAttempt fAttempt = (FetchAttempt) NullSafeOps.safeMapGet(attemptMap, i);
            if(fAttempt != null && fAttempt.getTrace() != null) {
                netMetricsList.add(fAttempt.getTrace());
            }
        }
        return new FetchFinishedParams(startTime, action, attempt.host, cancelled, cancelTime, attemptCount.get(),
                url, attempt.url, netMetricsList, triedUrls, host, attempt);
    }

    private FetchFailedParams buildDowngradeEvent(String action, String url, String toFetchUrl, FetchAttempt attempt) {
        return new FetchFailedParams(startTime, action, attempt.host, cancelled, cancelTime, attemptCount.get(),
                url, toFetchUrl, host, attempt);
    }

    /**
     * The bytes are delivered only through the DataCallback, so this always returns null.
     */
    @Override
    public byte[] fetchBytes() {
        return null;
    }

    @Override
    public void release() {
        // Nothing is released until a load has finished, because lastTask is set only in
        // finishFetch.
        if (lastTask != null) {
            lastTask.release();
        }
    }

    @Override
    public void cancel() {
        // Once set, canFetchMore rejects new requests and pending timer bodies. No callback is
        // invoked here; in-flight handlers are reset and timers stopped.
        cancelled = true;
        cancelTime = TimeUtil.now();
        cancelAllTasks();
    }

    @Override
    public CdnMonitorParams getStats() {
        return monitor.getStats();
    }

    @Override
    public void setDataCallback(DataCallback dataCallback) {
        // The callback must be stored before the first request starts, because handlers report
        // into it from their completion path.
        callback = dataCallback;
        requestUrl(taskFactory.getHandler(), initialUrl, "serial", "first");
    }
}
