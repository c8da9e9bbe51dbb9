package com.valdanor.station.track;

/**
 * The station's report door ({@link com.valdanor.station.report.ReportManager}) under the package
 * these callers import.
 */
public class ReportManager extends com.valdanor.station.report.ReportManager {
}
