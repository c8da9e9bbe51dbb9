/*
 * Holds one component update entry: an id, the version to fetch and a delay before the download
 * starts. Only the delay can change after construction, which lets the client's update loop
 * replace a negative delay with zero before scheduling.
 */
package com.valdanor.almighty.client.bean;

public class ComponentConfig {
    private String componentId;
    private String version;
    private long delay;

    public ComponentConfig() {
    }

    public ComponentConfig(String componentId, String version, long delay) {
        this.componentId = componentId;
        this.version = version;
        this.delay = delay;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getVersion() {
        return version;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * The client's update loop calls this with 0 when the parsed delay is below zero, so the
     * scheduled delay is never negative.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "ComponentConfigBean{" +
                "id='" + componentId + '\'' +
                ", version='" + version + '\'' +
                ", delay=" + delay +
                '}';
    }
}
