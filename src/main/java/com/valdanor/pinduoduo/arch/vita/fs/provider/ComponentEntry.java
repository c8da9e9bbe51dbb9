package com.valdanor.pinduoduo.arch.vita.fs.provider;

/**
 * One component a provider holds: its unique name, version and (possibly null) build number.
 */
public class ComponentEntry {
    private final String uniqueName;
    private final String version;
    private final String buildNumber;

    public ComponentEntry(String uniqueName, String version, String buildNumber) {
        this.uniqueName = uniqueName;
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        return "ComponentEntry{" + uniqueName + ", " + version + ", " + buildNumber + "}";
    }
}
