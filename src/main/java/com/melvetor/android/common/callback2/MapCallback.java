/*
 * Receives a string map. By default, the two-map form drops extraMap and passes map to handleMap.
 */
package com.melvetor.android.common.callback2;

import java.util.Map;

public interface MapCallback
{

    public default void handleMapPair(Map<String, String> map, Map<String, String> extraMap)
    {
        handleMap(map);
    }

    public abstract void handleMap(Map<String, String> map);
}
