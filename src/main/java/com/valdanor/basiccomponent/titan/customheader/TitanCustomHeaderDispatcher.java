package com.valdanor.basiccomponent.titan.customheader;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches custom headers to the handlers registered for a key.
 */
public class TitanCustomHeaderDispatcher {
    private static final String TAG = "TitanCustomHeaderDispather";

    /**
     * Ids are unique across all keys, so an id alone identifies one registration.
     */
    private static AtomicInteger handlerIdGenerator = new AtomicInteger(0);

    /**
     * Outer map is keyed by dispatch key; inner map is keyed by handler id.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<Integer, TitanCustomHeaderHandler>> handlersByKey = new ConcurrentHashMap<>();

    /**
     * Register custome headers process.
     *
     * @param key     The key, using for dispatching thread header processor
     * @param handler The handler. You must write your process logic here
     *
     * @return Handler identifier, using to unregister if needed
     */
    public static int registerHandler(String key, TitanCustomHeaderHandler handler) {
        // Returns -1 on bad input; ids start at 0, so -1 never names a real handler.
        if (TextUtils.isEmpty(key) || handler == null) {
            Logger.e(TAG, "registerHandler handler null or keys is null");
            return -1;
        }

        // The inner map is installed with putIfAbsent, so first registrations for one key at once
        // share a single map.
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> handlerMap =
                (ConcurrentHashMap<Integer, TitanCustomHeaderHandler>) NullSafeOps.safeConcurrentMapGet(handlersByKey, key);

        if (handlerMap == null) {
            ConcurrentHashMap<Integer, TitanCustomHeaderHandler> newMap = new ConcurrentHashMap<>();
            handlerMap = handlersByKey.putIfAbsent(key, newMap);
            if (handlerMap == null) {
                handlerMap = newMap;
            }
        }

        // Registering the same handler twice yields two ids, and it is then called twice per
        // dispatch.
        int handlerId = handlerIdGenerator.getAndIncrement();

        NullSafeOps.safeConcurrentMapPut(handlerMap, handlerId, handler);

        NullSafeOps.safeConcurrentMapPut(handlersByKey, key, handlerMap);
        Logger.i(TAG, "registerHandler handlerId:%d key:%s", handlerId, key);
        return handlerId;
    }

    /**
     * Unregister handler.
     *
     * @param keys      Handler dispatcher key
     * @param handlerId Handler identifier return by register handler method
     */
    public static void unregisterHandler(String keys, int handlerId) {
        if (TextUtils.isEmpty(keys)) {
            Logger.e(TAG, "unregisterHandler keys is null return!");
            return;
        }
        ConcurrentHashMap<Integer, TitanCustomHeaderHandler> handlerMap =
                (ConcurrentHashMap<Integer, TitanCustomHeaderHandler>) NullSafeOps.safeConcurrentMapGet(handlersByKey, keys);

        // Removing the last handler leaves an empty inner map in place; dispatch then sees size 0
        // and returns false.
        if (handlerMap != null && handlerMap.containsKey(handlerId)) {
            handlerMap.remove(handlerId);

            Logger.i(TAG, "unregisterHandler handlerId:%d handlerKeys:%s", handlerId, keys);
        } else {
            Logger.i(TAG, "unregisterHandler but handler not match: handlerKeys:%s handlerId:%d",
                    keys, handlerId);
        }
    }

    /**
     * Dispatch maps to the corresponding handlers (using belows "keys" as identifier) and process.
     *
     * @param keys The dispatcher key.
     * @param maps The headers to dispatch.
     *
     * @return True if dispatched success. False if no handler be used to process these headers.
     */
    public static boolean dispatchCustomHeaders(String keys, final Map<String, String> maps) {
        // Both a null map and an empty key count as "not dispatched" rather than an error thrown.
        if (maps == null || TextUtils.isEmpty(keys)) {
            Logger.e(TAG, "map is null or key is null don not dispatcher");
            return false;
        }

        final ConcurrentHashMap<Integer, TitanCustomHeaderHandler> handlers =
                (ConcurrentHashMap<Integer, TitanCustomHeaderHandler>) NullSafeOps.safeConcurrentMapGet(handlersByKey, keys);

        if (handlers == null || handlers.size() <= 0) {
            Logger.e(TAG, "key:%s ,not find handler", keys);
            return false;
        }

        // Iterating a ConcurrentHashMap is weakly consistent, so registering or unregistering
        // during dispatch does not throw.
        Set<Map.Entry<Integer, TitanCustomHeaderHandler>> set = handlers.entrySet();
        for (Map.Entry<Integer, TitanCustomHeaderHandler> me : set) {
            if (me.getKey() == null || me.getValue() == null) {
                Logger.e(TAG, "invalid handler in map");
                continue;
            }

            final Integer handlerId = me.getKey();
            final Object handler = me.getValue();
            if (handler instanceof TitanCustomHeaderHandler) {
                // Each handler runs in its own task, so the same map instance is shared by all
                // handlers at once; handlers should not modify it.
                ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                    @Override public void run() {
                        Logger.i(TAG, "handleCustomHeaders handleId:%d key:%s maps:%s", handlerId, keys,
                                maps.toString());

                        ((TitanCustomHeaderHandler) handler).handleCustomeHeaders(maps);
                    }
                });
            } else {
                Logger.e(TAG, "invalid handler type ");
                continue;
            }
        }

        // True means tasks were queued, not that any handler returned true or succeeded.
        return true;
    }
}
