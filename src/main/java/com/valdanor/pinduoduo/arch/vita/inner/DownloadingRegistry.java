/*
 * Tracks a set of component names together with lists of clear callbacks keyed by string. clear
 * empties the names, runs every callback and then discards them all, so each registered callback
 * runs at most once.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadingRegistry {

    private final Set<String> componentNames = new HashSet<>();
    private final Map<String, List<ClearListener>> clearListeners = new HashMap<>();

    public interface ClearListener {
        void onCleared();
    }

    /**
     * Returns the live set itself, not a copy, so callers see later additions and clears.
     */
    public Set<String> getComponentNames() {
        return componentNames;
    }

    synchronized void addComponent(String compName) {
        componentNames.add(compName);
    }

    /**
     * Callbacks run while this registry's lock is held.
     */
    synchronized void clear() {
        componentNames.clear();
        for (Map.Entry<String, List<ClearListener>> entry : clearListeners.entrySet()) {
            Iterator<ClearListener> iterator = NullSafeOps.safeListIterator(entry.getValue());
            while (iterator.hasNext()) {
                iterator.next().onCleared();
            }
        }
        clearListeners.clear();
    }
}
