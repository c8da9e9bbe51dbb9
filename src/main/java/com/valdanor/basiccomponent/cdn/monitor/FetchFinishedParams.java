/*
 * Carries a finished fetch to CdnReporter.reportFailureInfo, including the per-request traces and
 * all URLs tried. The first constructor takes the start time, result code and exception from the
 * final fetch attempt and keeps it, so the reporter uses that attempt's trace. The second takes
 * these values as arguments and leaves fetchAttempt null, so the reporter falls back to the last
 * entry of requestMetrics.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;

import java.util.List;

public class FetchFinishedParams {

    public String finishedUrl;

    public final long startTime;

    public final long endTime;

    public final String url;

    public final String fetchType;

    public final boolean isCancel;

    public final long totalTime;

    public final int retryTimes;

    public final String netLibrary;

    public final String business;

    public final int resultCode;

    public final Exception exception;

    public final List<CdnNetMetrics> requestMetrics;

    public final List<String> allUrls;

    public DataFetcher.FetchAttempt fetchAttempt;

    public FetchFinishedParams(long time, String url, String lastType, boolean cancel, long cost, int times, String netLibrary, String business, List<CdnNetMetrics> requestMetrics, List<String> allUrls, String lastUrl, DataFetcher.FetchAttempt trace) {
        // trace must be non-null; the attempt's elapsed value is stored directly as startTime.
        this.startTime = trace.getElapsed();
        this.endTime = TimeUtil.elapsedSince(time);
        this.url = url;
        this.fetchType = lastType;
        this.isCancel = cancel;
        this.totalTime = cost;
        this.retryTimes = times;
        this.netLibrary = netLibrary;
        this.business = business;
        this.resultCode = trace.getStatusCode();
        this.exception = trace.getException();
        this.requestMetrics = requestMetrics;
        this.allUrls = allUrls;
        this.finishedUrl = lastUrl;
        this.fetchAttempt = trace;
    }

    public FetchFinishedParams(long startTime, long endTime, String url, String lastType, boolean cancel, long cost, int times, String netLibrary, String business, int resultCode, Exception e, List<CdnNetMetrics> requestMetrics, List<String> allUrls, String lastUrl) {
        // Both given times are passed through TimeUtil.elapsedSince before being stored.
        this.startTime = TimeUtil.elapsedSince(startTime);
        this.endTime = TimeUtil.elapsedSince(endTime);
        this.url = url;
        this.fetchType = lastType;
        this.isCancel = cancel;
        this.totalTime = cost;
        this.retryTimes = times;
        this.netLibrary = netLibrary;
        this.business = business;
        this.resultCode = resultCode;
        this.exception = e;
        this.requestMetrics = requestMetrics;
        this.allUrls = allUrls;
        this.finishedUrl = lastUrl;
    }

}
