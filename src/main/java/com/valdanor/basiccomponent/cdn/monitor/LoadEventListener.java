/*
 * Gathers monitoring data for one CDN load into a single CdnMonitorParams, driven by callbacks
 * from the loader: the chosen URL, each attempt start, each retry and the final outcome. Retry
 * callbacks log a tagged warning, report through CdnReporter and, outside fallback mode, push a
 * RetryInfo2 onto the primary list for "sync" fetches or the secondary list otherwise;
 * updateSyncMode pops from the matching list. Terminal callbacks go through updateStats, which
 * keeps the first 200 result and keeps an "ignore" outcome from replacing a real one. The
 * closePreheat and fallbackMode flags change what the log tags contain, so they affect only
 * callbacks that run after they are set.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.config.AbControlManager;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class LoadEventListener {
    private final long loadId;

    private final String businessType;

    private final CdnMonitorParams stats;

    private boolean fallbackMode;

    private boolean closePreheat;

    public LoadEventListener(long loadId, String businessType, String scene) {
        this.closePreheat = false;
        this.stats = new CdnMonitorParams();
        this.loadId = loadId;
        this.businessType = businessType;
        this.stats.setStartTime(loadId);
        this.stats.setBusinessType(businessType);
        this.stats.setRequestTag(scene);
    }

    /**
     * Builds a ", key:value" suffix that is appended directly after the success message. The
     * labels differ from the fields: "lately" prints startTime, "total" prints endTime and
     * "fetchUrl" prints netLibrary.
     */
    private String tagOneTime(FetchFinishedParams params, long size) {
        StringBuilder builder = new StringBuilder();
        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(params.fetchType);
        builder.append(", counter:");
        builder.append(params.retryTimes);
        builder.append(", lately:");
        builder.append(params.startTime);
        builder.append(", total:");
        builder.append(params.endTime);
        builder.append(", size:");
        builder.append(size);
        // The closePreheat flag appears only when it is true, so a false flag adds nothing to the
        // line.
        if (this.closePreheat) {
            builder.append(", closePreheat:");
            builder.append(this.closePreheat);
        }
        builder.append(", fetchUrl:");
        builder.append(params.netLibrary);
        builder.append(", allDomains:");
        builder.append(params.allUrls);
        // In fallback mode the trace comes from fetchAttempt, which must then be non-null.
        // Otherwise the last metric is used only when the list holds exactly retryTimes entries.
        // For example, retryTimes 3 with 3 metrics appends index 2; with 2 metrics nothing is
        // appended.
        if (isFallbackMode()) {
            CdnNetMetrics metric = params.fetchAttempt.getTrace();
            if (metric != null) {
                builder.append(", ");
                builder.append(metric);
            }
        } else if (params.requestMetrics != null && NullSafeOps.safeListSize(params.requestMetrics) == params.retryTimes) {
            CdnNetMetrics metric = NullSafeOps.safeListGet(params.requestMetrics, params.retryTimes - 1);
            if (metric != null) {
                builder.append(", ");
                builder.append(metric);
            }
        }
        return builder.toString();
    }

    /**
     * Same layout as tagOneTime, plus cancel details, the error code, the exception text and a
     * cached domain tag. It has no size field.
     */
    private String tagLoadEnd(FetchFinishedParams params) {
        StringBuilder builder = new StringBuilder();
        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(params.fetchType);
        if (params.isCancel) {
            builder.append(", cancel:");
            builder.append(true);
            // totalTime is passed to TimeUtil.elapsedSince, which onOptimalUrl also calls with a
            // start time, so cancelCost is the time from then until now.
            long cancelCost = TimeUtil.elapsedSince(params.totalTime);
            builder.append(", cancelCost:");
            builder.append(cancelCost);
        }
        builder.append(", counter:");
        builder.append(params.retryTimes);
        builder.append(", lately:");
        builder.append(params.startTime);
        builder.append(", total:");
        builder.append(params.endTime);
        if (this.closePreheat) {
            builder.append(", closePreheat:");
            builder.append(this.closePreheat);
        }
        builder.append(", errorCode:");
        builder.append(params.resultCode);
        builder.append(", e:");
        builder.append(params.exception != null ? params.exception.toString() : "");
        builder.append(", failedUrl:");
        builder.append(params.netLibrary);
        builder.append(", allDomains:");
        builder.append(params.allUrls);
        if (isFallbackMode()) {
            CdnNetMetrics metric = params.fetchAttempt.getTrace();
            if (metric != null) {
                builder.append(", ");
                builder.append(metric);
            }
        } else if (params.requestMetrics != null && NullSafeOps.safeListSize(params.requestMetrics) == params.retryTimes) {
            CdnNetMetrics metric = NullSafeOps.safeListGet(params.requestMetrics, params.retryTimes - 1);
            if (metric != null) {
                builder.append(", ");
                builder.append(metric);
            }
        }
        // tagDomain returns an empty string when the cache has no tag, so the check only skips
        // appending nothing.
        String domainTag = tagDomain(params.netLibrary);
        if (!TextUtils.isEmpty(domainTag)) {
            builder.append(domainTag);
        }
        return builder.toString();
    }

    /**
     * Unlike tagLoadEnd, this appends the whole requestMetrics value rather than one entry. It
     * also omits allDomains and never consults fallback mode.
     */
    private String tagLoadFail(FetchFailedParams params) {
        StringBuilder builder = new StringBuilder();
        builder.append(", loadId:");
        builder.append(loadId);
        builder.append(", fetchType:");
        builder.append(params.fetchType);
        if (params.isCancel) {
            builder.append(", cancel:");
            builder.append(true);
            long cancelCost = TimeUtil.elapsedSince(params.totalTime);
            builder.append(", cancelCost:");
            builder.append(cancelCost);
        }
        builder.append(", counter:");
        builder.append(params.retryTimes);
        builder.append(", lately:");
        builder.append(params.startTime);
        builder.append(", total:");
        builder.append(params.endTime);
        if (this.closePreheat) {
            builder.append(", closePreheat:");
            builder.append(this.closePreheat);
        }
        builder.append(", errorCode:");
        builder.append(params.resultCode);
        builder.append(", e:");
        builder.append(params.exception != null ? params.exception.toString() : "");
        builder.append(", failedUrl:");
        builder.append(params.netLibrary);
        if (params.requestMetrics != null) {
            builder.append(", ");
            builder.append(params.requestMetrics);
        }
        String domainTag = tagDomain(params.netLibrary);
        if (!TextUtils.isEmpty(domainTag)) {
            builder.append(domainTag);
        }
        return builder.toString();
    }

    /**
     * Looks the URL up in the shared CdnResultCache.cache and returns either ", <tag>" or an empty
     * string.
     */
    private String tagDomain(String url) {
        StringBuilder builder = new StringBuilder();
        String tag = CdnResultCache.cache.get(url);
        if (!TextUtils.isEmpty(tag)) {
            builder.append(", ");
            builder.append(tag);
        }
        return builder.toString();
    }


    /**
     * A null errorTips marks success: nothing is logged at error level, but stats are still merged
     * and the finish is still reported. Separate failure info goes out only for a result code
     * other than 200.
     */
    private void reportLoadEnd(FetchFinishedParams params, String errorTips) {
        if (errorTips != null) {
            Logger.e("Cdn.EventListener", businessType + errorTips + tagLoadEnd(params));
        }
        updateStats(params);
        CdnReporter.reportFinished(params.isCancel, stats);
        if (params.resultCode != 200) {
            CdnReporter.reportFailureInfo(this.businessType, params);
        }
    }

    /**
     * The check and all ten setters run under this listener's lock, so two end callbacks cannot
     * interleave and leave a half-updated result.
     */
    private void updateStats(FetchFinishedParams params) {
        synchronized (this) {
            // A successful result is final; an "ignore" result never replaces a real one
            if (stats.getFinishedCode() != 200
                    && (stats.getFinishedType() == null || NullSafeOps.safeStringEquals("ignore", stats.getFinishedType()) || !NullSafeOps.safeStringEquals("ignore", params.url))) {
                // For example, a stored 500 with type "ignore" is overwritten by a later 404. A
                // stored 200 is never changed. A stored 500 of type "timeout" is kept when the new
                // params.url is "ignore".
                stats.setFinishedCode(params.resultCode);
                stats.setFinishedUrl(params.netLibrary);
                stats.setFinishedDomain(params.business);
                stats.setFinishedType(params.url);
                stats.setFinishedFetchType(params.fetchType);
                stats.setTotalCostTime(params.endTime);
                stats.setRequestCounter(params.retryTimes);
                stats.setFinishedException(params.exception != null ? params.exception.toString() : null);
                stats.setConnectionInfos(params.requestMetrics);
                stats.setDomains(params.allUrls);
            }
        }
    }

    /**
     * Turns one failed attempt into a RetryInfo2. The fetchType picks the list, and updateSyncMode
     * must receive the same fetchType to pop from that list.
     */
    private void reportFailure(FetchFailedParams params) {
        RetryInfo2 retryInfo = new RetryInfo2();
        retryInfo.setRetryType(params.url);
        retryInfo.setFetchType(params.fetchType);
        retryInfo.setRetryUrl(params.business);
        retryInfo.setRetryTimes(params.retryTimes);
        retryInfo.setCostTime(params.startTime);
        retryInfo.setExceptionCode(params.resultCode);
        retryInfo.setExceptionDesc(params.exception != null ? params.exception.toString() : "");
        if (NullSafeOps.safeStringEquals("sync", params.fetchType)) {
            stats.pushPrimaryRecord(retryInfo);
        } else {
            stats.pushSecondaryRecord(retryInfo);
        }
    }

    private void logRetry(FetchFailedParams params, String tips) {
        // A cancelled load replaces the caller's tip, since no retry will follow.
        tips = params.isCancel ? " load failed, no need retry" : tips;
        Logger.w("Cdn.EventListener", businessType + tips + tagLoadFail(params));
        CdnReporter.reportFailure(businessType, params);
        // Every retry is logged and reported, but the record is pushed only outside fallback mode.
        if (!isFallbackMode()) {
            reportFailure(params);
        }
    }

    public void setFlags(boolean reused, boolean retried) {
        stats.setReused(reused);
        stats.setRetried(retried);
    }

    public boolean isFallbackMode() {
        return fallbackMode;
    }

    /**
     * The mode is mirrored into stats as usingAttempts, so the report reflects it. The field also
     * switches which trace source the tag builders read.
     */
    public void setFallbackMode(boolean fallbackMode) {
        this.fallbackMode = fallbackMode;
        stats.setUsingAttempts(fallbackMode);
    }

    /**
     * closePreheat is stored both in the field, which adds it to later log tags, and in stats as
     * usedCdn. isExpired is recorded as fromCdnCache.
     */
    public void onOptimalUrl(boolean closePreheat, boolean isExpired, long startTime, String originUrl, String message, String url) {
        this.closePreheat = closePreheat;
        stats.setUsedCdn(closePreheat);
        stats.setFromCdnCache(isExpired);
        stats.setOriginUrl(originUrl);
        stats.setOriginDomain(UrlUtil.getHost(originUrl));
        stats.setFetchDomain(url);
        Logger.d("Cdn.EventListener", businessType + " loadId:" + loadId + ", getOptimalFetcherUrl cost:" + TimeUtil.elapsedSince(startTime) + " ms, \n" + message);
    }

    public void onLoadStart(String fetchType, int counter, String fetchUrl, String url, boolean isDowngradeIp) {
        String msg = businessType + " load start, loadId:" + loadId + ", fetchType:" + fetchType + ", counter:" + counter;
        // For a downgraded-IP attempt the log also shows the header host, which is the fetchDomain
        // recorded by onOptimalUrl.
        msg = isDowngradeIp ? msg + ", downgradeIp headerHost:" + stats.getFetchDomain() + ", fetchUrl:" + fetchUrl : msg + ", fetchUrl:" + fetchUrl;
        Logger.i("Cdn.EventListener", msg);
        // The first domain is set only while it is still null, so later starts do not overwrite
        // it.
        if (stats.getFirstDomain() == null) {
            stats.setFirstDomain(url);
        }
        if (isDowngradeIp) {
            // Each downgraded attempt is stored under its counter, e.g. counter 2 gives key
            // "downgradeIp_2" with the url as value.
            stats.addParam("downgradeIp_" + counter, url);
        }
    }

    public void onLoadLimitEnd(FetchFinishedParams params) {
        reportLoadEnd(params, " load failed, end for limit times");
    }

    public void onIgnored(FetchFinishedParams params) {
        Logger.e("Cdn.EventListener", businessType + " load failed, end for ignore" + tagLoadEnd(params));
        // Only 403 and 451 results send failure info for an ignored load. Other codes are just
        // logged and merged.
        if (params.resultCode == 403 || params.resultCode == 451) {
            CdnReporter.reportFailureInfo(businessType, params);
        }
        updateStats(params);
        // The finish is reported for ignored loads only when the AbControlManager switch is on.
        // The stats are merged either way.
        if (AbControlManager.getInstance().isReportCancelError()) {
            CdnReporter.reportFinished(params.isCancel, stats);
        }
    }

    public void onOneTimeEnd(FetchFinishedParams params) {
        reportLoadEnd(params, " load failed, end for one time");
    }

    public void onUnknownEnd(FetchFinishedParams params) {
        reportLoadEnd(params, " load failed, end for unknown");
    }

    public void onDisconnected(FetchFinishedParams params) {
        reportLoadEnd(params, " load failed, end for disconnected");
    }

    public void onDowngradeRetry(FetchFailedParams params) {
        logRetry(params, " load failed, downgrade retry");
    }

    /**
     * Records the retry without logging or reporting, and, unlike logRetry, regardless of fallback
     * mode.
     */
    public void onRetryFinished(FetchFailedParams params) {
        reportFailure(params);
    }

    public void onReplaceHttpRetry(FetchFailedParams params) {
        logRetry(params, " load failed, replace http retry");
    }

    public void onOneTimeRetry(FetchFailedParams params) {
        logRetry(params, " load failed, one time retry");
    }

    public void onRemoveQueryRetry(FetchFailedParams params) {
        logRetry(params, " load failed, remove query retry");
    }

    public void onRedirectRetry(FetchFailedParams params) {
        logRetry(params, " load failed, redirect domain retry");
    }

    /**
     * A success that arrives late is only logged. Stats and reports are left untouched, so an
     * earlier outcome stands.
     */
    public void onBelatedSuccess(FetchFinishedParams params, long size) {
        Logger.i("Cdn.EventListener", businessType + " load success ignore for belated" + tagOneTime(params, size));
    }

    public void onSuccess(FetchFinishedParams params, long size) {
        Logger.i("Cdn.EventListener", businessType + " load success" + tagOneTime(params, size));
        reportLoadEnd(params, null);
    }

    /**
     * Returns the same instance the callbacks keep mutating, not a snapshot.
     */
    public CdnMonitorParams getStats() {
        return this.stats;
    }

    /**
     * Removes the record pushed by reportFailure, choosing the list by the same "sync" test.
     */
    public void updateSyncMode(String fetchType) {
        if (NullSafeOps.safeStringEquals("sync", fetchType)) {
            stats.popPrimaryRecord();
        } else {
            stats.popSecondaryRecord();
        }
    }

    /**
     * The argument is the parent load id. DefaultListenerFactory treats -1 as a request for a
     * fresh id.
     */
    public interface ListenerFactory {
        LoadEventListener create(long loadId);
    }
}
