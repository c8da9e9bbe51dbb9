/*
 * Carries one failed fetch to CdnReporter.reportFailure. The first constructor takes the start
 * time, result code, exception and trace from a fetch attempt and keeps the attempt. The second
 * takes those values as arguments and leaves fetchAttempt null. Most fields are final, while
 * finishedUrl and fetchAttempt can still be reassigned.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;

public class FetchFailedParams {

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

    public final CdnNetMetrics requestMetrics;

    public String finishedUrl;

    public DataFetcher.FetchAttempt fetchAttempt;

    public FetchFailedParams(long time, String url, String lastType, boolean cancel, long cost, int times, String netLibrary, String business, String lastUrl, DataFetcher.FetchAttempt trace) {
        // trace must be non-null; here startTime is the attempt's elapsed value, stored directly
        // instead of being passed through TimeUtil.
        this.startTime = trace.getElapsed();
        this.endTime = TimeUtil.elapsedSince(time);
        this.url = url;
        this.fetchType = lastType;
        this.isCancel = cancel;
        this.totalTime = cost;
        this.retryTimes = times;
        this.netLibrary = netLibrary;
        this.business = business;
        this.finishedUrl = lastUrl;
        this.resultCode = trace.getStatusCode();
        this.exception = trace.getException();
        this.requestMetrics = trace.getTrace();
        this.fetchAttempt = trace;
    }

    public FetchFailedParams(long startTime, long endTime, String url, String lastType, boolean cancel, long cost, int times, String netLibrary, String business, int resultCode, Exception e, CdnNetMetrics requestMetrics, String lastUrl) {
        // Both given times are passed through TimeUtil.elapsedSince, so the fields hold that
        // call's results, not the raw arguments.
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
        this.finishedUrl = lastUrl;
    }


}
