/*
 * Accumulates what is reported about one CDN fetch: origin and final URLs and domains, result
 * codes, timings, extra parameters, per-connection CdnNetMetrics and the retry history. Retry
 * history takes one of two forms chosen by usingAttempts: an index-keyed map of
 * DataFetcher.FetchAttempt, or RetryInfo2 records pushed and popped on a primary and a secondary
 * stack and merged into one sorted list on first read. getAllRetryTypes, getAllRetryCodes and
 * toString render these as comma-separated text. Stack operations and the merge lock on the
 * instance and attempts sit in a concurrent map, so fetch threads can report while another reads.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class CdnMonitorParams {

    private String originUrl;
    private String originDomain;
    private String firstDomain;
    public String finishedException;
    private String finishedUrl;
    private String finishedDomain;
    private String fetchDomain;
    private String businessType;
    private String requestTag;
    private int finishedCode;
    private long totalCostTime;
    private boolean usedCdn;
    private boolean fromCdnCache;
    /**
     * Set once by markFinished; after that addParam ignores new parameters.
     */
    private boolean finished = false;
    private boolean retried = false;
    private boolean reused = false;
    /**
     * Value getFirstType returns when no connection metrics exist.
     */
    private String firstType = "empty";
    /**
     * Chooses which retry source the text builders read: the attempts map when true, the
     * RetryInfo2 records otherwise.
     */
    private boolean usingAttempts;
    private List<String> domains = new ArrayList<>();
    private int requestCounter = 0;
    private long startTime;
    private String finishedType;
    private Map<String, String> params;
    /**
     * Merged, sorted view of both stacks, filled by getRecords; final, so callers always hold the
     * same list instance.
     */
    private final List<RetryInfo2> records = new ArrayList<>();
    /**
     * Created lazily on first push; a pop removes the latest push, so only records still stacked
     * when getRecords first fills the list are reported.
     */
    private Stack<RetryInfo2> primaryRecords;
    private Stack<RetryInfo2> secondaryRecords;
    private String finishedFetchType;
    private List<CdnNetMetrics> connectionInfos;
    /**
     * Keyed by attempt index; the text builders read keys 1 to the map size, so indices are
     * expected to start at 1 with no gaps.
     */
    private final Map<Integer, DataFetcher.FetchAttempt> attempts = new ConcurrentHashMap<>();

    public String getFinishedException() {
        return finishedException;
    }

    public CdnMonitorParams() {
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void addParam(String name, String value) {
        if (finished) {
            return;
        }

        if (params == null) {
            params = new HashMap<>(4);
        }

        NullSafeOps.safeMapPut(params, name, value);
    }

    /**
     * Null until the first accepted addParam call.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public String getFetchDomain() {
        return fetchDomain;
    }

    public void setFetchDomain(String fetchDomain) {
        this.fetchDomain = fetchDomain;
    }

    public boolean isUsedCdn() {
        return usedCdn;
    }

    public void setUsedCdn(boolean usedCdn) {
        this.usedCdn = usedCdn;
    }

    public boolean isFromCdnCache() {
        return fromCdnCache;
    }

    public void setFromCdnCache(boolean fromCdnCache) {
        this.fromCdnCache = fromCdnCache;
    }

    public String getOriginDomain() {
        return originDomain;
    }

    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }

    public String getFirstDomain() {
        return firstDomain;
    }

    public void setFirstDomain(String firstDomain) {
        this.firstDomain = firstDomain;
    }

    public String getFinishedUrl() {
        return finishedUrl;
    }

    public void setFinishedUrl(String finishedUrl) {
        this.finishedUrl = finishedUrl;
    }

    public int getFinishedCode() {
        return finishedCode;
    }

    public void setFinishedCode(int finishedCode) {
        this.finishedCode = finishedCode;
    }

    public String getFinishedDomain() {
        return finishedDomain;
    }

    public void setFinishedDomain(String finishedDomain) {
        this.finishedDomain = finishedDomain;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public void setRequestCounter(int requestCounter) {
        this.requestCounter = requestCounter;
    }

    public long getTotalCostTime() {
        return totalCostTime;
    }

    public void setTotalCostTime(long totalCostTime) {
        this.totalCostTime = totalCostTime;
    }

    public String getAllRetryTypes() {
        if (isUsingAttempts()) {
            StringBuilder builder = new StringBuilder();
            // Walks keys 1 through the map size, so attempts at indices 1 and 2 give their two
            // hosts joined by a comma; a key missing from that range prints unknown.
            for (int i = 1; i <= NullSafeOps.safeMapSize(attempts); i++) {
                DataFetcher.FetchAttempt attempt = (DataFetcher.FetchAttempt) NullSafeOps.safeMapGet(attempts, i);
                builder.append(attempt != null ? attempt.getHost() : "unknown");
                if (i != NullSafeOps.safeMapSize(attempts)) {
                    builder.append(",");
                }
            }
            return builder.toString();
        }

        // Reading records may first merge the stacks, so this call has that side effect; with no
        // records the text is no_need.
        List<RetryInfo2> records = getRecords();
        int size = NullSafeOps.safeListSize(records);
        if (size == 0) {
            return "no_need";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            RetryInfo2 retryInfo2 = NullSafeOps.safeListGet(records, i);
            if (retryInfo2 == null) {
                continue;
            }
            builder.append(retryInfo2.getRetryType());
            if (i != size - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Uses the list's toString form, for example [x, y].
     */
    public String getDomainsText() {
        return domains.toString();
    }

    /**
     * In attempts mode each attempt's status code is listed, 0 for a missing index, without
     * finishedCode; otherwise each record's exception code is followed by a comma and finishedCode
     * comes last, so codes 404 and 503 with finishedCode 200 give 404,503,200, and no records give
     * 200.
     */
    public String getAllRetryCodes() {
        StringBuilder builder = new StringBuilder();
        if (isUsingAttempts()) {
            for (int i = 1; i <= NullSafeOps.safeMapSize(attempts); i++) {
                DataFetcher.FetchAttempt attempt = (DataFetcher.FetchAttempt) NullSafeOps.safeMapGet(attempts, i);
                builder.append((attempt != null ? attempt.getStatusCode() : 0));
                if (i != NullSafeOps.safeMapSize(attempts)) {
                    builder.append(",");
                }
            }
            return builder.toString();
        }

        List<RetryInfo2> records = getRecords();
        if (NullSafeOps.safeListSize(records) > 0) {
            Iterator iterator = NullSafeOps.safeListIterator(records);
            while (iterator.hasNext()) {
                RetryInfo2 retryInfo2 = (RetryInfo2) iterator.next();
                if (retryInfo2 == null) {
                    continue;
                }
                builder.append(retryInfo2.getExceptionCode());
                builder.append(",");
            }
        }
        return builder.append(finishedCode).toString();
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public boolean isUsingAttempts() {
        return usingAttempts;
    }

    public void setUsingAttempts(boolean usingAttempts) {
        this.usingAttempts = usingAttempts;
    }

    public void addAttempt(DataFetcher.FetchAttempt attempt) {
        // A later attempt with the same index replaces the earlier one.
        NullSafeOps.safeMapPut(attempts, attempt.getIndex(), attempt);
    }

    public Map<Integer, DataFetcher.FetchAttempt> getAttempts() {
        return attempts;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean isRetried() {
        return retried;
    }

    public void setRetried(boolean retried) {
        this.retried = retried;
    }

    public boolean isReused() {
        return reused;
    }

    public void setReused(boolean reused) {
        this.reused = reused;
    }

    /**
     * Once the list is non-empty it is returned as is, so pushes made afterwards stay on the
     * stacks and are not added. Otherwise the primary stack is copied before the secondary, each
     * from bottom to top with nulls skipped, both stacks are emptied, and the result is sorted by
     * RetryInfo2's natural order, which decides the final sequence.
     */
    public List<RetryInfo2> getRecords() {
        synchronized (this) {
            if (NullSafeOps.safeListSize(records) > 0) {
                return records;
            }

            if (primaryRecords != null && primaryRecords.size() > 0) {
                for (RetryInfo2 info : primaryRecords) {
                    if (info != null) {
                        records.add(info);
                    }
                }
                primaryRecords.clear();
            }

            if (secondaryRecords != null && secondaryRecords.size() > 0) {
                for (RetryInfo2 info : secondaryRecords) {
                    if (info != null) {
                        records.add(info);
                    }
                }
                secondaryRecords.clear();
            }

            if (NullSafeOps.safeListSize(records) > 0) {
                Collections.sort(records);
            }

            return records;
        }
    }

    public void pushPrimaryRecord(RetryInfo2 record) {
        synchronized (this) {
            if (primaryRecords == null) {
                primaryRecords = new Stack<>();
            }
            primaryRecords.push(record);
        }
    }

    public void popPrimaryRecord() {
        // The unlocked null check only skips locking before any push; the size check inside the
        // lock makes popping an empty stack do nothing.
        if (primaryRecords == null) {
            return;
        }
        synchronized (this) {
            if (primaryRecords != null && primaryRecords.size() > 0) {
                primaryRecords.pop();
            }
        }
    }

    public void pushSecondaryRecord(RetryInfo2 record) {
        synchronized (this) {
            if (secondaryRecords == null) {
                secondaryRecords = new Stack<>();
            }
            secondaryRecords.push(record);
        }
    }

    public void popSecondaryRecord() {
        // Same pattern as popPrimaryRecord, for the secondary stack.
        if (secondaryRecords == null) {
            return;
        }
        synchronized (this) {
            if (secondaryRecords != null && secondaryRecords.size() > 0) {
                secondaryRecords.pop();
            }
        }
    }

    public String getFirstType() {
        // Overwrites the stored firstType with the library of the first connection metrics when
        // any exist; otherwise returns the last stored value, initially empty.
        if (connectionInfos != null && NullSafeOps.safeListSize(connectionInfos) > 0) {
            firstType = NullSafeOps.safeListGet(connectionInfos, 0).getNetLibrary();
        }
        return firstType;
    }

    public List<CdnNetMetrics> getConnectionInfos() {
        return connectionInfos;
    }

    public void setConnectionInfos(List<CdnNetMetrics> connectionInfos) {
        this.connectionInfos = connectionInfos;
    }

    public String getFinishedType() {
        return finishedType;
    }

    public void setFinishedType(String finishedType) {
        this.finishedType = finishedType;
    }

    public String getFinishedFetchType() {
        return finishedFetchType;
    }

    public void setFinishedFetchType(String finishedFetchType) {
        this.finishedFetchType = finishedFetchType;
    }

    public void setFinishedException(String finishedException) {
        this.finishedException = finishedException;
    }

    @Override
    public String toString() {
        // Calls getAllRetryTypes, so printing may merge the record stacks as a side effect.
        return "CdnMonitorParams{" +
                "allRetryTypes=" + getAllRetryTypes() +
                ", finishedType='" + finishedType + '\'' +
                ", finishedFetchType='" + finishedFetchType + '\'' +
                ", finishedException='" + finishedException + '\'' +
                ", originDomain='" + originDomain + '\'' +
                ", finishedDomain='" + finishedDomain + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", firstDomain='" + firstDomain + '\'' +
                ", finishedUrl='" + finishedUrl + '\'' +
                ", finishedCode='" + finishedCode + '\'' +
                ", domains=" + getDomainsText() +
                ", requestCounter='" + requestCounter + '\'' +
                ", businessType='" + businessType + '\'' +
                ", totalCostTime=" + totalCostTime +
                '}';
    }
}
