/*
 * Receives finished reports of four kinds and answers sampling questions by report type. The six
 * abstract callbacks do the work, and every default method here only forwards to one of them, so
 * an implementation needs to provide just those six. report() picks the callback from the runtime
 * class of its argument. shouldReport() sends a long id to onLongField and a String id to
 * onStringField.
 */
package com.valdanor.core.track.api.report;

import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.BaseReportParams;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;

public interface ReportListener {
    void onApiReport(ApiReport apiReport);

    void onCustomReport(CustomReport customReport);

    void onResourceReport(ResourceReport resourceReport);

    void onErrorReport(ErrorReport errorReport);

    /**
     * Returns the sampling decision for a report keyed by a string; the String overload of
     * shouldReport returns this value unchanged.
     */
    boolean onStringField(ReportType2 reportType, String reportString);

    /**
     * Long-keyed counterpart of onStringField; both shouldReport(type, long) and f return its
     * answer directly.
     */
    boolean onLongField(ReportType2 reportType, long sampledValue);

    // The same calls under the other names the callers use.

    default void reportError(ErrorReport errorReport) {
        onErrorReport(errorReport);
    }

    default void errorReport(ErrorReport errorReport) {
        onErrorReport(errorReport);
    }

    default void submitErrorReport(ErrorReport errorReport) {
        onErrorReport(errorReport);
    }

    /**
     * Hands the report to the callback of its kind. An implementation that sends every kind the
     * same way overrides this.
     */
    default void report(BaseReportParams params) {
        // The four classes are separate subclasses, so at most one branch runs. Null or a plain
        // BaseReportParams matches none of them, and the call then does nothing.
        if (params instanceof CustomReport) {
            onCustomReport((CustomReport) params);
        } else if (params instanceof ErrorReport) {
            onErrorReport((ErrorReport) params);
        } else if (params instanceof ApiReport) {
            onApiReport((ApiReport) params);
        } else if (params instanceof ResourceReport) {
            onResourceReport((ResourceReport) params);
        }
    }

    default void reportCustom(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void customReport(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void submitCustomReport(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void submit(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void send(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void b(CustomReport customReport) {
        onCustomReport(customReport);
    }

    default void reportResource(ResourceReport resourceReport) {
        onResourceReport(resourceReport);
    }

    /** Whether a report of this type and id is sampled in. */
    default boolean shouldReport(ReportType2 reportType, long sampledValue) {
        return onLongField(reportType, sampledValue);
    }

    default boolean shouldReport(ReportType2 reportType, String reportString) {
        return onStringField(reportType, reportString);
    }

    default boolean f(ReportType2 reportType, long sampledValue) {
        return onLongField(reportType, sampledValue);
    }
}
