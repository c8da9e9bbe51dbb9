/*
 * Plain holder for three maps keyed by string: version strings, default values and Long
 * timestamps.
 */
package com.valdanor.pinduoduo.arch.config.model;

import java.util.Map;

public class ConfigSnapshot {
    /**
     * The fields are package-private, so classes in this package can fill them without setters.
     * Each setter keeps the passed map itself, not a copy.
     */
    Map<String, String> versionMap;
    Map<String, String> defaultMap;
    Map<String, Long> timestampMap;


    public Map<String, String> getVersionMap() {
        return versionMap;
    }

    public void setVersionMap(Map<String, String> versionMap) {
        this.versionMap = versionMap;
    }

    public Map<String, Long> getTimestampMap() {
        return timestampMap;
    }

    public void setTimestampMap(Map<String, Long> timestampMap) {
        this.timestampMap = timestampMap;
    }

    public Map<String, String> getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(Map<String, String> defaultMap) {
        this.defaultMap = defaultMap;
    }

}
