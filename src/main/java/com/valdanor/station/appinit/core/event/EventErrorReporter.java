/*
 * Forwards error codes and tag maps from the event library to the tracker's error reports, always
 * under module 11140, the same module EventDatabaseManager uses for its own reports.
 */
package com.valdanor.station.appinit.core.event;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.event.error.ErrorReporter;

import java.util.Map;

public class EventErrorReporter implements ErrorReporter {
    @Override
    public void report(int errorCode, Map<String, String> tags) {
        ErrorReport errorReport = new ErrorReport.ErrorReportBuilder()
                .withErrorCode(errorCode).withModule(11140)
                .setTags(tags).build();
        ITracker.PMMReport().reportError(errorReport);
    }
}
