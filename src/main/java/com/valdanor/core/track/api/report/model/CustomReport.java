/*
 * Builds a custom monitoring report of type CUSTOM_REPORT from maps the caller supplies. The
 * builder keeps the caller's maps by reference until build(). The constructor then converts the
 * long and float maps to one-element-list maps, and BaseReportParams copies everything. The
 * numeric id becomes its decimal string, so an id that was never set becomes "0".
 */
package com.valdanor.core.track.api.report.model;

import com.valdanor.core.track.api.report.ReportType2;

import java.util.Map;

/**
 * Custom monitoring report.
 */
public class CustomReport extends BaseReportParams {

    private CustomReport(CustomReportBuilder builder) {
        // Here tags go in as tags and extras as extras, and caching is fixed to false for this
        // kind.
        super(ReportType2.CUSTOM_REPORT, String.valueOf(builder.reportId), builder.tags, builder.extras,
                toListValueMap(builder.longFields), toListValueMap(builder.floatFields), builder.gzipEnabled, builder.retryEnabled, false);
        // A zero retry count and null page ids keep the base defaults of 0 and null; the timeout
        // is copied in every case and is 10000 by default on both sides.
        if (builder.retryCount != 0) {
            setRetryCount(builder.retryCount);
        }
        if (builder.srcPageId != null) {
            setSrcPageId(builder.srcPageId);
        }
        if (builder.pageId != null) {
            setPageId(builder.pageId);
        }
        setTimeoutMs(builder.timeoutMs);
    }

    public static class CustomReportBuilder {
        private Map<String, String> tags;
        private Map<String, String> extras;
        private Map<String, Long> longFields;
        private Map<String, Float> floatFields;
        private long reportId;
        private int retryCount;
        private boolean gzipEnabled;

        private String srcPageId;

        private String pageId;

        private int timeoutMs = 10000;

        private boolean retryEnabled;


        /**
         * Set the tags.
         */
        public CustomReportBuilder setTags(Map<String, String> tags) {
            // The map is stored by reference, so edits made to it before build() show up in the
            // report.
            this.tags = tags;
            return this;
        }

        /**
         * Turn on GZIP compression.
         */
        public CustomReportBuilder enableGzip() {
            this.gzipEnabled = true;
            return this;
        }


        /**
         * Set the extras.
         */
        public CustomReportBuilder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Set the long values to be reported.
         */
        public CustomReportBuilder setLongFields(Map<String, Long> longFields) {
            this.longFields = longFields;
            return this;
        }

        /**
         * Set the float values to be reported.
         */
        public CustomReportBuilder setFloatFields(Map<String, Float> floatFields) {
            this.floatFields = floatFields;
            return this;
        }

        /**
         * Set the business-defined Report ID
         */
        public CustomReportBuilder setReportId(long reportId) {
            this.reportId = reportId;
            return this;
        }


        public CustomReport build() {
            return new CustomReport(this);
        }

    }
}
