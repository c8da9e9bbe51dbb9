/*
 * Carries the inputs of a component query: components, a virtual-version map and an indices list,
 * all starting empty; setters keep the caller's reference rather than a copy.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryReq {

    private List<UpdateComp> components = new ArrayList<>();
    private Map<String, String> virtualVersions = new HashMap<>();
    /**
     * VitaClientImpl sends this list only when it is non-empty and null otherwise;
     * MetaInfoDataCenter reads only the components.
     */
    private List<UpdateComp> indices = new ArrayList<>();

    public void setComponents(List<UpdateComp> components) {
        this.components = components;
    }

    public List<UpdateComp> getComponents() {
        return components;
    }

    public void setVirtualVersions(Map<String, String> virtualVersions) {
        this.virtualVersions = virtualVersions;
    }

    public Map<String, String> getVirtualVersions() {
        return virtualVersions;
    }

    public void setIndices(List<UpdateComp> indices) {
        this.indices = indices;
    }

    public List<UpdateComp> getIndices() {
        return indices;
    }

    @Override
    public String toString() {
        return "QueryReq{" + "components=" + components + ", virtualVersions=" + virtualVersions + ", indices=" + indices + '}';
    }
}
