/*
 * Mutable record of one scan session's counters, timings and context, filled by callers and turned
 * into report fields by ScanReportUploader.report.
 */
package com.valdanor.station.scan_component.activity.stats;

public class ScanReportData {
    public String scene;
    public float costTime;
    public boolean hasOcrContent;
    public long scanNoResultCount = 0L;
    public long photoNoResultCount = 0L;
    public long failCount = 0L;
    public long successCount = 0L;
    public long startTime = 0L;
    public long endTime = 0L;
    public String fromScene;
    public String quitReason;
    public String bizLine;
    public String ocrContent;
    public String scheme;
    public String errorCode;
}
