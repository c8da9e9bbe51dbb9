/*
 * Collects the fields of one API access report through a chained builder and hands them to
 * BaseReportParams with type API_REPORT. Strings such as code, conn and srcPageId go into one map,
 * timings and sizes into a numeric map, and logId and real_cip into a third map. build() passes
 * the string map as the report's tags and the third map as its extras. It passes the numeric map
 * after toListValueMap wraps each value in a one-element list. The id comes from setApiId and
 * stays null if that is never called.
 */
package com.valdanor.core.track.api.report.model;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import com.valdanor.core.track.api.report.ReportType2;

import java.util.HashMap;
import java.util.Map;

/**
 * API access report
 */
public class ApiReport extends BaseReportParams {

    private ApiReport(ApiReportBuilder builder) {
        // Floats are passed as null, so an API report has an empty floatFields map. When no long
        // value was set, toListValueMap returns null, which the base constructor treats like an
        // empty map.
        super(ReportType2.API_REPORT, builder.apiId, builder.params, builder.tags, toListValueMap(builder.longParams), null, builder.gzipEnabled, builder.retryEnabled, builder.cacheEnabled);
    }

    public static class ApiReportBuilder {
        /**
         * The constructor seeds this map with method=GET; every string setter below writes here
         * under its own key.
         */
        private final Map<String, String> params = new HashMap<>();

        /**
         * Holds numeric values under short keys (rspT, netRspT, srvRspT, reqP, rspP); for example,
         * withRspTime(120) ends up as rspT -> [120] in the built report.
         */
        private final Map<String, Long> longParams = new HashMap<>();
        private final Map<String, String> tags = new HashMap<>();
        private String apiId;

        private boolean gzipEnabled;
        private boolean cacheEnabled;
        private boolean retryEnabled;

        public ApiReportBuilder() {
            // Sets the default HTTP method; withMethod writes the same key, so calling it
            // afterwards leaves the value it was passed instead of GET.
            safeMapPut(params, "method", "GET");
        }

        /**
         * Set the API id.
         */
        public ApiReportBuilder setApiId(String apiId) {
            this.apiId = apiId;
            return this;
        }

        /**
         * Server log ID.
         */
        public ApiReportBuilder withLogId(String svrLogId) {
            safeMapPut(tags, "logId", svrLogId);
            return this;
        }

        /**
         * Source Page ID.
         */
        public ApiReportBuilder withSrcPageId(String srcPageId) {
            safeMapPut(params, "srcPageId", srcPageId);
            return this;
        }

        /**
         * VIP value.
         */
        public ApiReportBuilder withVip(String vip) {
            safeMapPut(params, "vip", vip);
            return this;
        }

        /**
         * Response code.
         */
        public ApiReportBuilder withCode(int svrCode) {
            // Numbers are stored as decimal strings, e.g. withCode(404) stores "404" under code.
            safeMapPut(params, "code", String.valueOf(svrCode));
            return this;
        }

        /**
         * Connection type.
         */
        public ApiReportBuilder withConn(int svrConnType) {
            safeMapPut(params, "conn", String.valueOf(svrConnType));
            return this;
        }

        /**
         * ASN.
         */
        public ApiReportBuilder withAsn(String asn) {
            safeMapPut(params, "asn", asn);
            return this;
        }

        /**
         * IP source
         */
        public ApiReportBuilder withIpSrc(String ipSrc) {
            safeMapPut(params, "ipSrc", ipSrc);
            return this;
        }

        /**
         * Whether the interface is requested in the foreground
         */
        public ApiReportBuilder withForeground(String isForeground) {
            safeMapPut(params, "isForeground", isForeground);
            return this;
        }

        /**
         * Response time.
         */
        public ApiReportBuilder withRspTime(long rspTime) {
            safeMapPut(longParams, "rspT", rspTime);
            return this;
        }

        /**
         * Network response time.
         */
        public ApiReportBuilder withNetRspTime(long netRspT) {
            safeMapPut(longParams, "netRspT", netRspT);
            return this;
        }

        /**
         * Server-side response time.
         */
        public ApiReportBuilder withSrvRspTime(long srvRspTime) {
            safeMapPut(longParams, "srvRspT", srvRspTime);
            return this;
        }

        /**
         * Request packet size.
         */
        public ApiReportBuilder withReqSize(long reqSize) {
            safeMapPut(longParams, "reqP", reqSize);
            return this;
        }

        /**
         * Response packet size.
         */
        public ApiReportBuilder withRspSize(long rspSize) {
            safeMapPut(longParams, "rspP", rspSize);
            return this;
        }

        /**
         * Real client IP (cip)
         */
        public ApiReportBuilder withRealCip(String realReportCip) {
            safeMapPut(tags, "real_cip", realReportCip);
            return this;
        }

        /**
         * HTTP request method
         *
         * @param method such as GET, POST, etc
         */
        public ApiReportBuilder withMethod(String method) {
            safeMapPut(params, "method", method);
            return this;
        }

        /**
         * Set whether the report is retried
         */
        public ApiReportBuilder setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
            return this;
        }

        public ApiReportBuilder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public ApiReport build() {
            // The report copies each builder map into maps of its own, so changing this builder
            // after build() does not alter reports already built.
            return new ApiReport(this);
        }
    }
}
