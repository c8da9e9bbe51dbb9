/*
 * Builds a resource timing report with a chained builder, typed as an image resource by default.
 * Code, image format, protocol, IP type and CDN status go into a tags map, and timings and sizes
 * go into a long map that build() converts to one-element lists. Extras and float fields are
 * passed as null, so both are empty in the report. Gzip and caching are always off, and the id is
 * whatever setResourceId stored, possibly null.
 */
package com.valdanor.core.track.api.report.model;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.ip.IpVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource report, including images, files, etc.
 */
public class ResourceReport extends BaseReportParams {

    private ResourceReport(ResourceReportBuilder builder) {
        // Tags are passed through as tags here, while the API and error reports put their
        // parameter map in that position.
        super(builder.reportType, builder.resourceId, builder.tags, null, toListValueMap(builder.longFields), null, false, builder.retryEnabled, false);
    }

    public static class ResourceReportBuilder {
        private final Map<String, String> tags = new HashMap<>();
        private final Map<String, Long> longFields = new HashMap<>();
        private ReportType2 reportType = ReportType2.IMAGE_RESOURCE_REPORT;
        private String resourceId;
        private boolean retryEnabled;


        /**
         * Set the resourceId
         */
        public ResourceReportBuilder setResourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        /**
         * Response code.
         */
        public ResourceReportBuilder withCode(int code) {
            safeMapPut(tags, "code", String.valueOf(code));
            return this;
        }

        /**
         * Image format, such as gif, jpeg, png, webp, etc.
         */
        public ResourceReportBuilder withImgFormat(String imgFormat) {
            safeMapPut(tags, "imgFormat", imgFormat);
            return this;
        }

        /**
         * Request protocol.
         */
        public ResourceReportBuilder withProtocol(String protocol) {
            safeMapPut(tags, "protocol", protocol);
            return this;
        }

        /**
         * IP type.
         */
        public ResourceReportBuilder withIpType(IpVersion ipType) {
            // The IpVersion must be non-null, since getLabel() is called on it before anything is
            // stored.
            safeMapPut(tags, "ipType", ipType.getLabel());
            return this;
        }

        /**
         * CDN cache status.
         */
        public ResourceReportBuilder withCdnCacheStatus(String cdnCacheStatus) {
            safeMapPut(tags, "cdnCacheStatus", cdnCacheStatus);
            return this;
        }

        /**
         * Server side IP address.
         */
        public ResourceReportBuilder withServerIp(String serverIp) {
            safeMapPut(tags, "serverIp", serverIp);
            return this;
        }


        /**
         * Response time.
         */
        public ResourceReportBuilder withRspTime(long rspT) {
            // Values keep the unit they were given; e.g. withRspTime(250) followed by
            // withDnsTime(12) yields longFields {rspT=[250], dnsT=[12]}.
            safeMapPut(longFields, "rspT", rspT);
            return this;
        }

        /**
         * Response size.
         */
        public ResourceReportBuilder withResponseSize(long rspSize) {
            safeMapPut(longFields, "rspP", rspSize);
            return this;
        }

        /**
         * DNS time.
         */
        public ResourceReportBuilder withDnsTime(long dnsT) {
            safeMapPut(longFields, "dnsT", dnsT);
            return this;
        }

        /**
         * Connection time.
         */
        public ResourceReportBuilder withConnTime(long connT) {
            safeMapPut(longFields, "connT", connT);
            return this;
        }

        /**
         * Latency time.
         */
        public ResourceReportBuilder withLatencyTime(long latencyT) {
            safeMapPut(longFields, "latencyT", latencyT);
            return this;
        }


        public ResourceReport build() {
            // The base constructor copies the builder's maps, so later builder calls do not change
            // this report.
            return new ResourceReport(this);
        }
    }
}
