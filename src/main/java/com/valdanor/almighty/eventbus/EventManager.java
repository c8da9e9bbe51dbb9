/*
 * Routes each published event to one shared bus that every event reaches. When the plugin id names
 * a registered bus, the event also goes to that plugin's own bus. publishEvent is synchronized on
 * the class, so publishes from all threads are serialized.
 */
package com.valdanor.almighty.eventbus;

import android.text.TextUtils;

import com.valdanor.almighty.eventbus.event.AlmightyEvent;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class EventManager {
    private static final Map<String, AlmightyEventBus> pluginBuses = new HashMap<>();
    private static final AlmightyEventBus broadcastBus = new AlmightyEventBus();

    public synchronized static boolean publishEvent(String pluginId, AlmightyEvent almightyEvent) {
        if (almightyEvent == null) {
            Logger.w("Almighty.AlmightyEventMgr", "publishEvent: illegal args, pluginId %s, event is null", pluginId);
            return false;
        }

        broadcastBus.post(almightyEvent);

        // An empty or unknown plugin id only logs a warning. The broadcast post has already
        // happened, and the method still returns true.
        if (!TextUtils.isEmpty(pluginId) && pluginBuses.containsKey(pluginId)) {
            AlmightyEventBus eventBus = NullSafeOps.safeMapGet(pluginBuses, pluginId);
            if (eventBus != null) {
                eventBus.post(almightyEvent);
            }
        } else {
            Logger.w("Almighty.AlmightyEventMgr",
                "publishEvent: can't find eventBus for plugin or pluginId is null , pluginId = %s", TextUtils.isEmpty(pluginId) ? "null" : pluginId);
        }

        return true;
    }
}
