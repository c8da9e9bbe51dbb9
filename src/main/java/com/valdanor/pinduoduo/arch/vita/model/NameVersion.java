/*
 * Pairs a name fixed at construction with a version that can be replaced later through setVersion.
 */
package com.valdanor.pinduoduo.arch.vita.model;

public class NameVersion {
    private String name;
    private String version;

    public NameVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
