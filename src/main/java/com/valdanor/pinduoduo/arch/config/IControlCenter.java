/*
 * Supplies report frequencies and delayed-update times as strings. Every method has a default, so
 * implementers override only what they need. The two delay methods return the given default
 * unchanged unless overridden.
 */
package com.valdanor.pinduoduo.arch.config;

public interface IControlCenter {
    default String getReportExpFrequency() {
        return "1";
    }

    default String getReportAbFrequency() {
        return "1";
    }

    default String getReportConfigFrequency() {
        return "1";
    }

    default String getReportFrequency() {
        return "200";
    }

    default String getReportLocalDataEmptyGray() {
        return "0";
    }

    default String getExpDelayUpdateTime(String key, String defaultTime) {
        return defaultTime;
    }

    default String getABDelayUpdateTime(String key, String defaultTime) {
        return defaultTime;
    }
}
