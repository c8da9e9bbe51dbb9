/*
 * Carries the inputs of a component fetch: the components to fetch and a map of virtual versions,
 * which VitaClientImpl and MetaInfoDataCenter read and VitaClientImpl sends in the request body;
 * setters keep the caller's reference rather than a copy.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FetchReq {

    private List<UpdateComp> components = new ArrayList<>();
    private Map<String, String> virtualVersions = new HashMap<>();

    public List<UpdateComp> getComponents() {
        return components;
    }

    public void setComponents(List<UpdateComp> components) {
        this.components = components;
    }

    public void setVirtualVersions(Map<String, String> virtualVersions) {
        this.virtualVersions = virtualVersions;
    }

    public Map<String, String> getVirtualVersions() {
        return virtualVersions;
    }

    /**
     * Collects each component's uniqueName in list order, keeping duplicates; VitaClientImpl uses
     * it to check whether every requested name is locally fetchable.
     */
    public List<String> getComponentNames() {
        List<String> names = new ArrayList<>();
        Iterator<UpdateComp> iter = NullSafeOps.safeListIterator(components);

        while (iter.hasNext()) {
            names.add(iter.next().uniqueName);
        }

        return names;
    }

    @Override
    public String toString() {
        return "FetchReq{" + "components=" + components + ", virtualVersions=" + virtualVersions + '}';
    }
}
