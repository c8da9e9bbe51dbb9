/*
 * Holds one frame-rate sample for listeners: the page URL, the class name, the list of fps values,
 * a map of drop-frame counts keyed by integer, and the scroll type. A null pageUrl or className is
 * stored as an empty string. The list and the map are kept exactly as passed.
 */
package com.valdanor.pinduoduo.apm.caton;

import java.util.List;
import java.util.Map;

public class FpsAndDropFrameInfo {
    private String className;
    private List<Integer> fps;
    private Map<Integer, Integer> dropFrame;
    private String scrollType;
    private String pageUrl;


    public FpsAndDropFrameInfo(String pageUrl, List<Integer> fps, Map<Integer, Integer> dropFrame, String scrollType, String className) {
        this.fps = fps;
        this.dropFrame = dropFrame;
        this.scrollType = scrollType;
        this.pageUrl = pageUrl == null ? "" : pageUrl;
        this.className = className == null ? "" : className;
    }

    public String getClassName() {
        return className;
    }

    public Map<Integer, Integer> getDropFrame() {
        return dropFrame;
    }

    public List<Integer> getFps() {
        return fps;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getScrollType() {
        return scrollType;
    }
}
