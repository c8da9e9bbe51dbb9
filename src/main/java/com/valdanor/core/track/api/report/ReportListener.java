package com.valdanor.core.track.api.report;

import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;

/**
 * Callback for each kind of report; the two boolean methods take a report type with either a
 * string or a sampled long value.
 */
public interface ReportListener {
    void onApiReport(ApiReport apiReport);

    void onCustomReport(CustomReport customReport);

    void onResourceReport(ResourceReport resourceReport);

    void onErrorReport(ErrorReport errorReport);

    boolean onStringField(ReportType2 reportType, String reportString);

    boolean onLongField(ReportType2 reportType, long sampledValue);
}
