/*
 * Delivers an event to one registered callback, found by the triple of plugin id, event name and
 * listener id. Callbacks are held through WeakReferences in a concurrent map, so lookups take no
 * lock, and delivery runs as a task on the IO thread pool. Each failed step along the lookup path
 * logs at info level and returns.
 */
package com.valdanor.almighty.eventbus;

import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.eventbus.event.AlmightyEvent;
import com.valdanor.core.log.Logger;
import com.valdanor.almighty.util.ObjectUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UnicastEventCenter {
    /**
     * Values are weak, so a registered callback that nothing else references can be garbage
     * collected.
     */
    private ConcurrentMap<ListenerKey, WeakReference<AlmightyCallback<AlmightyEvent>>> listeners;
    private int sequence;

    private UnicastEventCenter() {
        this.sequence = 1;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * The instance is created the first time InstanceHolder is touched, and JVM class
     * initialization makes that lazy and thread-safe.
     */
    public static UnicastEventCenter getInstance() {
        return UnicastEventCenter.InstanceHolder.instance;
    }

    public void publish(String pluginId, String eventName, String listenerId, final AlmightyEvent event) {
        if (event == null) {
            Logger.i("Almighty.UnicastEventCenter", "publishEvent, almightyEvent is null");
            return;
        }

        // A freshly built key finds a stored one through ListenerKey's value-based equals and
        // hashCode, so callers need not keep the original key object.
        ListenerKey listenerKey = new ListenerKey(pluginId, eventName, listenerId);
        if (!this.listeners.containsKey(listenerKey)) {
            Logger.i("Almighty.UnicastEventCenter", "publishEvent, map has no key, pluginId: %s, event: %s, listenerId: %s", pluginId, eventName, listenerId);
            return;
        }
        // Checked again because the entry can be removed between containsKey and get.
        // ConcurrentHashMap stores no null values, so null here means the entry vanished.
        WeakReference<AlmightyCallback<AlmightyEvent>> listenerWeakRef = this.listeners.get(listenerKey);
        if (listenerWeakRef == null) {
            Logger.i("Almighty.UnicastEventCenter", "publishEvent, listenerWeakRef is null, pluginId: %s, event: %s, listenerId: %s", pluginId, eventName, listenerId);
            return;
        }

        final AlmightyCallback<AlmightyEvent> listener = listenerWeakRef.get();
        // The callback has been garbage collected, and its stale entry is left in the map.
        if (listener == null) {
            Logger.i("Almighty.UnicastEventCenter", "publishEvent, listener is null, pluginId: %s, event: %s, listenerId: %s", pluginId, eventName, listenerId);
            return;
        }

        // publish returns before the callback runs.
        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#Event", new Runnable() {
            @Override
            public void run() {
                listener.callback(event);
            }
        });
    }

    private static class ListenerKey {
        private String pluginId;
        private String eventName;
        private String listenerId;

        public ListenerKey(String pluginId, String eventName, String listenerId) {
            this.pluginId = pluginId;
            this.eventName = eventName;
            this.listenerId = listenerId;
        }

        /**
         * Two keys are equal when all three ids match pairwise under NullSafeOps.safeStringEquals.
         * hashCode hashes the same three fields, so equal keys land in the same bucket.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other != null && getClass() == other.getClass()) {
                UnicastEventCenter.ListenerKey listenerKey = (UnicastEventCenter.ListenerKey) other;
                return NullSafeOps.safeStringEquals(pluginId, listenerKey.pluginId) && NullSafeOps.safeStringEquals(eventName, listenerKey.eventName)
                    && NullSafeOps.safeStringEquals(listenerId, listenerKey.listenerId) ? true : false;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(pluginId, eventName, listenerId);
        }
    }

    private static class InstanceHolder {
        private static final UnicastEventCenter instance = new UnicastEventCenter();

        private InstanceHolder() {
        }
    }
}
