/*
 * Static fan-out of tracked event data: each registered listener is called, in registration order,
 * with every value map and extra map passed to notifyDataChanged.
 */
package com.melvetor.android.common.stat;

import com.melvetor.android.common.callback2.MapCallback;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventTrackDispatcher {

    /**
     * Copy-on-write, so dispatch iterates a snapshot and a registration made during dispatch
     * cannot break the loop.
     */
    private static CopyOnWriteArrayList<MapCallback> listeners = new CopyOnWriteArrayList<>();

    public static void registerListener(MapCallback listener) {
        if (listener == null) {
            Logger.e("PDDEventTracker", "registerListener null.");
            return;
        }
        Logger.i("PDDEventTracker",
                "registerListener listener:%s, trackDataListeners size:%d",
                listener,
                NullSafeOps.safeCopyOnWriteListSize(listeners));
        // Duplicates are not filtered; a listener registered twice receives each event twice.
        listeners.add(listener);
    }

    public static void notifyDataChanged(Map<String, String> valueMap, Map<String, String> extraMap) {
        // A null value map drops the event; a null extra map is passed through as is.
        if (valueMap == null) {
            Logger.w("PDDEventTracker", "notifyEventTrackDataChange null.");
            return;
        }

        for (MapCallback listener : listeners) {
            listener.handleMapPair(valueMap, extraMap);
        }
    }
}
