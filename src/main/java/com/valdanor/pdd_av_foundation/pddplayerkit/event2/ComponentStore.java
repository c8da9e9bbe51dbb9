/*
 * Holds three empty concurrent collections: a name-to-value map, a value-to-names map and a
 * pending list, which other threads may read and change.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentStore {
    // name -> value
    private Map<String, Object> values = new ConcurrentHashMap<>();
    // value -> names
    private Map<Object, String[]> tagMap = new ConcurrentHashMap<>();
    private List<Object> pending = new CopyOnWriteArrayList<>();
}
