package com.android.common.util.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's static-resource metrics record (the SDK is not served): one
 * page resource's load timings, as the kernel reports them through MecoReporter.
 */
public class StaticResourceMetrics {
    private String url;
    private String resourceType;
    private String status;
    private String metricsType;
    private Map<String, Long> timings = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getStatus() {
        return status;
    }

    public String getMetricsType() {
        return metricsType;
    }

    public Map<String, Long> getTimings() {
        return timings;
    }

    public void setTimings(Map<String, Long> timings) {
        this.timings = timings;
    }

    public static class Builder {
        private final StaticResourceMetrics metrics = new StaticResourceMetrics();

        public Builder setUrl(String url) {
            metrics.url = url;
            return this;
        }

        public Builder setResourceType(String resourceType) {
            metrics.resourceType = resourceType;
            return this;
        }

        public Builder setStatus(String status) {
            metrics.status = status;
            return this;
        }

        public Builder setMetricsType(String metricsType) {
            metrics.metricsType = metricsType;
            return this;
        }

        public StaticResourceMetrics build() {
            return metrics;
        }
    }
}
