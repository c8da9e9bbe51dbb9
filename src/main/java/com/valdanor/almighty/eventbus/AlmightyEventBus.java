/*
 * Dispatches named events to subscribers held in two per-name sets. Weakly referenced listeners
 * run as tasks on the IO thread pool, while strongly referenced listeners run inline on the
 * posting thread. post looks up both sets by event name and dispatches the weak ones first. Each
 * subscriber may carry a filter map whose keys name JSON fields of the event data and whose values
 * are regexes those fields must match in full. Every method synchronizes on the bus instance.
 */
package com.valdanor.almighty.eventbus;

import android.text.TextUtils;

import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.eventbus.event.AlmightyEvent;
import com.valdanor.almighty.eventbus.listener.EventListener;
import com.valdanor.almighty.util.ObjectUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AlmightyEventBus {
    /**
     * Keyed by event name; dispatchWeak drops a name once pruning cleared listeners leaves its set
     * empty.
     */
    private final Map<String, Set<WeakSubscriber>> weakSubscribers = new HashMap<>();
    /**
     * Keyed by event name; these entries keep their listeners reachable.
     */
    private final Map<String, Set<DirectSubscriber>> directSubscribers = new HashMap<>();

    /**
     * Calls each matching listener on the current thread while the bus lock is held, so a slow
     * listener blocks every other post on this bus. Iterating over a copy keeps the loop intact if
     * a listener changes the set during onEvent.
     */
    private synchronized void dispatchDirect(Set<DirectSubscriber> subscribers, final AlmightyEvent event) {
        if (subscribers == null) {
            return;
        }

        Set<DirectSubscriber> localSubscribers = new HashSet<>(subscribers);
        for (DirectSubscriber subscriber : localSubscribers) {
            if (subscriber == null || subscriber.listener == null) {
                continue;
            }
            if (!matchesFilter(subscriber.filter, event)) {
                continue;
            }

            final EventListener listener = subscriber.listener;
            listener.onEvent(event);
        }
    }

    /**
     * Queues each matching live listener as its own IO task, so delivery is asynchronous and its
     * order is not fixed. eventName is used only to drop the map entry once its set empties.
     */
    private synchronized void dispatchWeak(Set<WeakSubscriber> subscribers, final AlmightyEvent event, String eventName) {
        if (subscribers == null) {
            return;
        }

        // Cleared entries are gathered here and removed after the loop, because removing from a
        // HashSet inside a for-each over it throws ConcurrentModificationException.
        Set<WeakSubscriber> cleanList = new HashSet<>();
        for (WeakSubscriber weakSubscriber : subscribers) {
            if (weakSubscriber == null) {
                continue;
            }

            if (weakSubscriber.listenerRef == null) {
                cleanList.add(weakSubscriber);
                continue;
            }

            final EventListener listener = weakSubscriber.listenerRef.get();
            if (listener == null) {
                cleanList.add(weakSubscriber);
                continue;
            }

            // Filters are checked only for live listeners, and a listener that fails its filter
            // stays subscribed.
            if (!matchesFilter(weakSubscriber.filter, event)) {
                continue;
            }

            ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#Event", new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            });
        }

        for (WeakSubscriber weakSubscriber : cleanList) {
            subscribers.remove(weakSubscriber);
            // When the last entry is gone, the name is removed from the map, so a later post finds
            // no set for it.
            if (subscribers.isEmpty()) {
                weakSubscribers.remove(eventName);
            }
        }
    }

    /**
     * Returns true when there is nothing to check: no filter, an empty filter, or empty event
     * data. Otherwise every filter key must name a field in the JSON data whose string form fully
     * matches its regex. With filter {"type":"a.*"}, data {"type":"abc"} passes, {"type":"xabc"}
     * fails because matches() needs the whole string, and {} fails because the field is absent.
     * Data that is not a JSON object, or an invalid regex, throws and yields false.
     */
    private synchronized boolean matchesFilter(Map<String, String> filter, AlmightyEvent event) {
        String eventData = event.getData();
        if (filter == null || filter.isEmpty() || TextUtils.isEmpty(eventData)) {
            return true;
        }

        try {
            JSONObject jsonObject = new JSONObject(eventData);
            Iterator<String> keyIterator = filter.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // Empty keys and keys mapped to a null regex are skipped rather than failing the
                // match.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String regexStr = NullSafeOps.safeMapGet(filter, key);
                if (regexStr == null) {
                    continue;
                }

                // opt returns null for an absent key and JSONObject.NULL for a JSON null, whose
                // string form is "null".
                Object valObject = jsonObject.opt(key);
                String valStr = null;
                if (valObject != null) {
                    valStr = valObject.toString();
                }

                if (valStr == null || !Pattern.compile(regexStr).matcher(valStr).matches()) {
                    return false;
                }
            }

        } catch (Exception e) {
            Logger.w("Almighty.AlmightyEventBus", "onEvent, data is not json", e);
            return false;
        }

        return true;
    }

    /**
     * Events with an empty name are logged and dropped. Weak subscribers are dispatched first, but
     * they only queue tasks, so direct listeners may finish before any weak one starts.
     */
    synchronized void post(AlmightyEvent event) {
        String eventName = event.getName();

        if (TextUtils.isEmpty(eventName)) {
            Logger.i("Almighty.AlmightyEventBus", "onEvent: invalid args", JsonConverter.getInstance().toJson(event));
            return;
        }

        Set<WeakSubscriber> weakSubscribers = NullSafeOps.safeMapGet(this.weakSubscribers, eventName);
        Set<DirectSubscriber> directSubscribers = NullSafeOps.safeMapGet(this.directSubscribers, eventName);

        dispatchWeak(weakSubscribers, event, eventName);
        dispatchDirect(directSubscribers, event);
    }

    /**
     * Holds its listener through a WeakReference so the bus does not keep it alive. Equality and
     * hash use only that reference object, which compares by identity, and ignore the filter.
     */
    private static class WeakSubscriber {
        private Map<String, String> filter;
        private WeakReference<EventListener> listenerRef;

        private WeakSubscriber() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                AlmightyEventBus.WeakSubscriber that = (AlmightyEventBus.WeakSubscriber) o;
                return this.listenerRef.equals(that.listenerRef);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(new Object[] {this.listenerRef});
        }
    }

    /**
     * Holds its listener strongly. Equality and hash depend only on the listener, so one listener
     * appears at most once per event-name set, whatever its filter.
     */
    private static class DirectSubscriber {
        private Map<String, String> filter;
        private EventListener listener;

        private DirectSubscriber() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                AlmightyEventBus.DirectSubscriber that = (AlmightyEventBus.DirectSubscriber) o;
                return ObjectUtils.equalsSafe(this.listener, that.listener);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hashAll(new Object[] {this.listener});
        }
    }
}
