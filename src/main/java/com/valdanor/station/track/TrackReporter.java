package com.valdanor.station.track;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;

/**
 * The station's entry for custom (PMM) reports: hands each report to the tracker provider that
 * ITracker holds, which falls back to a dummy tracker until a real one is registered.
 */
public class TrackReporter {

    private static final TrackReporter INSTANCE = new TrackReporter();

    private TrackReporter() {
    }

    public static TrackReporter getInstance() {
        return INSTANCE;
    }

    public void report(CustomReport report) {
        ITracker.PMMReport().onCustomReport(report);
    }
}
