/*
 * Supplies the starting inputs for backup setup: each call returns a new empty mutable list or
 * map, which BackupComponentStore.init then filters.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.model.VitaComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentFactory {

    public static List<VitaComponent> newComponentList() {
        return new ArrayList<>();
    }

    public static Map<String, List<String>> newComponentSourcesMap() {
        return new HashMap<>();
    }
}
