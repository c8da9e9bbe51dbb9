/*
 * Serializable counters for one component: a code-start count and a visit count, measured from a
 * timestamp taken at construction or at the last reset.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;

public class CompResourceVisitStatisticsInfo implements Serializable {
    private String compId;
    private int codeStartCount;
    private int visitCount;
    private long time;

    public CompResourceVisitStatisticsInfo() {
        time = System.currentTimeMillis();
    }

    public int getCodeStartCount() {
        return codeStartCount;
    }

    public String getCompId() {
        return compId;
    }

    public long getTime() {
        return time;
    }

    public int getVisitCount() {
        return visitCount;
    }

    /**
     * Starts a new period: refreshes time and zeroes both counters but keeps compId, so the record
     * stays bound to its component.
     */
    public void reset() {
        time = System.currentTimeMillis();
        codeStartCount = 0;
        visitCount = 0;
    }

    public void setCodeStartCount(int codeStartCount) {
        this.codeStartCount = codeStartCount;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVisitCount(int visitCount) {
        this.visitCount = visitCount;
    }
}
