package com.valdanor.station.report;

import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The station's one door for monitoring reports: every report handed to it goes to each tracker
 * added at start-up (the PMM tracker), in the order they were added. Until one is added, reports
 * go nowhere.
 */
public class ReportManager implements ReportListener {

    /**
     * A tracker that takes the station's reports.
     */
    public interface Observer extends ReportListener {
    }

    private static final ReportManager INSTANCE = new ReportManager();

    private final List<ReportListener> trackers = new CopyOnWriteArrayList<>();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public void addTracker(ReportListener tracker) {
        if (tracker != null && !trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    @Override
    public void onApiReport(ApiReport apiReport) {
        for (ReportListener tracker : trackers) {
            tracker.onApiReport(apiReport);
        }
    }

    @Override
    public void onCustomReport(CustomReport customReport) {
        for (ReportListener tracker : trackers) {
            tracker.onCustomReport(customReport);
        }
    }

    @Override
    public void onResourceReport(ResourceReport resourceReport) {
        for (ReportListener tracker : trackers) {
            tracker.onResourceReport(resourceReport);
        }
    }

    @Override
    public void onErrorReport(ErrorReport errorReport) {
        for (ReportListener tracker : trackers) {
            tracker.onErrorReport(errorReport);
        }
    }

    /**
     * A field is kept when any tracker keeps it.
     */
    @Override
    public boolean onStringField(ReportType2 reportType, String reportString) {
        for (ReportListener tracker : trackers) {
            if (tracker.onStringField(reportType, reportString)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongField(ReportType2 reportType, long sampledValue) {
        for (ReportListener tracker : trackers) {
            if (tracker.onLongField(reportType, sampledValue)) {
                return true;
            }
        }
        return false;
    }
}
