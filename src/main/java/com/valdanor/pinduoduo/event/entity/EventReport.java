/*
 * Holds, without setters, one serialized event string together with its log id, target URL,
 * priority, importance and time. Its identity for equals and hashCode is the log id alone, which
 * lets the queue and hash-based collections match reports by id.
 */
package com.valdanor.pinduoduo.event.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class EventReport implements EventReportItem {

    private String logId;
    private String url;
    private int priority;
    private String eventString;
    private long time;
    private int importance;

    public EventReport(String logId, String url, int priority, String eventString, long time, int importance) {
        this.logId = logId;
        this.url = url;
        this.priority = priority;
        this.eventString = eventString;
        this.time = time;
        this.importance = importance;
    }

    @Override
    public String getLogId() {
        return logId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getEventString() {
        return eventString;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventReport item = (EventReport) o;
        // A report with an empty or null log id never equals another object, so it cannot be
        // matched by id. Two reports with log id "a" but different URLs are equal.
        if (TextUtils.isEmpty(this.logId) || TextUtils.isEmpty(item.logId)) {
            return false;
        }
        return NullSafeOps.safeStringEquals(logId, item.logId);
    }

    @Override
    public int getImportance() {
        return importance;
    }

    /**
     * Hashes the log id only, matching equals, so equal reports always share a hash code.
     */
    @Override
    public int hashCode() {
        return NullSafeOps.safeStringHashCode(logId);
    }

    @Override
    public String toString() {
        return "EventReport{" +
                "logId='" + logId + '\'' +
                ", url='" + url + '\'' +
                ", priority=" + priority +
                ", eventString='" + eventString + '\'' +
                ", time=" + time +
                ", importance=" + importance +
                '}';
    }
}
