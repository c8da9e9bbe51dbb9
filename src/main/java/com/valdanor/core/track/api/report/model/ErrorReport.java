/*
 * Builds an error report whose ReportType2 is one of the three error types, set with setErrorType
 * and CUSTOM_ERROR_REPORT by default. Url, error code and message, page data and module collect in
 * a string map that build() passes as the report's tags. The caller's tags map becomes the
 * report's extras, and the numeric maps become one-element-list maps. The report id comes from the
 * url for API and resource errors and from the module for custom errors, so setErrorType must be
 * called before withUrl or withModule. Gzip and caching are always off.
 */
package com.valdanor.core.track.api.report.model;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import android.content.Context;

import com.valdanor.core.track.api.report.ReportType2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Error report.
 */
public class ErrorReport extends BaseReportParams {

    private ErrorReport(ErrorReportBuilder builder) {
        super(builder.errorType, builder.errorKey, builder.params, builder.tags, toListValueMap(builder.longFields), toListValueMap(builder.floatFields), false, builder.retryEnabled, false);
        // The builder holds the context through a WeakReference; when it was never set, or the
        // referent has been cleared, null is attached.
        attachContext(builder.context == null ? null : builder.context.get());
    }

    public enum ErrorType {
        /**
         * Each constant maps to one error ReportType2, so setErrorType cannot select a non-error
         * type.
         */
        API_ERROR(ReportType2.API_ERROR_REPORT), RESOURCE_ERROR(ReportType2.RESOURCE_ERROR_REPORT),
        CUSTOM_ERROR(ReportType2.CUSTOM_ERROR_REPORT);

        private final ReportType2 reportType;

        ErrorType(ReportType2 reportType) {
            this.reportType = reportType;
        }
    }

    public static class ErrorReportBuilder {
        private final Map<String, String> params = new HashMap<>();
        private Map<String, String> tags;
        private ReportType2 errorType = ReportType2.CUSTOM_ERROR_REPORT;
        private Map<String, Long> longFields;
        private Map<String, Float> floatFields;
        private boolean retryEnabled;
        private String errorKey;
        private WeakReference<Context> context;

        public ErrorReportBuilder setErrorType(ErrorType errorType) {
            this.errorType = errorType.reportType;
            return this;
        }

        /**
         * URL of the API or resource; used as the report id for API and resource errors.
         */
        public ErrorReportBuilder withUrl(String url) {
            // The check reads the type in effect at call time. Under the default
            // CUSTOM_ERROR_REPORT the url is stored only as a parameter and the id is left alone,
            // and a later setErrorType(API_ERROR) does not go back and set the id.
            if (errorType == ReportType2.API_ERROR_REPORT || errorType == ReportType2.RESOURCE_ERROR_REPORT) {
                this.errorKey = url;
            }
            safeMapPut(params, "url", url);
            return this;
        }

        /**
         * Server IP address.
         */
        public ErrorReportBuilder withServerIp(String serverIp) {
            safeMapPut(params, "serverIp", serverIp);
            return this;
        }

        /**
         * Http request method
         */
        public ErrorReportBuilder withHttpMethod(String httpMethod) {
            safeMapPut(params, "httpMethod", httpMethod);
            return this;
        }

        /**
         * Error code.
         */
        public ErrorReportBuilder withErrorCode(int errorCode) {
            safeMapPut(params, "errorCode", String.valueOf(errorCode));
            return this;
        }

        /**
         * Error information.
         */
        public ErrorReportBuilder withErrorMsg(String errorMsg) {
            safeMapPut(params, "errorMsg", errorMsg);
            return this;
        }

        /**
         * Business module; used as the report id for custom errors.
         */
        public ErrorReportBuilder withModule(int module) {
            // For example, under the default type withModule(30) sets the id to "30" and the
            // module param to "30"; after setErrorType(API_ERROR) only the param is written.
            if (errorType == ReportType2.CUSTOM_ERROR_REPORT) {
                this.errorKey = String.valueOf(module);
            }
            safeMapPut(params, "module", String.valueOf(module));
            return this;
        }

        /**
         * Page path.
         */
        public ErrorReportBuilder withPagePath(String pagePath) {
            safeMapPut(params, "pagePath", pagePath);
            return this;
        }

        /**
         * Page name.
         */
        public ErrorReportBuilder withPageName(String pageName) {
            safeMapPut(params, "pageName", pageName);
            return this;
        }

        /**
         * Page.
         */
        public ErrorReportBuilder withPage(String page) {
            safeMapPut(params, "page", page);
            return this;
        }

        /**
         * page_sn of a page.
         */
        public ErrorReportBuilder withPageSn(int pageSn) {
            safeMapPut(params, "pageSn", String.valueOf(pageSn));
            return this;
        }

        /**
         * Page URL.
         */
        public ErrorReportBuilder withPageUrl(String pageUrl) {
            safeMapPut(params, "pageUrl", pageUrl);
            return this;
        }

        /**
         * Entries are copied into the params map and replace any earlier value under the same key,
         * so call order decides whether putParams or a with setter wins. A failing copy is ignored
         * and keeps the entries added before it.
         */
        public ErrorReportBuilder putParams(Map<String, String> inputParams) {
            if (inputParams != null) {
                try {
                    params.putAll(inputParams);
                } catch (Exception ignored) {
                }
            }
            return this;
        }

        /**
         * Set the tags.
         */
        public ErrorReportBuilder setTags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        /**
         * Set the long values to be reported.
         */
        public ErrorReportBuilder setLongFields(Map<String, Long> longFields) {
            this.longFields = longFields;
            return this;
        }

        /**
         * Set the float values to be reported.
         */
        public ErrorReportBuilder setFloatFields(Map<String, Float> floatFields) {
            this.floatFields = floatFields;
            return this;
        }

        /**
         * Set whether the report is retried
         */
        public ErrorReportBuilder setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
            return this;
        }


        public ErrorReport build() {
            return new ErrorReport(this);
        }

    }
}
