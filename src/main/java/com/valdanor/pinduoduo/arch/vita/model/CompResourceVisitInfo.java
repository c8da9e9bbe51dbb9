/*
 * Serializable record of whether a component at a given version was visited, together with a
 * per-resource map of visited flags.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;
import java.util.Map;

public class CompResourceVisitInfo implements Serializable {
    private String compId;
    private boolean isVisited;
    private String version;
    /**
     * Maps a resource key to whether it was visited; null until set, and toString prints it as is.
     */
    private Map<String, Boolean> resourceVisitInfo;

    public String getCompId() {
        return compId;
    }

    public Map<String, Boolean> getResourceVisitInfo() {
        return resourceVisitInfo;
    }

    public String getVersion() {
        return version;
    }

    public boolean isVisited() {
        return isVisited;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    /**
     * Stores the caller's map reference directly, so later changes to that map are seen through
     * getResourceVisitInfo.
     */
    public void setResourceVisitInfo(Map<String, Boolean> resourceVisitInfo) {
        this.resourceVisitInfo = resourceVisitInfo;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVisited(boolean visited) {
        isVisited = visited;
    }

    @Override
    public String toString() {
        return "CompResourceVisitInfo{" +
                "compId='" + compId + '\'' +
                ", isVisited=" + isVisited +
                ", version='" + version + '\'' +
                ", resourceVisitInfo=" + resourceVisitInfo +
                '}';
    }
}
